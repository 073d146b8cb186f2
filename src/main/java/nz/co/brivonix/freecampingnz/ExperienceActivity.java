package nz.co.brivonix.freecampingnz;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * Phone screen with a campground's details: hosts {@link CampgroundDetailsFragment} for the
 * campground in the extras "campgroundId" and "showDeals". The fragment sets the title; Up closes
 * the screen.
 */
public class ExperienceActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		// After a restore the fragment manager re-creates the fragment itself. Adding one here
		// would stack a second copy.
		if (savedInstanceState == null) {
			Bundle args = new Bundle();
			// Missing extras give campground id 0 and no deals.
			args.putLong(CampgroundDetailsFragment.CAMPGROUND_ID_ATTRIBUTE_KEY, getIntent().getLongExtra("campgroundId", 0));
			args.putBoolean(CampgroundDetailsFragment.CAMPGROUND_SHOULD_SHOW_DEALS, getIntent().getBooleanExtra("showDeals", false));
			CampgroundDetailsFragment fragment = new CampgroundDetailsFragment();
			fragment.setArguments(args);
			getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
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
