/*
 * Runs the campground details screens under Robolectric against the test data. Before each test,
 * MainActivity is set up as the map screen. Each test then opens ExperienceActivity for a
 * campground id and checks tab titles, page texts, started intents or the map camera. The page
 * helper turns the indicator to a position, lets the main looper run, and picks the pager child
 * whose view type matches that tab's title. The texts helper gathers visible strings and reads
 * list rows from their adapters. Posted main-thread work runs when the tests idle the looper, so
 * steps that change the screen are followed by idle().
 */
package nz.co.brivonix.freecampingnz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import nz.co.brivonix.freecampingnz.support.PreviewPager;
import nz.co.brivonix.freecampingnz.view.CampgroundDetailsBaseView;
import nz.co.brivonix.freecampingnz.view.ImagesView;
import nz.co.brivonix.freecampingnz.view.ProgressWebView;
import nz.co.brivonix.freecampingnz.view.RestrictedMapView;

/** Campground details on a phone: ExperienceActivity over the map, its tabs and their actions. */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {

	/** The tab titles in the order of CampgroundDetailsBaseView's view types (1..6). */
	private static final List<String> TYPES = Arrays.asList("Info", "Photos", "Reviews", "Contacts", "Pricing", "Deals");

	/**
	 * The map screen built before each test; the tests read the camera, the info window and some
	 * started intents through it.
	 */
	private MainActivity m_main;

	@Before
	public void openMap() {
		// Reports a telephony feature to the package manager before any activity is built, so
		// every screen sees a device that can place calls.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		// App.init() has to succeed first; asserting it makes a failed setup stop the test here
		// rather than in a later screen.
		assertTrue(App.init());
		// setup() takes the activity through create, start and resume, and idle() then runs what
		// those steps posted.
		m_main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
	}

	@Test
	public void campgroundWithAllDataShowsEveryTabWithItsContent() {
		Activity details = openDetails(101);
		assertEquals("Harbourside Holiday Park", details.getActionBar().getTitle());
		// Tab order differs from TYPES (Pricing comes second), so the page positions below follow
		// this list, not the view type numbers.
		assertEquals(Arrays.asList("Info", "Pricing", "Photos", "Reviews", "Contacts", "Deals"), tabTitles(details));

		// containsAll ignores order and extra strings, and the failure message prints everything
		// that was found.
		List<String> info = texts(page(details, 0));
		assertTrue(info.toString(), info.containsAll(Arrays.asList("87%", "3 reviews", "Description",
				"Beachfront holiday park on the North Shore, a short walk from cafes and the ferry.",
				"Suitable for", "Tents, campervans and caravans", "Overnight cost", "$15 - 40$")));
		List<String> pricing = texts(page(details, 1));
		assertTrue(pricing.toString(), pricing.containsAll(Arrays.asList("Powered site", "Power, water, up to 2 people",
				"From $45/$.", "Beachfront cabin", "From $140/$.", "Check availability")));
		// getContentUrls gives the photo URLs in pager order, one per image.
		ImagesView photos = (ImagesView) page(details, 2).findViewById(R.id.photosView);
		assertEquals(Arrays.asList("https://data.campsites.example/images/101-1.png",
				"https://data.campsites.example/images/101-2.png", "https://data.campsites.example/images/101-3.png"),
				photos.getContentUrls());
		List<String> reviews = texts(page(details, 3));
		assertTrue(reviews.toString(), reviews.containsAll(Arrays.asList("kiwitraveller", "vanlife_jo", "campermum",
				"Great spot right by the beach, clean kitchen.", "100%", "Write a review")));
		List<String> contacts = texts(page(details, 4));
		assertTrue(contacts.toString(), contacts.containsAll(Arrays.asList("General", "+64 9 555 0101", "+64 21 555 0101",
				"stay@harbourside.example", "https://www.campsites.example/harbourside", "Location",
				"22 The Promenade, Takapuna, Auckland", "-36.79", "174.774")));
		// With contacts shown, the hidden-contacts hint must be absent.
		assertFalse(contacts.contains("Contact details are not shown for this campground."));
		WebView deals = (WebView) page(details, 5).findViewById(R.id.dealWebView);
		// getLastLoadedUrl comes from Robolectric's WebView shadow, which records loadUrl without
		// fetching anything.
		assertEquals("https://www.campguide.example/experiences/101/deals", shadowOf(deals).getLastLoadedUrl());
	}

	@Test
	public void hiddenContactAndPricingDetailsShowTheHints() {
		Activity details = openDetails(102);
		List<String> titles = tabTitles(details);
		// Positions are looked up by title because this campground's tab set need not match the
		// other campground's.
		List<String> pricing = texts(page(details, titles.indexOf("Pricing")));
		assertTrue(pricing.toString(), pricing.contains("Prices are not shown for this campground."));
		assertFalse(pricing.toString(), pricing.contains("Check availability"));
		List<String> contacts = texts(page(details, titles.indexOf("Contacts")));
		assertTrue(contacts.toString(), contacts.contains("Contact details are not shown for this campground."));
		assertFalse(contacts.toString(), contacts.contains("info@lakeshore.example"));
		// Hiding contact details leaves the address among the contact texts.
		assertTrue(contacts.toString(), contacts.contains("5 Lakeside Drive, Tekapo, Canterbury"));
	}

	@Test
	public void contactRowsStartDialMailAndWebIntents() {
		Activity details = openDetails(101);
		ListView list = (ListView) page(details, 4).findViewById(R.id.contactsListView);
		List<Intent> started = new ArrayList<Intent>();
		// Footer rows are left out of the count and disabled rows are not clicked; each click is
		// expected to start one activity, taken off the queue straight away.
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			if (list.getAdapter().isEnabled(i)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				started.add(shadowOf(m_main).getNextStartedActivity());
			}
		}
		// Four enabled rows, in list order: two phone numbers, the mail address and the web site.
		assertEquals(4, started.size());
		assertEquals(Intent.ACTION_DIAL, started.get(0).getAction());
		assertEquals("tel:+64 9 555 0101", started.get(0).getData().toString());
		assertEquals("tel:+64 21 555 0101", started.get(1).getData().toString());
		// The mail row's intent carries the ACTION_SEND intent in its EXTRA_INTENT extra, so that
		// inner intent is what gets checked.
		Intent mail = started.get(2).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("stay@harbourside.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(Intent.ACTION_VIEW, started.get(3).getAction());
		assertEquals("https://www.campsites.example/harbourside", started.get(3).getData().toString());
		page(details, 4).findViewById(R.id.buttonCheckAvailability).performClick();
		assertEquals("https://www.campsites.example/book/101", shadowOf(m_main).getNextStartedActivity().getData().toString());
	}

	@Test
	public void showOnMapClosesDetailsAndCentresTheMap() {
		Activity details = openDetails(101);
		page(details, 0).findViewById(R.id.buttonShowOnMap).performClick();
		// isFinishing turns true once finish() is called, before the activity is destroyed.
		assertTrue(details.isFinishing());
		// Twenty idle steps of 50 ms give the main looper one second of clock time for the return
		// to the map, the camera move and the info window.
		for (int i = 0; i < 20; i++) {
			idle();
		}
		// centred a little above the campground, whose info window opens below the centre
		LatLng target = findMap(m_main.getWindow().getDecorView()).getMap().getCameraPosition().target;
		// The 0.05 degree tolerance leaves room for that offset above the campground.
		assertEquals(-36.79, target.latitude, 0.05);
		assertEquals(174.774, target.longitude, 0.05);
		assertTrue(texts(m_main.findViewById(R.id.mapMarkerInfoWindow)).contains("Harbourside Holiday Park"));
	}

	@Test
	public void productOpensItsPackages() {
		Activity details = openDetails(101);
		ListView products = (ListView) page(details, 1).findViewById(R.id.pricingListView);
		// Clicking the first product row is expected to start PackagesActivity.
		products.performItemClick(products.getAdapter().getView(0, null, products), 0, 0);
		Intent intent = shadowOf(details).getNextStartedActivity();
		assertEquals(PackagesActivity.class.getName(), intent.getComponent().getClassName());

		// The captured intent is handed to a fresh PackagesActivity, so the activity opens with
		// exactly the extras the details screen gave it.
		Activity packages = Robolectric.buildActivity(PackagesActivity.class, intent).setup().get();
		idle();
		assertEquals("Powered site", packages.getActionBar().getTitle());
		List<String> rows = texts(packages.findViewById(R.id.packageListView));
		// Exact list with order: the availability row, the summary, each package with its
		// description and price, then the details.
		assertEquals(rows.toString(), Arrays.asList("Check availability", "Summary", "Power, water, up to 2 people",
				"Standard night", "Per night, two adults", "$45/$*", "Extra person", "Per night, extra adult", "$18/$*",
				"Details", "Flat grass site with power, close to the beach."), rows);
	}

	@Test
	public void writeReviewOpensTheReviewPage() {
		Activity details = openDetails(101);
		page(details, 3).findViewById(R.id.buttonWriteReview).performClick();
		Intent intent = shadowOf(details).getNextStartedActivity();
		assertEquals(NewReviewActivity.class.getName(), intent.getComponent().getClassName());
		Activity review = Robolectric.buildActivity(NewReviewActivity.class, intent).setup().get();
		assertEquals("Write a review", review.getActionBar().getTitle());
		// The review screen's content holds a ProgressWebView as its first child; the URL is
		// checked on the WebView inside it.
		WebView page = ((ProgressWebView) ((ViewGroup) review.findViewById(android.R.id.content)).getChildAt(0)).getWebView();
		assertEquals("https://www.campsite-reviews.example/experiences/101/rankings/new", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void photoPreviewOpensThePhotosAtThatPhoto() {
		Activity details = openDetails(101);
		PreviewPager preview = ((ImagesView) page(details, 0).findViewById(R.id.previewPhotosView)).getPagerView();
		// Moves the preview to the third photo without animation, so the tap should carry index 2
		// over.
		preview.setCurrentItem(2, false);
		// Real touch events, not performClick, so the preview's own touch handling has to
		// recognise the tap.
		tap(preview);
		idle();
		PreviewPager tabs = (PreviewPager) details.findViewById(R.id.detailsPager);
		// The tap turned the details pager to the Photos tab, and that tab's pager shows the same
		// index.
		assertEquals("Photos", tabTitles(details).get(tabs.getCurrentItem()));
		assertEquals(2, ((ImagesView) page(details, 2).findViewById(R.id.photosView)).getPagerView().getCurrentItem());

		// tablets open the full-screen photos at the same index
		Intent full = new Intent(details, PhotosFullViewActivity.class);
		// The intent is built by hand from the Photos page's URLs, so the full-screen view is
		// checked on its own.
		full.putStringArrayListExtra(PhotosFullViewActivity.PHOTOS_REMOTE_URLS_KEY,
				((ImagesView) page(details, 2).findViewById(R.id.photosView)).getContentUrls());
		full.putExtra(PhotosFullViewActivity.PHOTOS_CURRENT_INDEX_KEY, 2);
		Activity photos = Robolectric.buildActivity(PhotosFullViewActivity.class, full).setup().get();
		assertEquals(2, ((ImagesView) photos.findViewById(R.id.photosView)).getPagerView().getCurrentItem());
	}

	private Activity openDetails(long campgroundId) {
		// The id is passed as a long extra, with showDeals set to false.
		Intent intent = new Intent(m_main, ExperienceActivity.class).putExtra("campgroundId", campgroundId).putExtra("showDeals", false);
		Activity details = Robolectric.buildActivity(ExperienceActivity.class, intent).setup().get();
		idle();
		return details;
	}

	private static List<String> tabTitles(Activity details) {
		PreviewPager pager = (PreviewPager) details.findViewById(R.id.detailsPager);
		List<String> titles = new ArrayList<String>();
		// Titles come from the pager's adapter, in page order.
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			titles.add(pager.getAdapter().getPageTitle(i).toString());
		}
		return titles;
	}

	/** Turns to the tab at the position, as a swipe would, and returns its page. */
	private static CampgroundDetailsBaseView page(Activity details, int position) {
		PreviewPager pager = (PreviewPager) details.findViewById(R.id.detailsPager);
		((TitlePageIndicator) details.findViewById(R.id.detailsPagerIndicator)).setCurrentItem(position);
		idle();
		// TYPES is 0-based and view types start at 1; for example, 'Pricing' at index 4 gives type
		// 5. An unknown title gives type 0, which matches no page.
		int type = TYPES.indexOf(tabTitles(details).get(position)) + 1;
		// The page is matched by view type among the pager's current children; a child's index is
		// not taken to be its position.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (((CampgroundDetailsBaseView) pager.getChildAt(i)).getViewType() == type) {
				return (CampgroundDetailsBaseView) pager.getChildAt(i);
			}
		}
		// Reached when no current child has the type.
		throw new AssertionError("no page at " + position);
	}

	/** The visible texts under the view; a list's rows are taken from its adapter. */
	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		// An invisible or gone view ends the walk, so nothing under it is collected.
		if (view.getVisibility() != View.VISIBLE) {
			return texts;
		}
		// ListView is checked before ViewGroup, which it also is; rows are built from the adapter
		// with no recycled view, so rows off screen count too.
		if (view instanceof ListView) {
			ListAdapter adapter = ((AdapterView<ListAdapter>) view).getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				texts.addAll(texts(adapter.getView(i, null, (ViewGroup) view)));
			}
		} else if (view instanceof TextView) {
			// Buttons are TextViews, so button labels such as 'Write a review' are collected;
			// empty texts are skipped.
			if (((TextView) view).getText().length() > 0) {
				texts.add(((TextView) view).getText().toString());
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	private static RestrictedMapView findMap(View view) {
		if (view instanceof RestrictedMapView) {
			return (RestrictedMapView) view;
		}
		// Depth first: the first RestrictedMapView found wins, and null comes back when the tree
		// has none; a view that is not a group ends the loop at once.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			RestrictedMapView map = findMap(((ViewGroup) view).getChildAt(i));
			if (map != null) {
				return map;
			}
		}
		return null;
	}

	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		// Both events share a down time and arrive 50 ms apart at point (10, 10), short enough to
		// read as a tap rather than a long press.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	private static void idle() {
		// Advances the main looper's clock by 50 ms and runs each task due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	@Test
	public void cameraPhotoIsAttachedToTheEmail() throws Exception {
		// External storage is reported as mounted, so the screen can use its external cache dir,
		// where the photo is expected.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity details = openDetails(101);
		// The action bar's custom view holds the camera button as its first child.
		View photoButton = ((ViewGroup) details.getActionBar().getCustomView()).getChildAt(0);
		assertTrue(photoButton.isShown());
		photoButton.performClick();
		Intent capture = shadowOf(details).getNextStartedActivity();
		assertEquals("android.media.action.IMAGE_CAPTURE", capture.getAction());
		// Returns a small 8x8 bitmap under the 'data' extra, as a camera's thumbnail result.
		shadowOf(details).receiveResult(capture, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		Intent chooser;
		// The loop both idles the looper and sleeps in real time until an activity is started, so
		// work on other threads can finish; it fails after ten seconds.
		for (long end = System.currentTimeMillis() + 10000; (chooser = shadowOf(details).getNextStartedActivity()) == null; Thread.sleep(50)) {
			assertTrue("no e-mail started", System.currentTimeMillis() < end);
			idle();
		}
		// mail apps take an attachment (EXTRA_STREAM) with ACTION_SEND; ACTION_SENDTO carries none
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("photos@campsites.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT), mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("Harbourside Holiday Park"));
		// The attachment must exist, be a .jpg and sit directly in the external cache dir;
		// canonical paths keep links from spoiling the comparison.
		File photo = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(photo.exists());
		assertTrue(photo.getName().endsWith(".jpg"));
		assertEquals(details.getExternalCacheDir().getCanonicalFile(), photo.getParentFile().getCanonicalFile());
	}

	@Test
	public void linksNoAppCanOpenLeaveTheDetailsOpen() {
		Activity details = openDetails(101);
		// With activity checking on, starting an intent that nothing resolves throws, as on a
		// device without a matching app.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no browser installed
		page(details, 4).findViewById(R.id.buttonCheckAvailability).performClick();
		page(details, 1).findViewById(R.id.buttonCheckAvailability).performClick();
		WebView deals = (WebView) page(details, 5).findViewById(R.id.dealWebView);
		// A true result means the client took the link itself instead of the WebView loading it;
		// the screen must survive all three attempts.
		assertTrue(shadowOf(deals).getWebViewClient().shouldOverrideUrlLoading(deals, "https://www.campsites.example/deals"));
		assertFalse(details.isFinishing());
	}

	@Test
	public void pricingLoadedForAnotherCampgroundShowsOnlyItsProducts() {
		Activity details = openDetails(103);
		CampgroundDetailsBaseView pricing = page(details, 1);
		ListView list = (ListView) pricing.findViewById(R.id.pricingListView);
		// Row 0 of the first campground is built and kept to be passed back as a recycled view.
		View row = list.getAdapter().getView(0, null, list); // a product without a photo
		// Reusing the page for another campground must replace the old products with that
		// campground's two.
		pricing.setCampground(101, "Harbourside Holiday Park");
		assertEquals(2, list.getAdapter().getCount());
		// Rebinding the old row must make the thumbnail visible again for a product that has a
		// photo.
		row = list.getAdapter().getView(0, row, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.compgroundDetailsPricingCell_ImageView_thumb).getVisibility());
	}

	@Test
	public void campgroundMissingFromTheDatabaseOpensWithEmptyContacts() {
		Activity details = openDetails(999);
		// An unknown id still opens the screen, with only the Info and Contacts tabs.
		assertEquals(Arrays.asList("Info", "Contacts"), tabTitles(details));
		assertFalse(texts(page(details, 1)).contains("General"));
	}

	@Test
	public void photoAutoScrollWaitsForADragAndStopsWithItsScreen() {
		Intent intent = new Intent(m_main, ExperienceActivity.class).putExtra("campgroundId", 101L);
		// The controller is kept so the screen can be paused, stopped and destroyed later.
		ActivityController<ExperienceActivity> screen = Robolectric.buildActivity(ExperienceActivity.class, intent).setup();
		idle();
		ImagesView preview = (ImagesView) page(screen.get(), 0).findViewById(R.id.previewPhotosView);
		preview.setAutoscrollMode(true);
		// A fake drag holds the pager as a finger would, and five seconds of looper time must not
		// move it off the first photo.
		preview.getPagerView().beginFakeDrag();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(0, preview.getPagerView().getCurrentItem());
		preview.getPagerView().endFakeDrag();
		// After the screen is destroyed, five more seconds must leave the preview on the first
		// photo, so auto-scroll stopped with its screen.
		screen.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(0, preview.getPagerView().getCurrentItem());
	}
}
