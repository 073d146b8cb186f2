/*
 * Stand-in for SlidingMenu's SlidingFragmentActivity (the SlidingMenu library can't be had).
 * The app's activities that extend it use no sliding-menu member, only what ActionBarSherlock's
 * SherlockFragmentActivity already gives, so it adds nothing.
 */
package com.slidingmenu.lib.app;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class SlidingFragmentActivity extends SherlockFragmentActivity {
}
