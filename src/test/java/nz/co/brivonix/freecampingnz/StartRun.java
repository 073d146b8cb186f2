package nz.co.brivonix.freecampingnz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command (not part of the test suite): launches the app from its launcher
 * activity as a tap on the icon would, follows it to MainActivity and prints, for each screen,
 * the activity, the action bar title and the visible texts, with a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Built from the launcher intent, so StartActivity gets what a tap on the icon gives.
		Activity activity = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
		show(activity);
		while (!(activity instanceof MainActivity)) {
			Intent next = null;
			// The app works on its own threads; the host only runs the main loop until it moves on.
			for (long end = System.currentTimeMillis() + 60000; next == null && System.currentTimeMillis() < end;) {
				shadowOf(Looper.getMainLooper()).idle();
				next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				Thread.sleep(100);
			}
			// The run ends on the last screen reached, even when it is not MainActivity.
			if (next == null) {
				break;
			}
			// The class is read from the intent's component, so only explicit intents can be
			// followed.
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			activity = Robolectric.buildActivity(type, next).setup().get();
			// Three seconds of main-loop rounds let the new screen settle before it is printed.
			for (int i = 0; i < 30; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(100);
			}
			show(activity);
		}
	}

	private static void show(Activity activity) throws Exception {
		System.out.println("== " + activity.getClass().getName());
		System.out.println("title: " + (activity.getActionBar() != null ? activity.getActionBar().getTitle() : activity.getTitle()));
		View root = activity.getWindow().getDecorView();
		printTexts(root);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog may belong to an earlier screen, so it is printed only while it is
		// still showing.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog:");
			printTexts(dialog.getWindow().getDecorView());
		}
		// The target directory must exist, or opening the file throws.
		File png = new File("target/screenshot-" + activity.getClass().getSimpleName() + ".png");
		// At least 1×1, since createBitmap throws on a zero size, as a view not yet laid out has.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// A hidden view is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
