package com.zenrera.common.fragments;

import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.zenrera.common.tools.Log;

import java.util.ArrayList;
import java.util.HashMap;

import nz.co.brivonix.freecampingnz.MainActivity;
import nz.co.brivonix.freecampingnz.R;

public class ActionBarController {
	/**
	 * In getView, a request for this position shows the title of the current item instead of the
	 * entry at that index.
	 */
	public static final int		TUTORIAL_LIST_ITEM = 4;
	private com.actionbarsherlock.app.ActionBar 	mActionBar;
	/**
	 * Created lazily by the first addListNavigationItem; the same object serves as both adapter
	 * and selection listener for list navigation.
	 */
	private ListNavigationController 				mListNavigationController = null;
	// custom bar 
	private View 	mFakeBar = null;
	private View 	mFakeHomeUpButton;
	private View 	mFakeWholeHome;
	private ImageView 	mFakeHomeIcon;
	private TextView 	mFakeTitle;
	private LinearLayout 	mFakeItems;
	private FrameLayout 	mFakeCustom;
	/**
	 * Replaced by every getInstance call.
	 */
	private static ActionBarController sInstance = null;
	private FragmentManager mFragmentManager;
	/**
	 * Bound to the looper of the thread that builds the controller; it carries the retries posted
	 * by setFakeBar and getSizeForSpinnerDropDownView.
	 */
	private Handler mHandler = new Handler();
	private TextView mCaptionTextView;
	
	/**
	 * Measurements of one drop-down row, taken once it has a laid-out size; the icon fields are
	 * screen coordinates and stay 0 when the row has no image view.
	 */
	public static class SpinnerItemDescription
	{
		public int width;
		public int height;
		public int iconPositionX;
		public int iconPositionY;
		public int iconCenter;
		public int iconWidth;
		public int iconHeight;
	}
	
	/**
	 * Keyed by drop-down position; the first measurement recorded for a position is kept and later
	 * ones are skipped.
	 */
	private HashMap<Integer, SpinnerItemDescription> m_spinnerViewsSizes = new HashMap<Integer, SpinnerItemDescription>(); 
	
	/**
	 * The spinner calls the boolean onTabSelected, and its result decides whether the selection
	 * sticks; the forms taking a FragmentTransaction are called by changeFragment, which commits
	 * the transaction after they return.
	 */
	public interface ItemListener {
		boolean onTabSelected(NaviSpec tab);
		void onTabSelected(NaviSpec tab, FragmentTransaction ft);
		boolean onTabUnselected(NaviSpec tab);
		void onTabUnselected(NaviSpec tab, FragmentTransaction ft);
		boolean onTabReselected(NaviSpec tab);
		void onTabReselected(NaviSpec tab, FragmentTransaction ft);
	}
	private MainActivity mActivity;
	
	/**
	 * Fluent description of one navigation entry; an icon or title of 0 means unset, and the tag
	 * supplies the adapter's item id.
	 */
	public class NaviSpec {
		public NaviSpec(String tag) {
			mTag = tag;
		}
		public NaviSpec setListener(ItemListener l) {
			mListener = l;
			return this;
		}
		public NaviSpec setIndicator(int icon, int title) {
			mIconID = icon;
			mTitleID = title;
			return this;
		}
		public NaviSpec setIcon(int icon) {
			mIconID = icon;
			return this;
		}
		public NaviSpec setTitle(int title) {
			mTitleID = title;
			return this;
		}
		private int mIconID = 0;
		private int mTitleID = 0;
		private String mTag = null;
		private ItemListener mListener = null;
	};
		
	private class ListNavigationController extends BaseAdapter implements ActionBar.OnNavigationListener
	{
		public void addItem(NaviSpec item)
		{
			mViews.add(item);
		}
		/**
		 * List order is the navigation position.
		 */
		ArrayList<NaviSpec> mViews = new ArrayList<ActionBarController.NaviSpec>();
		
