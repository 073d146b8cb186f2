/*
 * Hosts a navigation drawer fragment and a map fragment, ties the drawer toggle to the action bar,
 * and decides what Back, the home button and closing the drawer do. When a search, offline maps,
 * updates or about screen is on top of the back stack, these actions pop it and restore the saved
 * title. On first launch it stores a flag in shared preferences and offers to open the offline
 * maps screen. While resumed it listens for UpdateManager merge broadcasts and shows a progress
 * dialog from merge begin to merge end. A static instance lets other code reach the activity for
 * dialogs, directions, map jumps and Play Services checks.
 */
package nz.co.brivonix.freecampingnz;

import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.LatLng;

import nz.co.brivonix.freecampingnz.support.CustomDialog;
import nz.co.brivonix.freecampingnz.support.LocationsManager;
import nz.co.brivonix.freecampingnz.util.Utils;
import nz.co.brivonix.freecampingnz.work.UpdateManager;

import org.codechimp.apprater.AppRater;

public class MainActivity extends FragmentActivity {

	/**
	 * Yes/no callback for showDialog: accepted comes from the positive button, rejected from the
	 * negative button or from cancelling.
	 */
	public interface OnDialogResultListener {

		void accepted();

		void rejected();

	}

	private static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Request code passed to the Play Services error dialog in checkGooglePlayServicesAvailable.
	 */
	private final int GOOGLE_PLAY_SERVICES_REQUEST = 300;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private View mNavigationDrawer;
	private MapFragment mMapFragment;
	/**
	 * Title shown again when a side-bar fragment is popped; setTitleToPreviousTitle sets it and
	 * then clears it to null.
	 */
	private CharSequence previousTitle;

	private static MainActivity sInstance = null;
	private int mABHeight;

	public MainActivity() {
		// The static instance is the most recently constructed activity; onDestroy clears it.
		sInstance = this;
	}

	public ActionBarDrawerToggle getmDrawerToggle() {
		return mDrawerToggle;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("MainActivity", "onCreate");
		// Only tablets can do landscape
		if (!App.isTabletDevice()) {
			Log.d("MainActivity", "Setting to portrait on phones");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		super.onCreate(savedInstanceState);
		Log.i("AppLifeCycle", "MainActivity> onCreate(). Recreated: " + (savedInstanceState != null));
		Utils.showMemoryDump();
		setContentView(R.layout.activity_main);
		AppRater.app_launched(this);
		// configure must run after setContentView, because it looks up the drawer views and
		// fragment containers in that layout.
		configure();
		final SharedPreferences prefs = getSharedPreferences("camping_nz", Context.MODE_PRIVATE);
		boolean appHasBeenLaunchedBefore = prefs.getBoolean("appHasBeenLaunchedBefore", false);
		Log.d(TAG, "BEEN LAUNCHED? " + appHasBeenLaunchedBefore);
		// The flag is committed before the prompt is shown, so the prompt appears only on the
		// first launch, even if the user dismisses it.
		if (!appHasBeenLaunchedBefore) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("appHasBeenLaunchedBefore", true);
			editor.commit();
			Dialog dlg = CustomDialog.getDialog(this, getResources().getString(R.string.launch_map_download_prompt_text),
					R.string.launch_map_download_prompt_positive_answer, R.string.launch_map_download_prompt_negative_answer,
					new CustomDialog.OnDialogResultListener() {
						@Override
						public void accepted() {
							Log.d(TAG, "ACCEPTED, opening offline maps fragment");
							// mMapFragment was set by configure, which runs before this dialog can
							// be answered.
							mMapFragment.showOfflineMapsFragment();
						}

						@Override
						public void rejected() {
							Log.d(TAG, "REJECTED, doing nothing");
						}
					}, null);
			dlg.show();
		}
	}

