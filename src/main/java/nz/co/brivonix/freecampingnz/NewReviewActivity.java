package nz.co.brivonix.freecampingnz;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import nz.co.brivonix.freecampingnz.view.CampgroundDetailsNewReviewView;

/**
 * Phone screen for writing a review: hosts {@link CampgroundDetailsNewReviewView} with the page in
 * the "url" extra; Up closes the screen.
 */
public class NewReviewActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setTitle(R.string.new_review_title);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// After a restore the fragment manager re-creates the fragment. Adding one here would
		// stack a second copy.
		if (savedInstanceState == null) {
			CampgroundDetailsNewReviewView reviewView = new CampgroundDetailsNewReviewView();
			// Passes all extras on, so the fragment finds its page under "url".
			reviewView.setArguments(getIntent().getExtras());
			getFragmentManager().beginTransaction().add(android.R.id.content, reviewView).commit();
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
