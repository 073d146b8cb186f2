/*
 * Checks under Robolectric, with a plain Application in place of the app's own, that both the
 * app's resources and those of the library under com.slidingmenu.lib resolve through their R
 * classes: the app name string and one library drawable.
 */
package nz.co.brivonix.freecampingnz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The resources that aapt builds, the app's and the libraries', reach the code through R. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BuildResourcesTest {

	@Test
	public void appAndLibraryResourcesResolve() {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals("Free Camping NZ", app.getString(R.string.app_name));
		assertNotNull(app.getResources().getDrawable(com.slidingmenu.lib.R.drawable.abs__ab_solid_shadow_holo));
	}
}
