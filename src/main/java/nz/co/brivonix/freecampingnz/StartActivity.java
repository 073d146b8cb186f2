/*
 * Shows a splash screen while the application initialises. onCreate picks the portrait or
 * landscape splash image for the current orientation and starts InitTask. InitTask waits, runs
 * App.init off the main thread, and posts the outcome back to the UI thread. start opens
 * MainActivity only while the splash is resumed, tracked by mIsRunning between onResume and
 * onPause. Success and failure both finish the splash. onDestroy detaches and recycles the splash
 * bitmap to release its memory.
 */
package nz.co.brivonix.freecampingnz;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import nz.co.brivonix.freecampingnz.util.Utils;

/**
 * Application activity that is displayed at startup. Initializes the
 * application and then starts the main activity.
 * 
 */
public class StartActivity extends Activity {

	/**
	 * True only between onResume and onPause. It is read on the UI thread by start and failed.
	 */
	private boolean mIsRunning = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("AppLifeCycle", "StartActivity> onCreate()");

		Utils.showMemoryDump();

		boolean blnIsRecreating = false;
		
		if (blnIsRecreating) {
			Log.e("StartActivity", "Recreating!");
		} else {

			setContentView(R.layout.activity_start);
			ImageView splash = (ImageView) findViewById(R.id.splashImageView);

			// The orientation is checked once at creation. Any non-portrait value gets the
			// landscape image.
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				// portrait
				splash.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.splash_portrait));
			} else {
				// landscape
				splash.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.splash_landscape));
			}

			// Init application
			new InitTask().execute();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i("AppLifeCycle", "StartActivity> onDestroy()");
		
		ImageView splash = (ImageView) findViewById(R.id.splashImageView);
		if (splash != null) {
			// The cast holds because setImageBitmap wraps the bitmap in a BitmapDrawable. The view
			// is cleared before recycling so it never draws a recycled bitmap.
			BitmapDrawable bd = (BitmapDrawable) splash.getDrawable();
			Bitmap bmp = bd.getBitmap();
			if (bmp != null && !bmp.isRecycled()) {
				splash.setImageBitmap(null);
				bmp.recycle();
			}
		}
		
		System.gc();
	}

	@Override
	public void onResume() {
		super.onResume();
		mIsRunning = true;
		Log.i("AppLifeCycle", "StartActivity> onResume()");
	}

	@Override
	public void onPause() {
		super.onPause();
		mIsRunning = false;

		Log.i("AppLifeCycle", "StartActivity> onPause()");
	}

	/**
	 * If the user left before initialisation ended, MainActivity is not opened, but the splash
	 * still finishes.
	 */
	private void start() {
		if (mIsRunning) {
			startActivity(new Intent(StartActivity.this, MainActivity.class));
		}

		finish();
	}

	private void failed() {
		if (mIsRunning) {
		}

		finish();
	}

	class InitTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Names the background thread after the task class so it is easy to spot in thread
			// dumps.
			Thread.currentThread().setName(getClass().getSimpleName());

			boolean ok = false;

			try {
				// Together the two sleeps delay initialisation by 5.1 seconds, so the splash stays
				// up at least that long.
				Thread.sleep(100);
				Thread.sleep(5000);
			
				if (App.init()) {
					ok = true;
				}
			} catch (InterruptedException e) {
				
			} catch (Exception e) {
				Log.e("StartActivity", "Init failed", e);
			}

			final boolean succeeded = ok;
			// start and failed touch the activity, so they are posted to the main thread.
			// succeeded is a final copy of ok that the anonymous class can capture.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (succeeded) {
						start();
					} else {
						failed();
					}					
				}
			});

			return null;
		}
	}
}
