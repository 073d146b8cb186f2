package nz.co.brivonix.freecampingnz.view;

import android.view.LayoutInflater;
import android.view.View;

import com.zenrera.common.fragments.InTabFragment;

/**
 * Wraps a screen's view with the fake action bar background, for screens that are not
 * InTabFragments; the wrapping itself is InTabFragment's.
 */
public class FakeBackgroundView {

	/**
	 * Returns the view InTabFragment builds; callers use the returned view in place of v.
	 */
	public static View appendFakeBg(View v, LayoutInflater inflater) {
		return InTabFragment.appendFakeBg(v, inflater);
	}
}