		@Override
		public int getViewTypeCount() {
			// The row at mCurrentPosition is type 0 and all others are type 1, so a recycled view
			// is only reused within its own group.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return (position == mCurrentPosition) ? 0 : 1;
		}
		
		@Override
		public int getCount() {
			return mViews.size();
		}

		/**
		 * Maps a position in a list that skips the current item onto mViews: with mCurrentPosition
		 * 2, positions 0 and 1 stay and 2 becomes 3; with no current item (-1) positions pass
		 * through.
		 */
		private int trPos(int position)
		{
			return (mCurrentPosition >= 0 && position >= mCurrentPosition) ?
				(position+1) : position;
		}
		/**
		 * Reverse mapping: with mCurrentPosition 2, position 3 becomes 2 and 1 stays.
		 */
		private int retrPos(int position)
		{
			return (position >= mCurrentPosition) ? (position-1) : position;
		}
		@Override
		public Object getItem(int position) {
			return mViews.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids come from the tag's hashCode, so two entries with equal tags share an id.
			return mViews.get(position).mTag.hashCode();
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			// Reuses the recycled row when there is one and inflates a fresh one only otherwise.
			if(convertView == null) {
				convertView = (ViewGroup)mActivity.getLayoutInflater().inflate(
						R.layout.item_navi_list, null);
			}
			ImageView icon = (ImageView) convertView.findViewById(R.id.image);
			TextView text = (TextView) convertView.findViewById(R.id.text);
			NaviSpec item = mViews.get(position);
			// An icon id of 0 hides the image with GONE, so the text takes its space.
			if(item.mIconID != 0) {
				icon.setImageResource(item.mIconID);
				icon.setVisibility(View.VISIBLE);
			} else {
				icon.setVisibility(View.GONE);
			}
			text.setText(item.mTitleID);
			
			// Records this row's size for getSpinnerItemDescription, retrying later if it is not
			// laid out yet.
			getSizeForSpinnerDropDownView(convertView, position);
			
			return convertView;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = (ViewGroup)mActivity.getLayoutInflater().inflate(
						R.layout.item_navi_list_sel, null);
			}
			// bar view
			if(position == TUTORIAL_LIST_ITEM) {
				// The collapsed bar view then shows the selected entry's title.
				position = mCurrentPosition;
			}
			
