/*
 * Adds to the library base activity a recreating flag, read through isRecreating, that starts as
 * false.
 */
package nz.co.brivonix.freecampingnz;

import android.os.Bundle;

public abstract class BaseActivity extends com.zenrera.common.fragments.BaseActivity {
	private boolean mIsRecreating = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public boolean isRecreating() {
		return mIsRecreating;
	}
}
