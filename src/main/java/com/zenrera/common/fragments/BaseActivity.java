/*
 * Base activity that keeps its own paused flag and hands lifecycle events to a Helper, which
 * decides whether the activity may still act. The Helper treats the activity as inactive once it
 * is destroyed, finishing, paused or has saved its state. It uses that check to gate dialogs and
 * to cap how many are open at once. Subclasses supply the ActionBarController.
 */
package com.zenrera.common.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

import com.zenrera.common.tools.Log;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

public abstract class BaseActivity extends SlidingFragmentActivity
{
	Helper mHelper = new Helper(this);
	/**
	 * Kept apart from the Helper's own flag; both start true and change together in onPause and
	 * onResume.
	 */
	private boolean mIsPaused = true;

	public void onPause() {
		super.onPause();
		
		mIsPaused = true;
		mHelper.onPause();
	}
	public void onResume() {
		super.onResume();
		mIsPaused = false;
		mHelper.onResume();
	}	
		
	public void startInMenuFragment(final InTabFragment tab, boolean home, boolean open) {
	}
	
	public static class Helper {
		private static final String TAG = "BaseActivity";
		private boolean mIsPaused = true;
		private boolean mStateSaved = false;
		private int mDialogsCount = 0;
		private Activity mActivity;
		
		public Helper(Activity activity) {
			assert(activity != null);
			mActivity = activity;
		}
		
		public void onPause() {
			mIsPaused = true;
		}
		public void onResume() {
			mIsPaused = false;
			// Resuming clears the saved-state mark, so actions are allowed again.
			mStateSaved = false;	
		}
		
		public void onDialogShowed() {
			mDialogsCount++;
		}

		public void onDialogHidden() {
			mDialogsCount--;
		}
		
		public void onSaveInstanceState(Bundle outState) {
			// just mark the outstate 
			mStateSaved = true;
		}

		public boolean isPaused() {
			return mIsPaused;
		}
		
		public void showDialog(final Dialog dlg) {
			if(!isInactive()) {
				// Up to three dialogs can be open: with a count of 3 the request is logged and the
				// dialog is not shown.
				if(mDialogsCount > 2)
					Log.e(TAG, "isActive>>> Cannot show a dialog. Maybe one or two are already showed?");
				else {
					// The dismiss listener keeps the count in step; it replaces any dismiss
					// listener already set on the dialog.
					dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							onDialogHidden();
						}
					});
					onDialogShowed();
					dlg.show();
				}
			}
		}
		
		@SuppressLint("NewApi") 
		public boolean isActive() {
			boolean res = false;
			// isDestroyed exists only from API 17, so older devices skip the destroyed check.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
					&& mActivity.isDestroyed())
			{
				Log.i(TAG, "isActive>>> I am destroyed ! Paused ? " + mIsPaused);
			}
			else if(mActivity.isFinishing())
			 {
				Log.i(TAG, "isActive>>> I am finishing ! Paused ? " + mIsPaused);
			}
			else if(isPaused())
			{
				Log.i(TAG, "isActive>>> I am finishing ! Paused ? " + mIsPaused);
			}
			else if(mStateSaved)
			{
				Log.i(TAG, "isActive>>> IThe state has been already saved ! Preventing from actions. Paused ? " + mIsPaused);
			} 
			else
			{
				Log.d(TAG, "isActive>>> I am all right ! Do whatever you want !");
				res = true;
			}
			
			return res;
		}
		
		public boolean isInactive() {
			return !isActive();
		}
		
		/**
		 * Returns null here; the activity's own abstract method is the one subclasses implement.
		 */
		public ActionBarController getActionBarController() {
			return null;
		}
		public void startInMenuFragment(InTabFragment tab, boolean home, boolean open) {
			
		}
		
	}
	
	public boolean isActive() {
		return mHelper.isActive();
	}
	
	public boolean isInactive() {
		return mHelper.isInactive();
	}
	
	public boolean isPaused() {
		return mIsPaused;
	}
	
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mHelper.onSaveInstanceState(outState);
	}
	
	public abstract ActionBarController getActionBarController();
}