			TextView text = (TextView) convertView.findViewById(R.id.text);
			NaviSpec item = mViews.get(position);
			if(item != null)
				text.setText(item.mTitleID);
			return convertView;
		}
		@Override
		public boolean onNavigationItemSelected(int itemPosition, long itemId) {
			// Returns true, and moves mCurrentPosition, only when the entry has a listener whose
			// onTabSelected accepts; otherwise the selection is reported as not handled and the
			// current position stays.
			boolean res = false;
			if(mActivity != null) {
				NaviSpec nsec = mViews.get(itemPosition);
				if(nsec.mListener != null) {
					if(nsec.mListener.onTabSelected(nsec)) {
						mCurrentPosition = itemPosition;
						res = true;
					}
				}
			}
			
			return res;
		}
	}
	
	public interface LogoTitleProvider
	{
		public int getLogoId();
		public int getTitleId();
		public int getShortTitleId();
		public boolean showOnFakeBar();

		public String getTitle();
		public String getShortTitle();
		public boolean getShowList();
		public boolean getHomeUpEnabled();
		public View getTitleView();
	}
	
	/**
	 * Private, so instances come only from getInstance.
	 */
	private ActionBarController() {
	}

	public static ActionBarController getInstance(MainActivity activity) {
		// Each call builds a new controller and replaces the shared one; earlier instances keep
		// their own state.
		ActionBarController self = sInstance = new ActionBarController();
		self.setup(activity);
		return sInstance;
	}

	private void setup(MainActivity activity) {
		mActivity = activity;
		mActionBar = ActionBarSherlock.wrap(activity).getActionBar();
		mFragmentManager = activity.getSupportFragmentManager();

		mActionBar.setDisplayShowTitleEnabled(true);
		
		// The caption layout is inflated and its text view kept and cleared to empty; the inflated
		// view is not attached to anything in this method.
		View v = activity.getLayoutInflater().inflate(R.layout.item_navi_caption, null);
		mCaptionTextView = (TextView) v.findViewById(R.id.text);
		mCaptionTextView.setText("");
		
		mActionBar.setDisplayShowCustomEnabled(true);
	}
	
	/**
	 * Measures a drop-down row once it has a real size, reposting itself on the handler each time
	 * its width or height is still 0.
	 */
	private void getSizeForSpinnerDropDownView(final View view, final int position)
	{
		if(view.getWidth() != 0 && view.getHeight() != 0)
		{
			// the size of the drop down item is known, remember it once per position
			if(!m_spinnerViewsSizes.containsKey(position))
			{
				SpinnerItemDescription descr = new SpinnerItemDescription();
				descr.width = view.getWidth();
				descr.height = view.getHeight();

				ImageView icon = (ImageView) view.findViewById(R.id.image);
				if(icon != null)
				{
					int []  loc  = new int[2];
					icon.getLocationOnScreen(loc);
					
					descr.iconPositionX = loc[0];
					descr.iconPositionY = loc[1];
					
					// Horizontal centre on screen: an icon at x 10 that is 48 wide gives 10 + 24 =
					// 34.
					descr.iconCenter = loc[0] + (icon.getWidth()/2);
					descr.iconWidth = icon.getWidth();
					descr.iconHeight = icon.getHeight();
				}

				m_spinnerViewsSizes.put(position, descr);
			}
		}
		else
		{
			// the layout has not been performed. Unfinished. Post the code to be performed later
			mHandler.post(new Runnable()
			{
				public void run()
				{
					getSizeForSpinnerDropDownView(view, position);
				}
			});
		}
	}
	
	public void setDisplayHomeAsUpEnabled(boolean enabled) {
		mActionBar.setDisplayHomeAsUpEnabled(enabled);
	}
	
	/**
	 * Only clears the activity; afterwards the methods that test mActivity do nothing,
	 * getListItemSelected returns 0 and changeFragment returns false.
	 */
	public void destroy() {
		mActivity = null;
	}

	public void show(int iconId, int titleId, boolean backEnabled) {
		if(mActivity != null) {
			// Ids of 0 or below leave the current logo or title in place.
			if(iconId > 0)
				mActionBar.setLogo(iconId);
			if(titleId > 0)
				mActionBar.setTitle(titleId);
			mActionBar.setDisplayHomeAsUpEnabled(backEnabled);
		}
	}
	
	public void show(LogoTitleProvider prov) {
		if(mActivity != null) {
			int iconId = prov.getLogoId();
			boolean backEnabled = prov.getHomeUpEnabled();
			int titleId = prov.getTitleId();
			String title = prov.getTitle();
			View titleView = prov.getTitleView();
			boolean inFakeBar = prov.showOnFakeBar();
			
			// image
			if(iconId > 0) {
				if(inFakeBar && mFakeBar != null)
					mFakeHomeIcon.setImageResource(iconId);
				else
					mActionBar.setLogo(iconId);
			}
			// title
			if(titleId > 0)	{
				if(inFakeBar && mFakeBar != null)
					mFakeTitle.setText(titleId);
				else
					mActionBar.setTitle(titleId);
			}
			else if(title != null) {
				if(inFakeBar && mFakeBar != null)
					mFakeTitle.setText(title);
				else
					mActionBar.setTitle(title);
			}
			else {
				if(inFakeBar && mFakeBar != null)
					mFakeTitle.setText("");
				else
					mActionBar.setTitle("");
			}
			// list navigation
			if(prov.getShowList())
				if(!inFakeBar || mFakeBar == null)
					mActionBar.setNavigationMode(mNavigationMode);
				else {}
			else
				if(!inFakeBar || mFakeBar == null)
					mActionBar.setNavigationMode(com.actionbarsherlock.app.ActionBar.
							NAVIGATION_MODE_STANDARD);
			// remove stuff
			if(inFakeBar && mFakeBar != null)
				mFakeCustom.removeAllViews();
			// custom view
			if(titleView == null) {
				if(!inFakeBar || mFakeBar == null)
					mActionBar.setDisplayShowCustomEnabled(false);
			}
			else if(inFakeBar && mFakeBar != null)
				mFakeCustom.addView(titleView);
			else {
				mActionBar.setDisplayShowCustomEnabled(true);
				// The custom view is placed at the right of the real bar.
				ActionBar.LayoutParams l = new ActionBar.LayoutParams(Gravity.RIGHT);
				mActionBar.setCustomView(titleView, l);
			}
			// Up n go back
			if(inFakeBar && mFakeBar != null) {
				// INVISIBLE rather than GONE keeps the up arrow's space, so the icon and title do
				// not shift; the home area is disabled along with it.
				mFakeHomeUpButton.setVisibility(backEnabled ? View.VISIBLE : View.INVISIBLE);
				mFakeWholeHome.setEnabled(backEnabled);
			} else
				mActionBar.setDisplayHomeAsUpEnabled(backEnabled);
		}
	}
	
	/**
	 * Remembered so show can put list navigation back after a screen that used standard mode.
	 */
	int mNavigationMode = com.actionbarsherlock.app.ActionBar.
			NAVIGATION_MODE_STANDARD;
	
	public void setListNavigation() {
	   if(mActivity != null) {
			mNavigationMode = com.actionbarsherlock.app.ActionBar.
				NAVIGATION_MODE_LIST;
			mActionBar.setNavigationMode(mNavigationMode);
			// addListNavigationItem must have run first, or null is passed as both adapter and
			// listener.
			mActionBar.setListNavigationCallbacks(mListNavigationController, 
					mListNavigationController);
		}
	}
	
	public void addListNavigationItem(NaviSpec item) {
		if(mActivity != null) {
			if(mListNavigationController == null)
				mListNavigationController = new ListNavigationController();
			mListNavigationController.addItem(item);
		}
	}
	
	public void setListItemSelected(int position) {
		if(mActivity != null) {
			// The bar fires no callback for the index it already shows, so the listener is called
			// directly, with the position passed as the item id.
			if(mActionBar.getSelectedNavigationIndex() == position) {
				//hack to force state change
				mListNavigationController.onNavigationItemSelected(position, position);
			} else
				mActionBar.setSelectedNavigationItem(position);
		}
	}
	
	public int getListItemSelected() {
		if(mActivity != null) {
			return mActionBar.getSelectedNavigationIndex();
		}
		return 0;
	}

	/**
	 * Sets the logo on whichever bars exist, without checking the activity.
	 */
	public void setLogoId(int iconID) {
		if(mFakeHomeIcon != null)
			mFakeHomeIcon.setImageResource(iconID);
		if(mActionBar != null)
			mActionBar.setLogo(iconID);		
	}

	/**
	 * Stays -1 until a spinner selection is accepted by its listener.
	 */
	private int mCurrentPosition = -1;
	public int getCurrentItem()	{
		return mCurrentPosition;
	}
	
	
	/**
	 * Compared by identity in changeFragment to tell a reselect from a switch.
	 */
	private NaviSpec mLastSpec = null;
	
	/**
	 * Tapping the same spec again re-runs it as a reselect and returns false. Switching specs
	 * unselects the old one and selects the new one in a single transaction, then returns true.
	 * Every path returns false while the activity is gone or finishing.
	 */
	public boolean changeFragment(NaviSpec spec, boolean force) {
		boolean res = false;

		if(spec != null && spec.mTag != null) {
			Log.i("Fragments", "TabsManager> change to tab: " + spec.mTag + ", withCheckState: " + force);
		}

		if(mActivity == null || mActivity.isFinishing()) {
			Log.i("Fragments", "TabsManager> Activity finishing or destroyed!");
		}
		else if(mLastSpec == spec) {
			// Performing same action, do reselect
			if(spec.mListener != null) {
				FragmentTransaction ft = mFragmentManager.beginTransaction();
				ft.setCustomAnimations(R.anim.tab_enter, R.anim.tab_exit, 0, 0);
				spec.mListener.onTabReselected(spec, ft);
                ft.commit();
                // The reselect is executed at once, while the switch branch below only commits.
                mFragmentManager.executePendingTransactions();
			}
		}
		else {
			FragmentTransaction ft = mFragmentManager.beginTransaction();

			// Only enter and exit animate; the pop animations are 0, so back-stack pops are not
			// animated.
			ft.setCustomAnimations(R.anim.tab_enter, R.anim.tab_exit, 0, 0);

			NaviSpec oldSpec = mLastSpec; 
			// Unselect is recorded into the same transaction before select, so both changes commit
			// together.
			if(oldSpec != null && oldSpec.mListener != null)
				oldSpec.mListener.onTabUnselected(oldSpec, ft);
			if(spec.mListener != null)
				spec.mListener.onTabSelected(spec, ft);

			ft.commit();
			res = true;
			// Set after commit, so the next call with this same spec takes the reselect path.
			mLastSpec = spec;
		}
		
		return res;
	}

	
	/**
	 * Uses the breadcrumb title of the top back-stack entry; an empty back stack leaves the title
	 * unchanged.
	 */
	public void show(FragmentManager man) {
		if(mActivity != null && man != null) {
			int ent = man.getBackStackEntryCount();
			if(ent != 0)
			{
		        FragmentManager.BackStackEntry e = man.getBackStackEntryAt(ent - 1);
				if(e != null)
					mActionBar.setTitle(e.getBreadCrumbTitle());
			}
		}
	}
	
	public void setFakeBar(View fakeBar) {
		mFakeBar = fakeBar;
		// Setting a click listener makes the bar clickable, so taps stop at it instead of reaching
		// views underneath.
		mFakeBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// swallow clicks on the bar
			}
		});
		mFakeHomeUpButton = fakeBar.findViewById(R.id.icon_homeup);
		mFakeHomeIcon = (ImageView) fakeBar.findViewById(R.id.icon_title);
		mFakeTitle = (TextView) fakeBar.findViewById(R.id.text_title);
		mFakeItems = (LinearLayout) fakeBar.findViewById(R.id.items);
		mFakeCustom = (FrameLayout) fakeBar.findViewById(R.id.custom);
		
		mFakeWholeHome = fakeBar.findViewById(R.id.button_home);
		
		// set height
		Runnable set = new Runnable() {
			
			@Override
			public void run() {
				int h = mActionBar.getHeight();
				if(h > 0) {				
					mFakeBar.setMinimumHeight(h);
					ViewGroup.LayoutParams layp = mFakeBar.getLayoutParams();
					layp.height = h;
					mFakeBar.setLayoutParams(layp);
				} else
					mHandler.post(this);
			}
		};
		// The first try runs synchronously; reposting only happens while the height is still 0.
		set.run();
	}
	
	public void updateMenu(ArrayList<MenuItem> items) {
		if(mFakeItems != null) {
			mFakeItems.removeAllViews();
			for(MenuItem mi : items) {
				ImageView iv = new ImageView(mActivity);
				iv.setImageDrawable(mi.getIcon());
				iv.setBackgroundResource(com.slidingmenu.lib.R.drawable.abs__item_background_holo_light);
				iv.setTag(R.id.items, mi.getItemId());
				mFakeItems.addView(iv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		}
	}

	/**
	 * Returns only position 0's measurements, and null until that drop-down row has been drawn
	 * with a non-zero size.
	 */
	public SpinnerItemDescription getSpinnerItemDescription()
	{
		SpinnerItemDescription ret = null;
		
		if(m_spinnerViewsSizes.containsKey(0))
		{
			ret = m_spinnerViewsSizes.get(0);
		}
		return ret;
	}
}
