/*
 * Base for fragments shown in tabs. It implements the title provider that ActionBarController.show
 * reads, with defaults of the title id as short title, no string titles, home-up on and no custom
 * title view. Menu clicks are narrowed to item ids. appendFakeBg wraps a content view with a blank
 * area the height of the action bar, and adds shadows on tablets.
 */
package com.zenrera.common.fragments;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;

import nz.co.brivonix.freecampingnz.App;
import nz.co.brivonix.freecampingnz.MainActivity;
import nz.co.brivonix.freecampingnz.R;

public abstract class InTabFragment extends SherlockFragment implements ActionBarController.LogoTitleProvider {
	private boolean mHasOptionMenu = false;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

	@Override
	public void setHasOptionsMenu(boolean hasMenu) {
		// Whatever is passed, the options menu is turned on and the flag is set to true.
		super.setHasOptionsMenu((mHasOptionMenu = true));
	}
	
	public boolean getHasOptionMenu() {
		return mHasOptionMenu;
	}
	
	public abstract int	getLogoId();
	public abstract int	getTitleId();

	// by default, the short title is the full title
	public int	getShortTitleId() {
		return getTitleId();
	}
	
	public String	getShortTitle() {
		return null;
	}

	public String getTitle() {
		return null;
	}
	
	public boolean getHomeUpEnabled() {
		return true;
	}
		
	public abstract boolean onOptionsItemSelected(final int id);
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		return onOptionsItemSelected(item.getItemId());
	}
	
	public View	getTitleView() {
		return null;
	}
	
	/**
	 * On the phone path, the inc_fakebar_bg view, sized to the action-bar height, is stacked above
	 * the content in a vertical layout.
	 */
	public static View appendFakeBg(View v, LayoutInflater inflater) {
		View newv = null;
		if(!App.isTabletDevice()) {
			LinearLayout ll = new LinearLayout(App.getContext());
			ll.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT,
					ActionBar.LayoutParams.FILL_PARENT));
			ll.setOrientation(LinearLayout.VERTICAL);
			
			View vv = inflater.inflate(R.layout.inc_fakebar_bg, null);
			int ABHeight = MainActivity.getInstance().getABHeight();
			ll.addView(vv, LinearLayout.LayoutParams.FILL_PARENT, ABHeight);
			ll.addView(v, LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);

			newv = ll;
		} else {
			// On the tablet path, the content gets a shadow image over its top edge and sits under
			// the same bar-height background, and the whole stack gets a shadow_menu strip along
			// its right edge.
			ImageView shadow = new ImageView(App.getContext());
			shadow.setImageResource(com.slidingmenu.lib.R.drawable.abs__ab_solid_shadow_holo);
			shadow.setScaleType(ImageView.ScaleType.FIT_XY);
			
			int ABHeight = MainActivity.getInstance().getABHeight();
			
			FrameLayout fl = new FrameLayout(App.getContext());
			fl.addView(v, LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			fl.addView(shadow, LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			
			LinearLayout v1 = new LinearLayout(App.getContext());
			v1.setOrientation(LinearLayout.VERTICAL);
			View vv = inflater.inflate(R.layout.inc_fakebar_bg, null);
			v1.addView(vv, LinearLayout.LayoutParams.FILL_PARENT, ABHeight);
			v1.addView(fl, LinearLayout.LayoutParams.FILL_PARENT, 
					LinearLayout.LayoutParams.FILL_PARENT);

			FrameLayout ll = new FrameLayout(App.getContext());
			// shadows
			View shadowMenu = new View(App.getContext());
			shadowMenu.setBackgroundResource(R.drawable.shadow_menu);
			// The strip width of 100 is in pixels, not density-independent units.
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(100, ViewGroup.LayoutParams.FILL_PARENT, Gravity.RIGHT);
			
			ll.addView(v1, LinearLayout.LayoutParams.FILL_PARENT, 
					LinearLayout.LayoutParams.FILL_PARENT);
			ll.addView(shadowMenu, lp);

			newv = ll;
		}
	
		return newv;
	}
}
