package nz.co.brivonix.freecampingnz;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import nz.co.brivonix.freecampingnz.view.CampgroundDetailsPackageView;

/**
 * Phone screen with a product's packages: hosts {@link CampgroundDetailsPackageView}, which reads
 * the product from this activity's extras and sets the title and Up; Up closes the screen.
 */
public class PackagesActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Added without arguments, since the fragment reads the product from the activity's
		// extras. Skipped after a restore, which re-creates it.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(android.R.id.content, new CampgroundDetailsPackageView()).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
