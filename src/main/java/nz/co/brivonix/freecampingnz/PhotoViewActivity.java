/*
 * Shows one remote photo full screen. onCreate drops the title bar and sets the window to full
 * screen before inflating the layout, reads the photo URL from the launching intent and hands it
 * to the layout's ImagesViewCell. The other lifecycle callbacks only log.
 */
package nz.co.brivonix.freecampingnz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.zenrera.common.tools.Log;

import nz.co.brivonix.freecampingnz.view.ImagesViewCell;

public class PhotoViewActivity extends Activity {

	/**
	 * Extra key under which callers put the URL of the photo to show.
	 */
	public static String PHOTO_REMOTE_URL_KEY = "photo_remote_url";

	private ImagesViewCell m_imageView;
	private String m_remoteUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i("AppLifeCycle", "PhotoViewActivity> onCreate()");
		
		// Window features must be requested before setContentView, so this and the full-screen
		// flags come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_photo_view);
		
		final Intent intent = getIntent();
		if (intent != null) {
			// The URL stays null when there is no intent, and is passed to the view as it is.
			m_remoteUrl = intent.getExtras().getString(PHOTO_REMOTE_URL_KEY);
		}
		
		m_imageView = (ImagesViewCell) this.findViewById(R.id.photoView);
		m_imageView.setRemoteImageUrl(m_remoteUrl);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i("AppLifeCycle", "PhotoViewActivity> onDestroy()");
		
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("AppLifeCycle", "PhotoViewActivity> onResume()");
		
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i("AppLifeCycle", "PhotoViewActivity> onPause()");
		
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.i("AppLifeCycle", "PhotoViewActivity> onStart()");
		
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i("AppLifeCycle", "PhotoViewActivity> onStop()");
		
	}

}
