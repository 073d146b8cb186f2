/*
 * Robolectric tests that drive MainActivity's navigation drawer the way its WebView would. Each
 * test taps a link by passing a URL under SITE to the drawer's WebViewClient, idles the main
 * looper, and then checks which fragment fills the left drawer, the action bar title, whether the
 * drawer is open and which marker ids are on the map. openMain loads the menu page through the
 * client's request interception and hands the HTML to the JavaScript interface, so every test
 * starts from a processed page. Marker checks poll against a deadline. endProcess clears the id
 * filter that links leave in the MarkersManager singleton.
 */
package nz.co.brivonix.freecampingnz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zenrera.common.fragments.ActionBarController;
import com.zenrera.common.fragments.InTabListFragment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import nz.co.brivonix.freecampingnz.view.ExpandableButton;
import nz.co.brivonix.freecampingnz.view.RestrictedMapView;
import nz.co.brivonix.freecampingnz.work.PrefsManager;
import nz.co.brivonix.freecampingnz.work.map.MarkersManager;

/** The drawer: the site's menu page, its links, search, favourites, filters and About. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
	/**
	 * Root URL of the drawer. tap appends paths such as "search" or "filters/deals" to it, and
	 * openMain compares the WebView's first load with it exactly, trailing slash included.
	 */
	private static final String SITE = "https://www.campsites.example/";

	private MainActivity m_main;
	/**
	 * The navigation fragment's view, which openMain looks up again for every test.
	 */
	private WebView m_drawer;
	/**
	 * Captured from the shadow so tests can call the client's callbacks directly, since
	 * Robolectric's WebView loads nothing itself.
	 */
	private WebViewClient m_client;

	/** MainActivity, and the drawer page loaded as the WebView would: through the client. */
	@Before
	public void openMain() throws IOException {
		// App.init must report success before the activity is built, because the activity relies
		// on the app's setup.
		assertTrue(App.init());
		// Setting the launched-before flag keeps the first-launch prompt out of the way, so the
		// drawer is the first thing to handle input.
		App.getContext().getSharedPreferences("camping_nz", Context.MODE_PRIVATE).edit()
				.putBoolean("appHasBeenLaunchedBefore", true).commit();
		m_main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the work that setup posted, so the navigation fragment has its view before it is
		// looked up.
		idle();
		NavigationFragment navigation = (NavigationFragment) m_main.getFragmentManager().findFragmentByTag("navigation");
		m_drawer = (WebView) navigation.getView();
		m_client = shadowOf(m_drawer).getWebViewClient();
		assertEquals(SITE, shadowOf(m_drawer).getLastLoadedUrl());
		// The page is fetched through the client's interception, as the WebView would fetch it;
		// the cache test relies on this fetch having happened.
		String page = read(m_client.shouldInterceptRequest(m_drawer, SITE));
		// after loading, the client's script hands the page to the interface registered under its name
		m_client.onPageFinished(m_drawer, SITE);
		// onPageFinished loads a javascript: URL that calls processHTML.
		assertTrue(shadowOf(m_drawer).getLastLoadedUrl().startsWith("javascript:window.CustomJSInterface.processHTML("));
		assertSame(navigation.customJavascriptInterface, shadowOf(m_drawer).getJavascriptInterface("CustomJSInterface"));
		// No script runs under Robolectric, so the page is passed to the interface by hand,
		// completing what that URL would do.
		navigation.customJavascriptInterface.processHTML(page);
	}

	/** The sandbox keeps the singletons (TestApp resets the database), so the map's id filter goes. */
	@After
	public void endProcess() throws Exception {
		// As an @After method this also runs when a test fails, so a filter set by one test cannot
		// narrow the markers of the next.
		MarkersManager.getInstance().refreshMarkers(null);
	}

	@Test
	public void searchListsMatchesAndShowsTheChosenOneOnTheMap() throws Exception {
		tap("search");
		View screen = drawerScreen(SearchFragment.class).getView();
		((EditText) screen.findViewById(R.id.search_editText)).setText("VIEW hol");
		// Advances the looper clock half a second, so work the text change posted with a delay of
		// up to 500 ms runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		ListView list = (ListView) screen.findViewById(R.id.searchListView);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Lakeview Holiday Park", ((TextView) row.findViewById(R.id.itemSearchList_TextView_nameCamping)).getText().toString());
		assertEquals(View.GONE, screen.findViewById(R.id.search_emptyListViewLabel).getVisibility());

		list.performItemClick(row, 0, 0);
		// The row click closes the drawer and moves the camera; settle steps the drawer's slide to
		// its end.
		settle();
		assertFalse(drawerLayout().isDrawerOpen(Gravity.START));
		LatLng target = map().getCameraPosition().target;
		assertEquals(168.6553, target.longitude, 1e-4);
		assertEquals(-45.0302, target.latitude, 0.1);
		// At this zoom clusters are ignored, so the chosen campground has a marker of its own
		// whose window can show.
		assertEquals(RestrictedMapView.ZOOM_IGNORE_CLUSTERS, map().getCameraPosition().zoom, 0.01);
		View window = m_main.findViewById(R.id.mapMarkerInfoWindow);
		assertEquals(View.VISIBLE, window.getVisibility());
		assertEquals("Lakeview Holiday Park", ((TextView) window.findViewById(R.id.titleView)).getText().toString());
	}

	@Test
	public void screenLinksOpenTheirScreensAndBackOrClosingRestoresTheTitle() {
		CharSequence title = m_main.getActionBar().getTitle();
		// Each entry is a link path and its expected title, paired by index with the fragment
		// class in screens.
		String[][] links = { { "search", "Search" }, { "offline_maps", "Offline Maps" },
				{ "check_for_updates", "Check for Updates" }, { "about", "About this app" } };
		Class<?>[] screens = { SearchFragment.class, LoadFragment.class, UpdateFragment.class, AboutFragment.class };
		for (int i = 0; i < links.length; i++) {
			tap(links[i][0]);
			drawerScreen(screens[i]);
			assertEquals(links[i][1], m_main.getActionBar().getTitle());
			// Back pops the drawer screen, so NavigationFragment is the left drawer's fragment
			// again and the saved title returns.
			m_main.onBackPressed();
			idle();
			assertTrue(m_main.getFragmentManager().findFragmentById(R.id.left_drawer) instanceof NavigationFragment);
			assertEquals(title, m_main.getActionBar().getTitle());
		}

		tap("about");
		// Closing the drawer while a screen is open must also empty the back stack, not just hide
		// the drawer.
		drawerLayout().closeDrawer(Gravity.START);
		settle();
		assertEquals(0, m_main.getFragmentManager().getBackStackEntryCount());
		assertEquals(title, m_main.getActionBar().getTitle());
	}

	@Test
	public void myFavouritesShowsOnlyFavourites() throws Exception {
		showAllOfNewZealand();
		// At country zoom these seven seeded ids are shown, some of them inside clusters; waiting
		// for them first makes the later narrowing meaningful.
		awaitMarkerIds(101L, 102L, 103L, 104L, 105L, 109L, 110L);
		// 103 is favourited before the link, so the favourites filter has exactly one id to show.
		PrefsManager.getInstance().updateFavoritesStateForExperience(true, 103);

		tap("my_favourites");
		settle();
		awaitMarkerIds(103L);
		assertEquals("My Favourites", m_main.getActionBar().getTitle());
		assertFalse(drawerLayout().isDrawerOpen(Gravity.START));
	}

	@Test
	public void filterLinkShowsTheIdsTheSiteComputes() throws Exception {
		showAllOfNewZealand();
		awaitMarkerIds(101L, 102L, 103L, 104L, 105L, 109L, 110L);

		// the site's deals filter: 101 and 103 have deals in its data
		tap("filters/deals");
		settle();
		awaitMarkerIds(101L, 103L);
		assertEquals("Deals", m_main.getActionBar().getTitle());
		assertFalse(drawerLayout().isDrawerOpen(Gravity.START));

		// 105 and the not yet installed 108 are free: only 105 is on the map
		tap("filters/free");
		awaitMarkerIds(105L);
		assertEquals("Free Camping", m_main.getActionBar().getTitle());
	}

	@Test
	public void unreachableSiteIsServedFromTheCache() throws Exception {
		// The current selector is saved and restored in finally, so later tests in the same JVM
		// connect normally.
		ProxySelector direct = ProxySelector.getDefault();
		// the site can't be reached: every connection goes to a closed port
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		try {
			// fetched in openMain, before
			assertTrue(read(m_client.shouldInterceptRequest(m_drawer, SITE)).contains("href=\"/my_favourites\""));
			// filters/free was never fetched, so nothing is cached for it and interception returns
			// null, which leaves the load to the WebView.
			assertNull(m_client.shouldInterceptRequest(m_drawer, SITE + "filters/free"));
		} finally {
			ProxySelector.setDefault(direct);
		}
	}

	@Test
	public void aboutSectionExpandsAndCollapses() {
		tap("about");
		ExpandableButton section = (ExpandableButton) drawerScreen(AboutFragment.class).getView().findViewById(R.id.aboutSection3);
		// The section's first child is the clickable header and its second is the body it shows
		// and hides.
		View header = section.getChildAt(0), body = section.getChildAt(1);
		assertEquals("Search and filters", ((TextView) header).getText().toString());
		assertEquals(View.GONE, body.getVisibility());
		header.performClick();
		assertEquals(View.VISIBLE, body.getVisibility());
		header.performClick();
		assertEquals(View.GONE, body.getVisibility());
	}

	@Test
	public void aNewSearchListsOnlyItsOwnMatches() {
		tap("search");
		View screen = drawerScreen(SearchFragment.class).getView();
		ListView list = (ListView) screen.findViewById(R.id.searchListView);
		// Two searches run in a row; the second must replace the first one's rows and not add to
		// them.
		for (String query : new String[] { "holiday park", "VIEW hol" }) {
			((EditText) screen.findViewById(R.id.search_editText)).setText(query);
			// the user drags the list right after the search, before its next layout
			new Handler(Looper.getMainLooper()).postDelayed(() -> {
				long t = SystemClock.uptimeMillis();
				list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
				list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, 60, 0));
			}, 500);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		// Counts the laid-out children rather than the adapter's rows, so rows left over from the
		// first query would fail here.
		assertEquals(1, list.getChildCount());
		assertEquals("Lakeview Holiday Park", ((TextView) list.getChildAt(0).findViewById(R.id.itemSearchList_TextView_nameCamping)).getText().toString());
	}

	@Test
	public void otherSiteRootFormsAndPhoneLinksOpenOutsideTheApp() {
		for (String url : new String[] { "http://campsites.example/", "tel:035550123" }) {
			// A root without https or www, and a tel: link, are both consumed by the client, which
			// then starts an ACTION_VIEW intent carrying the unchanged URL.
			assertTrue(m_client.shouldOverrideUrlLoading(m_drawer, url));
			// getNextStartedActivity takes the intent off the queue, so each iteration reads its
			// own.
			Intent view = shadowOf(m_main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(url, view.getDataString());
		}
	}

	/** A tap on the drawer page's link to the site path. */
	private void tap(String path) {
		assertTrue(m_client.shouldOverrideUrlLoading(m_drawer, SITE + path));
		idle();
	}

	private Fragment drawerScreen(Class<?> type) {
		// The assertion message prints the fragment found, so a wrong screen names itself.
		Fragment top = m_main.getFragmentManager().findFragmentById(R.id.left_drawer);
		assertTrue(String.valueOf(top), type.isInstance(top));
		return top;
	}

	private DrawerLayout drawerLayout() {
		return (DrawerLayout) m_main.findViewById(R.id.drawer_layout);
	}

	private GoogleMap map() {
		// The map view lies somewhere under R.id.fragments, so findMap searches the tree for it.
		return findMap(m_main.findViewById(R.id.fragments)).getMap();
	}

	private void showAllOfNewZealand() {
		// Centres on the country at MIN_ZOOM, where every seeded campground is within view.
		map().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-40.1, 172.4), RestrictedMapView.MIN_ZOOM));
		idle();
	}

	/** Waits until the markers on the map (clusters hold several ids) are exactly these ids. */
	private void awaitMarkerIds(Long... ids) throws InterruptedException {
		Set<Long> expected = new HashSet<>(Arrays.asList(ids));
		Set<Long> shown = new TreeSet<>();
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			idle();
			shown.clear();
			for (Marker marker : map().getMarkers()) {
				for (String id : marker.getTitle().split(";")) {
					// Every title part must parse as a long, or Long.valueOf throws
					// NumberFormatException.
					shown.add(Long.valueOf(id));
				}
			}
			if (shown.equals(expected)) {
				return;
			}
		}
		throw new AssertionError("markers " + shown + ", expected " + expected);
	}

	/**
	 * Depth-first search that returns the first RestrictedMapView found under view, or null when
	 * there is none. The loop re-checks instanceof ViewGroup each round, so leaf views return null
	 * at once.
	 */
	private static RestrictedMapView findMap(View view) {
		if (view instanceof RestrictedMapView) {
			return (RestrictedMapView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			RestrictedMapView map = findMap(((ViewGroup) view).getChildAt(i));
			if (map != null) {
				return map;
			}
		}
		return null;
	}

	private static String read(WebResourceResponse response) throws IOException {
		// Reads the whole body as UTF-8; the response must not be null.
		return new String(response.getData().readAllBytes(), "UTF-8");
	}

	/** Time for the drawer to slide: nothing draws here, so its scroll is stepped as each frame's drawing would. */
	private void settle() {
		// Twenty 50 ms steps give one second of looper time, with computeScroll after each step.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			drawerLayout().computeScroll();
		}
		idle();
	}

	private static void idle() {
		// Runs every task already due without moving the looper clock forward.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void actionBarControllerTitlesTheBarAndSwitchesTabs() {
		ActionBarController bar = ActionBarController.getInstance(m_main);
		// The title comes from the string resource, which is "Campground name" here.
		bar.show(0, R.string.search_hint, true);
		assertEquals("Campground name", m_main.getActionBar().getTitle());
		final android.support.v4.app.Fragment tab = new android.support.v4.app.Fragment();
		// NaviSpec is an inner class, so it is created through the controller instance.
		ActionBarController.NaviSpec spec = bar.new NaviSpec("tab").setListener(new ActionBarController.ItemListener() {
			public boolean onTabSelected(ActionBarController.NaviSpec s) { return true; }
			// The transaction-taking variant is where a tab adds its fragment; the tab fragment is
			// added here so the test can check that it was.
			public void onTabSelected(ActionBarController.NaviSpec s, FragmentTransaction ft) { ft.add(tab, "tab"); }
			public boolean onTabUnselected(ActionBarController.NaviSpec s) { return true; }
			public void onTabUnselected(ActionBarController.NaviSpec s, FragmentTransaction ft) { }
			public boolean onTabReselected(ActionBarController.NaviSpec s) { return true; }
			public void onTabReselected(ActionBarController.NaviSpec s, FragmentTransaction ft) { }
		});
		assertTrue(bar.changeFragment(spec, false));
		// The commit runs asynchronously, so pending transactions are executed before isAdded is
		// checked.
		m_main.getSupportFragmentManager().executePendingTransactions();
		assertTrue(tab.isAdded());
		// Changing to the spec that is already current returns false.
		assertFalse(bar.changeFragment(spec, false));
	}

	/** A list tab over the campgrounds, as the app's list screens would load it. */
	public static class CampgroundList extends InTabListFragment {
		/**
		 * Written by onLoadCursor and read by the test's polling loops; volatile makes a write
		 * from another thread visible to them.
		 */
		volatile Cursor m_loaded;
		private final SimpleCursorAdapter m_adapter = new SimpleCursorAdapter(App.getContext(),
				android.R.layout.simple_list_item_1, null, new String[] { "name" }, new int[] { android.R.id.text1 }, 0);
		protected SimpleCursorAdapter getAdapter() { return m_adapter; }
		/**
		 * The assignment records the cursor it returns, so the test can check later that it was
		 * closed.
		 */
		protected Cursor onLoadCursor() { return m_loaded = App.getMediaResolver().rawQuery("SELECT _id, name FROM t_objects", null); }
		public int getLogoId() { return 0; }
		public int getTitleId() { return 0; }
		public boolean onOptionsItemSelected(int id) { return false; }
		public boolean showOnFakeBar() { return false; }
		public boolean getShowList() { return false; }
	}

	@Test
	public void listTabPausedWhileLoadingClosesTheLoadedCursor() throws InterruptedException {
		// A plain SherlockFragmentActivity hosts the list, so nothing of MainActivity takes part.
		ActivityController<SherlockFragmentActivity> host = Robolectric.buildActivity(SherlockFragmentActivity.class).setup();
		CampgroundList list = new CampgroundList();
		host.get().getSupportFragmentManager().beginTransaction().add(list, "list").commit();
		host.get().getSupportFragmentManager().executePendingTransactions();
		// Waits up to 10 s for the load to hand back a cursor.
		for (long end = System.currentTimeMillis() + 10000; list.m_loaded == null && System.currentTimeMillis() < end; Thread.sleep(20)) { }
		// The pause comes after the load, and the next loop idles the looper for up to 5 s until
		// the cursor reports closed.
		host.pause();
		for (long end = System.currentTimeMillis() + 5000; !list.m_loaded.isClosed() && System.currentTimeMillis() < end; Thread.sleep(20)) {
			idle();
		}
		assertTrue(list.m_loaded.isClosed());
	}
}