	private void configure() {
		// Fragments are looked up by tag first, so a recreated activity reuses restored fragments
		// instead of adding a second copy.
		NavigationFragment navigationFragment = (NavigationFragment) getFragmentManager().findFragmentByTag("navigation");
		if (navigationFragment == null) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			navigationFragment = new NavigationFragment();
			ft.replace(R.id.left_drawer, navigationFragment, "navigation");
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commit();
		}

		MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentByTag("map");
		if (mapFragment == null) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			mapFragment = new MapFragment();
			ft.replace(R.id.fragments, mapFragment, "map");
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commit();
		}

		// Pops the top back stack entry at once if there is one; with an empty stack it does
		// nothing.
		getFragmentManager().popBackStackImmediate();

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mNavigationDrawer = findViewById(R.id.left_drawer);
		mMapFragment = mapFragment;

		// The toggle uses nav_menu as the drawer icon. When the drawer closes with a side-bar
		// fragment on top, that fragment is popped and the title restored.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.nav_menu, R.string.app_name, R.string.app_name) {
			/** @see android.support.v4.app.ActionBarDrawerToggle#onDrawerClosed(android.view.View) */
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				if (canNavigateUpFromSideBarFragment()) {
					popSideBarFragmentFromBackStack();
				}
			}

			/** @see android.support.v4.app.ActionBarDrawerToggle#onDrawerOpened(android.view.View) */
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}
		};

		// The drawer starts open. The listener is attached only when the layout has drawer_layout.
		if (mDrawerLayout != null) {
			mDrawerLayout.openDrawer(Gravity.START);
			mDrawerLayout.setDrawerListener(mDrawerToggle);
		}

		getActionBar().setDisplayHomeAsUpEnabled(true);
		ImageView icon = (ImageView) findViewById(android.R.id.home);
		icon.setPadding(15, 0, 0, 0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes the home tap while the drawer indicator is on. Any other item,
		// including home with the indicator off, is handled as a back press before the default
		// handling.
		boolean result = false;
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			result = true;
		} else {
			onBackPressed();
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The toggle needs configuration changes passed on so it can refresh its indicator.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i("AppLifeCycle", "MainActivity> onDestroy()");
		// The reference is cleared only if it still points here, so destroying an older activity
		// after a newer one was constructed leaves the newer reference in place.
		if (sInstance == this) {
			sInstance = null;
		}
	}

	private boolean mFlagTutorial = false;

	@Override
	public void onResume() {
		super.onResume();
		Log.i("AppLifeCycle", "MainActivity> onResume()");
		mFlagTutorial = false;

		// The receiver is unregistered while paused and can miss the end broadcast. So when
		// processMerge returns false on resume, a leftover progress dialog is dismissed here.
		if (!UpdateManager.processMerge() && mDialog != null) {
			mDialog.setIndeterminate(false);
			mDialog.dismiss();
		}

		// The receiver is created and registered here and unregistered and nulled in onPause, so
		// each resume registers exactly one receiver.
		if (mReceiverMerge == null) {
			mReceiverMerge = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// A merge end is ignored while mDialog is still null; a merge begin builds one.
					if (mDialog != null || intent.getIntExtra(UpdateManager.ACTION, UpdateManager.MERGE_END) == UpdateManager.MERGE_BEGIN) {
						// A missing ACTION extra counts as MERGE_END. For example, an intent
						// without the extra while mDialog is null fails the check above and is
						// ignored.
						int action = intent.getIntExtra(UpdateManager.ACTION, UpdateManager.MERGE_END);
						Log.d("Resiver", "nz.co.brivonix.freecampingnz.MERGE");
						Log.d("Resiver", "action=" + ((action == UpdateManager.MERGE_BEGIN) ? "MERGE_BEGIN" : "MERGE_END"));
						switch (action) {
						case UpdateManager.MERGE_BEGIN: { // merge begin
							Log.i("MainActivity", "show dialog progress merge");
							mDialog = new ProgressDialog(MainActivity.this);
							mDialog.setTitle(App.getContext().getString(R.string.dialog_merge_title));
							mDialog.setMessage(App.getContext().getString(R.string.dialog_merge_text));
							mDialog.setIndeterminate(true);
							mDialog.setCanceledOnTouchOutside(false);
							mDialog.show();
							// The key listener returns true for every key, so Back cannot close
							// the dialog while a merge runs.
							mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
								@Override
								public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
									// do nothing
									return true;
								}
							});
							break;
						}
						case UpdateManager.MERGE_END: { // merge end
							Log.i("MainActivity", "dismiss dialog progress merge");
							// mDialog stays set after dismiss, so a later end dismisses the same
							// dialog again, and a later begin replaces it.
							mDialog.setIndeterminate(false);
							mDialog.dismiss();
							break;
						}
						}
					}
				}
			};
			registerReceiver(mReceiverMerge, new IntentFilter(UpdateManager.ACTION_MERGE));
		}
	}
	

	public int getABHeight() {
		return mABHeight;
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i("AppLifeCycle", "MainActivity> onPause()");
		// Location updates stop whenever the activity is paused.
		LocationsManager.stop();
		if (mReceiverMerge != null) {
			unregisterReceiver(mReceiverMerge);
			mReceiverMerge = null;
		}
	}

	private BroadcastReceiver mReceiverMerge = null;
	private ProgressDialog mDialog = null;

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = false;

		switch (keyCode) {
		// Back is consumed on key up and handled through onBackPressed.
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			result = true;
			break;
		default:
			result = super.onKeyUp(keyCode, event);
		}

		return result;
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed");
		FragmentManager fm = getFragmentManager();
		// Default handling runs when the back stack is empty or the drawer is closed. For example,
		// with the drawer open and "about" on top, it pops "about" and restores the title; with
		// any other top name it falls back to the default.
		if (fm.getBackStackEntryCount() == 0 || !mDrawerLayout.isDrawerOpen(Gravity.START)) {
			// pass
			super.onBackPressed();
		} else {
			// has fragments that should be popped from stack
			if (canNavigateUpFromSideBarFragment()) {
				popSideBarFragmentFromBackStack();
			} else {
				super.onBackPressed();
			}
		}
	}

	/**
	 * Checks the name given to the top back stack entry when it was pushed. Only the four side-bar
	 * names count.
	 */
	private boolean canNavigateUpFromSideBarFragment() {
		boolean result = false;
		FragmentManager fm = getFragmentManager();
		if (fm.getBackStackEntryCount() != 0) {
			// The last index is the most recent back stack entry.
			String topFragmentName = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
			Log.d(TAG, "0: " + topFragmentName);
			if (topFragmentName.equals("search") || topFragmentName.equals("offline_maps")
					|| topFragmentName.equals("check_for_updates") || topFragmentName.equals("about")) {
				result = true;
			}
		}
		return result;
	}

	private void popSideBarFragmentFromBackStack() {
		FragmentManager fm = getFragmentManager();
		fm.popBackStack();
		// Turns the home button back into the drawer toggle after the side-bar screen is gone.
		mDrawerToggle.setDrawerIndicatorEnabled(true);
		setTitleToPreviousTitle();
	}

	public static MainActivity getInstance() {
		return sInstance;
	}

	public void showOnMapLocation(LatLng latLng) {
	}

	private void setTitleToPreviousTitle() {
		// previousTitle is cleared afterwards, so a second restore without a new setPreviousTitle
		// sets a null title.
		getActionBar().setTitle(previousTitle);
		previousTitle = null;
	}

	public void setPreviousTitle(CharSequence previousTitle) {
		this.previousTitle = previousTitle;
	}

	public void showOnMapObject(long id, LatLng latLng) {
		// Closes the drawer first so the map is visible when it moves to the object.
		mDrawerLayout.closeDrawer(Gravity.START);
		mMapFragment.showObject(id, latLng);
	}

	public void showDirectionToLocation(LatLng toWhere) {
		// With no current location a dialog says so, whether location services are off or have no
		// fix yet.
		LatLng fromWhere = LocationsManager.sharedManager().getCurrentDeviceLocation();
		// Compose intent address url.
		if (fromWhere == null) {
			Dialog dlg = CustomDialog.getAlertDialog(MainActivity.getInstance(), getResources().getString(
					R.string.map_get_current_location_error_dialog_text),
					R.string.load_maps_no_internet_dialog_button_close, new CustomDialog.OnDialogResultListener() {

						@Override
						public void accepted() {
						}

						@Override
						public void rejected() {
						}

					}, null);
			dlg.show();
		} else {
			try {
				// Sends both points as saddr and daddr and targets the Google Maps activity
				// directly. For example, from -41.29,174.78 to -43.53,172.63 the query is
				// saddr=-41.29,174.78&daddr=-43.53,172.63. If Maps is not installed, the exception
				// is only logged.
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
			            Uri.parse("http://maps.google.com/maps?saddr="+
			                      fromWhere.latitude+","+fromWhere.longitude+
			                      "&daddr="+toWhere.latitude+","+toWhere.longitude));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    intent.addCategory(Intent.CATEGORY_LAUNCHER);
			    intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
			    startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Log.e(TAG, "google.android.maps.MapsActivity not found!");
			}
		}
	}

	// callback (for Yes and No)
	public void showDialog(String message, int positive, int negative, final OnDialogResultListener l, View customView) {
		// Builds a title-less dialog from custom_dialog. A null message or a zero string id hides
		// that view, so a zero negative id gives a one-button dialog.
		Log.d(TAG, "showDialog");
		final Dialog dlg = new Dialog(this, R.style.CustomDialogTheme);
		dlg.getWindow();
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		final ViewGroup dlgLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.custom_dialog, null);
		TextView msgView = (TextView) dlgLayout.findViewById(R.id.dialogMessage);
		Button positiveView = (Button) dlgLayout.findViewById(R.id.dialogButtonOk);
		Button negativeView = (Button) dlgLayout.findViewById(R.id.dialogButtonCancel);
		if (message != null) {
			msgView.setText(message, TextView.BufferType.SPANNABLE);
		} else {
			msgView.setVisibility(View.GONE);
		}
		if (positive != 0) {
			positiveView.setText(positive);
		} else {
			positiveView.setVisibility(View.GONE);
		}
		if (negative != 0) {
			negativeView.setText(negative);
		} else {
			negativeView.setVisibility(View.GONE);
		}
		positiveView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog is dismissed before the callback runs. Click handlers run on the UI
				// thread, so runOnUiThread calls the listener right away.
				dlg.dismiss();
				if (l != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							l.accepted();
						}
					});
				}
			}
		});
		negativeView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
				if (l != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							l.rejected();
						}
					});
				}
			}
		});
		// Back or a touch outside cancels the dialog and reports rejected. A button press only
		// dismisses it, so each button reports just its own result.
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (l != null) {
					l.rejected();
				}
			}
		});
		dlg.setContentView(dlgLayout);
		Log.d(TAG, "showing DIALOG");
		dlg.show();
	}


	/**
	 * Returns true only when Play Services returns SUCCESS; every other code, including ones it
	 * can resolve, gives false.
	 */
	public boolean isGooglePlayServicesAvailable() {
		int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(App.getContext());
		return errorCode == ConnectionResult.SUCCESS;
	}

	public void checkGooglePlayServicesAvailable() {
		int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(App.getContext());
		if (errorCode != ConnectionResult.SUCCESS) {
			// getErrorDialog can return null for errors the user cannot resolve, so the dialog is
			// shown only when one exists.
			Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, this, GOOGLE_PLAY_SERVICES_REQUEST);
			if (errorDialog != null) {
				errorDialog.show();
			}
		}
	}

}
