/*
 * A dialog that shows one campground from the local database as swipeable pages under a title
 * strip, with hooks to favorites, camera, reviews, map, directions and packages. onActivityCreated
 * takes the campground ID and deal options from the arguments. setupUi then builds the action bar
 * buttons and runs one query for the name, the favorite flag and the per-table counts. setTabs
 * turns those counts into an ordered list of tab title resources, and the adapter built in
 * updateContent inflates one page per entry. That list is the shared state: the adapter, both
 * pager listeners and the page-jump methods all map a pager position to a page type through it.
 * Pages report user actions back through the listener interface, and phones open activities where
 * tablets show dialogs or call the main activity directly.
 */
package nz.co.brivonix.freecampingnz;

import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.LatLng;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.Date;

import nz.co.brivonix.freecampingnz.support.PreviewPager;
import nz.co.brivonix.freecampingnz.util.AnalyticsUtilities;
import nz.co.brivonix.freecampingnz.util.SaveBitmap;
import nz.co.brivonix.freecampingnz.view.CampgroundDetailsBaseView;
import nz.co.brivonix.freecampingnz.view.CampgroundDetailsNewReviewView;
import nz.co.brivonix.freecampingnz.view.CampgroundDetailsPackageView;
import nz.co.brivonix.freecampingnz.view.CampgroundDetailsPhotosView;
import nz.co.brivonix.freecampingnz.work.PrefsManager;

/**
 * Dialog with detailed information about a campground.
 * 
 * The campground ID selects the data that is read from the database.
 * {@link #updateContent()} fills a {@link PreviewPager} together with a
 * {@link TitlePageIndicator} for switching between the different {@link CampgroundDetailsBaseView views}.
 * <p>
 * In onActivityCreated the methods
 * {@link #setupUi(View, Bundle)}, {@link #setTabs()} and {@link #updateContent()}
 * are called to show the data.
 * </p>
 * 
 * @see CampgroundDetailsBaseView
 * @see ViewPager
 * @see TitlePageIndicator
 */
public class CampgroundDetailsFragment extends DialogFragment
        implements CampgroundDetailsBaseView.CampgroundDetailsViewListener {

    private final static String LOG_TAG = CampgroundDetailsFragment.class.getSimpleName();
    
    /**
     * Argument key for the campground ID. When an arguments bundle exists but lacks this key,
     * getLong yields 0.
     */
    public static final String CAMPGROUND_ID_ATTRIBUTE_KEY = "campground_id";
    public static final String CAMPGROUND_PARENT_LOGO_ID_ATTRIBUTE_KEY = "logo_id";
    /**
     * Argument key for a boolean. When it is true, onActivityCreated jumps to the Deals page after
     * the pages are built.
     */
    public static final String CAMPGROUND_SHOULD_SHOW_DEALS = "show_deals";

    /**
     * Request code that startCamera passes to startActivityForResult and that onActivityResult
     * matches before saving the photo.
     */
    private final static int TAKE_PICTURE = 100;
    private static final String PREFS_KEY_SEND_REVIEW_APPROVED = "send_review_approved";
    private static final String IS_FIRST_CALL = "is_first_call";
    

    private final int GOOGLE_PLAY_SERVICES_REQUEST = 300;

    /**
     * Primary key of the row in t_objects. It is concatenated into every query here, into the
     * review page address and into the map calls.
     */
    private long m_campgroundId;
    private boolean m_showDeals;
    /**
     * Passed unchanged to every page the adapter creates.
     */
    private String m_dealsQueryParams;
    /**
     * Root view from onCreateView. setupUi looks up the pager and the indicator in it, so it must
     * be set before onActivityCreated runs.
     */
    private View m_view = null;
    private PreviewPager m_detailViewsPager;
    private TitlePageIndicator m_detailViewsPagerIndicator;
    /**
     * Horizontal layout holding the photo and review buttons. It becomes the action bar's custom
     * view on phones.
     */
    private View m_titleView = null;
    /**
     * Favorite state: loaded from the favorites count in setupUi and rewritten from the checkbox
     * on each click.
     */
    private boolean m_inFavorites;
    private CheckBox m_checkBox = null;
    private String m_name;
    /**
     * Row counts from setupUi's query. A count of 0 leaves the matching optional tab out in
     * setTabs.
     */
    private int m_countReviews;
    private int m_countProducts;
    private int m_countDeals;
    private int m_countImages;
    private View m_sendPhotoButton = null;
    private View m_sendReviewButton = null;
    /**
     * Ordered string resource IDs, one per pager position. Entry i is both the title shown at
     * position i and the key that decides which page layout is inflated there.
     */
    private ArrayList<Integer> m_tabsTitles = new ArrayList<Integer>();
    /**
     * Gate for the tablet fullscreen photo viewer. onPhotoPreviewClick clears it after one launch
     * and onResume sets it again.
     */
    private boolean m_canShowFullscreenPhotos;
    private int m_parentLogoId = 0;

    /**
     * Setters for use without arguments. When an arguments bundle exists, onActivityCreated
     * overwrites all three values even if keys are missing, giving 0, false and null.
     */
    public void setM_campgroundId(long m_campgroundId) {
        this.m_campgroundId = m_campgroundId;
    }

    public void setM_showDeals(boolean m_showDeals) {
        this.m_showDeals = m_showDeals;
    }

    public void setM_dealsQueryParams(String m_dealsQueryParams) {
        this.m_dealsQueryParams = m_dealsQueryParams;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        Log.d(LOG_TAG, "onActivityCreated()");

        super.onActivityCreated(savedInstanceState);
        Log.d(LOG_TAG, "Extras: " + m_campgroundId);
        Log.d(LOG_TAG, "Extras: " + m_showDeals);
        Log.d(LOG_TAG, "Extras: " + m_dealsQueryParams);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Arguments take precedence over the setter values. The deals parameters use a literal
            // key rather than a constant.
            m_campgroundId = getArguments().getLong(
                    CAMPGROUND_ID_ATTRIBUTE_KEY);
            m_showDeals = getArguments().getBoolean(CAMPGROUND_SHOULD_SHOW_DEALS);
            m_dealsQueryParams = getArguments().getString("deals_query_params"); 
        }

        // setupUi must run first: it finds the pager and fills m_tabsTitles, and the adapter
        // installed by updateContent reads both.
        setupUi(m_view, savedInstanceState);
        updateContent();

        // On phones the campground name becomes the activity title, with the photo and review
        // buttons beside it. m_name is only set here if the database query returned exactly one
        // row, so otherwise the title is null.
        if (!App.isTabletDevice()) {
            getActivity().getActionBar().setTitle(m_name);
            getActivity().getActionBar().setCustomView(m_titleView);
            getActivity().getActionBar().setDisplayShowCustomEnabled(true);
        }
        
        // show the deals tab when requested
        if(m_showDeals) onShowDeals();
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreateView()");
        // Inflated without a parent, so the dialog or host container attaches it.
        m_view = inflater.inflate(R.layout.fragment_campground_details, null,
                false);
        return m_view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Only pages the pager has instantiated are its children, so this releases just the
        // current page and its neighbours.
        for (int i = 0; i < m_detailViewsPager.getChildCount(); i++) {
            CampgroundDetailsBaseView detailView = (CampgroundDetailsBaseView) m_detailViewsPager
                    .getChildAt(i);
            detailView.destroyView();
        }
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// Runs again on returning from the fullscreen photo activity, which re-enables the next
    	// tablet preview click.
    	m_canShowFullscreenPhotos = true;
    }

    /**
     * Creates the action bar buttons, sets up the pager and reads the campground data.
     * 
     * @param view
     *            the fragment's root view
     */
    private void setupUi(View view, Bundle savedInstanceState) {
        // Its checked state comes from the favorites count read below, and clicks persist changes
        // through PrefsManager.
        m_checkBox = new CheckBox(App.getContext());
        m_checkBox.setButtonDrawable(R.drawable.favorites_checkbox_button);
        m_sendPhotoButton = customActionBarButton(R.drawable.icon_photo);
        m_sendReviewButton = customActionBarButton(R.drawable.ic_send_review);

        // Buttons sit side by side, each filling the bar's height with its icon centred.
        LinearLayout titleLayout = new LinearLayout(getActivity());
        titleLayout.setOrientation(LinearLayout.HORIZONTAL);
        titleLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        titleLayout.addView(m_sendPhotoButton, params);
        titleLayout.addView(m_sendReviewButton, params);
        m_titleView = titleLayout;

        m_detailViewsPager = (PreviewPager) m_view
                .findViewById(R.id.detailsPager);
        // PreviewPager asks this listener whether a swipe may change pages.
        m_detailViewsPager.setListener(new PreviewPager.PreviewPagerListener() {
            
            @Override
            public boolean canScrollPage() {
                // Swiping is allowed only if the attached page matching the current tab exists and
                // reports it is not active. For example, if the Pricing page is current and its
                // isViewActive returns true, the result is false. A missing page also gives false.
                boolean canScroll = false;
                int current = m_detailViewsPager.getCurrentItem();
                int currentViewType = 0;
                // Translates the current tab title into the page type constant. An unmatched title
                // keeps type 0.
                switch (m_tabsTitles.get(current)) {
                case R.string.campground_details_tab_contacts_title:
                    currentViewType = CampgroundDetailsBaseView.CAMPGROUND_DETAILS_ViEW_TYPE_CONTACTS;
                    break;
                case R.string.campground_details_tab_deals_title:
                    currentViewType = CampgroundDetailsBaseView.CAMPGROUND_DETAILS_ViEW_TYPE_DEALS;
                    break;
                case R.string.campground_details_tab_info_title:
                    currentViewType = CampgroundDetailsBaseView.CAMPGROUND_DETAILS_ViEW_TYPE_INFO;
                    break;
                case R.string.campground_details_tab_photos_title:
                    currentViewType = CampgroundDetailsBaseView.CAMPGROUND_DETAILS_ViEW_TYPE_PHOTOS;
                    break;
                case R.string.campground_details_tab_pricing_title:
                    currentViewType = CampgroundDetailsBaseView.CAMPGROUND_DETAILS_ViEW_TYPE_PRODUCT;
                    break;
                case R.string.campground_details_tab_reviews_title:
                    currentViewType = CampgroundDetailsBaseView.CAMPGROUND_DETAILS_ViEW_TYPE_REVIEWS;
                    break;
                default:
                    break;
                }
                // Pager children are not in tab order, because instantiateItem inserts each at
                // index 0. The page is therefore found by its type, not by its child index.
                for (int i = 0; i < m_detailViewsPager.getChildCount(); i++) {
                    CampgroundDetailsBaseView detailView = (CampgroundDetailsBaseView) m_detailViewsPager
                            .getChildAt(i);
                    if (detailView.getViewType() == currentViewType) {
                        if (!detailView.isViewActive()) {
                            canScroll = true;
                        }
                        break;
                    }
                }
                return canScroll;
            }

            @Override
            public void onViewItemClick(int position) {
                
            }
        });
        m_detailViewsPagerIndicator = (TitlePageIndicator) m_view
                .findViewById(R.id.detailsPagerIndicator);
        // Page selection arrives through the indicator once updateContent binds it to the pager.
        m_detailViewsPagerIndicator
                .setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    
                    @Override
                    public void onPageScrolled(int position,
                            float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        Log.d(LOG_TAG, "ON PAGE SELECTED");
                        // Uses the pager's current item with the same title-to-type mapping as
                        // canScrollPage.
                        int current = m_detailViewsPager.getCurrentItem();
                        int currentViewType = 0;
                        switch (m_tabsTitles.get(current)) {
                        case R.string.campground_details_tab_contacts_title:
                            currentViewType = CampgroundDetailsBaseView.CAMPGROUND_DETAILS_ViEW_TYPE_CONTACTS;
                            break;
                        case R.string.campground_details_tab_deals_title:
                            currentViewType = CampgroundDetailsBaseView.CAMPGROUND_DETAILS_ViEW_TYPE_DEALS;
                            break;
                        case R.string.campground_details_tab_info_title:
                            currentViewType = CampgroundDetailsBaseView.CAMPGROUND_DETAILS_ViEW_TYPE_INFO;
                            break;
                        case R.string.campground_details_tab_photos_title:
                            currentViewType = CampgroundDetailsBaseView.CAMPGROUND_DETAILS_ViEW_TYPE_PHOTOS;
                            break;
                        case R.string.campground_details_tab_pricing_title:
                            currentViewType = CampgroundDetailsBaseView.CAMPGROUND_DETAILS_ViEW_TYPE_PRODUCT;
                            break;
                        case R.string.campground_details_tab_reviews_title:
                            currentViewType = CampgroundDetailsBaseView.CAMPGROUND_DETAILS_ViEW_TYPE_REVIEWS;
                            break;
                        default:
                            break;
                        }
                        Log.d(LOG_TAG, "CURRENT VIEW TYPE: " + currentViewType);
                        // Every attached page is told its state. The selected type gets
                        // viewFocused and all others get viewLoseFocus. Moving from Info to
                        // Reviews, for example, focuses Reviews and unfocuses Info and any other
                        // neighbour still attached.
                        for (int i = 0; i < m_detailViewsPager.getChildCount(); i++) {
                            CampgroundDetailsBaseView detailView = (CampgroundDetailsBaseView) m_detailViewsPager
                                    .getChildAt(i);
                            if (detailView.getViewType() == currentViewType) {
                                Log.d(LOG_TAG, "CALLING viewFocused()");
                                detailView.viewFocused();
                            } else {
                                Log.d(LOG_TAG, "CALLING viewLoseFocus()");
                                detailView.viewLoseFocus();
                            }
                        }
                    }
                });

        m_checkBox.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Each click writes the new state straight away through PrefsManager, keyed by the
                // campground ID.
                m_inFavorites = m_checkBox.isChecked();
                PrefsManager.getInstance().updateFavoritesStateForExperience(
                        m_inFavorites, m_campgroundId);
                Log.d("CampgroundDetails", "Change in favorites state: "
                        + m_inFavorites);
            }
        });

        m_sendPhotoButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                startCamera();
            }
        });

        m_sendReviewButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onSendReviewAction();
            }
        });

        App.AbsMediaResolver mediaResolver = App.getMediaResolver();
        // One row with six columns: name, then the counts of reviews, favorites entries, images,
        // products and deals for this ID. For a campground with three reviews and no deals, column
        // 1 is 3 and column 5 is 0.
        String query = "SELECT t_objects.name,"
                      +"(SELECT COUNT(*) FROM t_rankings WHERE object_id=" + m_campgroundId + "),"
                      +"(SELECT COUNT(*) FROM t_favorites WHERE id=" + m_campgroundId + "),"
                      +"(SELECT COUNT(*) FROM t_images WHERE object_id=" + m_campgroundId + "),"
                      +"(SELECT COUNT(*) FROM t_product WHERE object_id=" + m_campgroundId + "),"
                      +"(SELECT COUNT(*) FROM t_deals WHERE object_id=" + m_campgroundId + ") "
                      +"FROM t_objects WHERE _id=" + m_campgroundId;
        Cursor cursor = mediaResolver.rawQuery(query,null);
        // Fields change only when exactly one row comes back. Otherwise the counts keep their
        // values (0 at first), so only Info and Contacts tabs appear and the name stays null.
        if(cursor != null && cursor.getCount() == 1) {
        	if(cursor.moveToFirst()) {
        		m_name = cursor.getString(0);
                m_countReviews = cursor.getInt(1);       
                // Any favorites row for this ID counts as being a favorite.
                m_inFavorites = cursor.getInt(2) > 0;
                m_countImages = cursor.getInt(3);
                m_countProducts = cursor.getInt(4);
                m_countDeals = cursor.getInt(5);
                m_checkBox.setChecked(m_inFavorites);
        	}
        }

        // The cursor is closed whether or not a row was read.
        if(cursor != null && !cursor.isClosed()) cursor.close();
        
        // Must follow the query, since the counts decide which tabs exist.
        setTabs();
        
    }

    /**
     * Fills the list of tab titles shown in the TitlePageIndicator.
     */
    private void setTabs() {
        
        // Read before the list is rebuilt. It queries the database each time setTabs runs.
        boolean shouldHideMultiplePhotos = shouldHideMultiplePhotos();
            
        // Empties the list so a repeated call does not append duplicate titles.
        while (m_tabsTitles.size() > 0) {
            m_tabsTitles.remove(0);
        }
        // INFO TAB
        m_tabsTitles.add(R.string.campground_details_tab_info_title);
        // PRICING TAB
        if (m_countProducts > 0) {
            // Order is fixed: Info, Pricing, Photos, Reviews, Contacts, Deals, with Info and
            // Contacts always present, so there are at least two pages. With 0 products, 4 images
            // on a phone, 2 reviews and 1 deal, the list is Info, Photos, Reviews, Contacts, Deals
            // at positions 0 to 4.
            m_tabsTitles.add(R.string.campground_details_tab_pricing_title);
        } 
        // PHOTOS TAB
        if (m_countImages > 0 && !App.isTabletDevice() 
                && !shouldHideMultiplePhotos) {
            // Tablets never get a Photos page. Their preview clicks open the fullscreen activity
            // in onPhotoPreviewClick instead.
            m_tabsTitles.add(R.string.campground_details_tab_photos_title);
        }
        // REVIEWS TAB
        if (m_countReviews > 0) {
            m_tabsTitles.add(R.string.campground_details_tab_reviews_title);
        }

        // CONTACTS TAB
        m_tabsTitles.add(R.string.campground_details_tab_contacts_title);
        // DEALS TAB
        if (m_countDeals > 0) {
            m_tabsTitles.add(R.string.campground_details_tab_deals_title);
        }
    }
    
    /**
     * Returns true only when the campground's hide_multiple_photos value equals exactly 1. Any
     * other value, no matching row or a null cursor gives false.
     */
    private boolean shouldHideMultiplePhotos() {
        
        boolean shouldHideMultiplePhotos = false;
        
        App.AbsMediaResolver mediaResolver = App.getMediaResolver();
        String campgroundQuery = "SELECT t_objects.hide_multiple_photos FROM t_objects WHERE _id="
                + m_campgroundId;
        Cursor campgroundCursor = mediaResolver.rawQuery(campgroundQuery, null);
        if(campgroundCursor != null && campgroundCursor.getCount() == 1) {
            if(campgroundCursor.moveToFirst()) {
                double hideMultiplePhotos = campgroundCursor.getDouble(0);
                if(hideMultiplePhotos == 1) {
                    shouldHideMultiplePhotos = true;
                    Log.d(LOG_TAG, "Hiding photos tab! hideMultiplePhotos = "
                            + hideMultiplePhotos);
                }
            }
        }

        if(campgroundCursor != null && !campgroundCursor.isClosed()) campgroundCursor.close();
        
        return shouldHideMultiplePhotos;
    }

    /**
     * Override {@link CampgroundDetailsBaseView.CampgroundDetailsViewListener} event
     */
    @Override
    public void onSendReviewAction() {
        // Review requests from pages and from the action bar button share one path.
        openReviewWebView();
    }

    /**
     * Starts the camera for taking a photo.
     */
    public void startCamera() {

        // The camera starts only when external storage is mounted writable, because the result is
        // later written to the external cache directory. Otherwise, or if no camera activity
        // exists, nothing happens.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {

            try {
                Intent takePictureIntent = new Intent(
                        "android.media.action.IMAGE_CAPTURE");
                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult under TAKE_PICTURE.
                startActivityForResult(takePictureIntent, TAKE_PICTURE);
            } catch (ActivityNotFoundException e) {
            }

        }
    }

    /**
     * Puts the new-review page address, built around the campground ID, under the "url" key.
     * Tablets show it in a dialog fragment and phones in NewReviewActivity, and both read the same
     * bundle.
     */
    public void openReviewWebView() {

        Log.d(LOG_TAG, "OPENING REVIEW WEBVIEW");

        Bundle args = new Bundle();

        args.putString("url", "https://www.campsite-reviews.example/experiences/" + m_campgroundId + "/rankings/new");

        if (App.isTabletDevice()) {
            CampgroundDetailsNewReviewView reviewView = new CampgroundDetailsNewReviewView();
            reviewView.setArguments(args);
            reviewView.show(getFragmentManager(), "details");
        } else {
            Intent intent = new Intent(getActivity(), NewReviewActivity.class);
            intent.putExtras(args);
            startActivity(intent);
        }
    }

    /**
     * Receives the photo taken by the camera, saves it and starts an e-mail with it.
     * 
     * @param requestCode the request code
     * @param resultCode the result code
     * @param data the result data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the camera request is handled. A result counts as a photo whenever data is not
        // null, and the bitmap comes from its "data" extra.
        switch (requestCode) {

        case TAKE_PICTURE: {
            if (data != null) {
                // The file name is the current time in milliseconds, so each capture gets a new
                // file in the external cache directory.
                String path = getActivity().getExternalCacheDir()
                        .getAbsolutePath()
                        + "/"
                        + new Date().getTime() + ".jpg";
                SaveBitmap instance = new SaveBitmap();
                // The mail is started from the save callback, so it only begins after SaveBitmap
                // reports the file's Uri.
                instance.setOnSaveListener(new SaveBitmap.OnSaveListener() {

                    @Override
                    public void onComplite(
                            SaveBitmap.OnSaveComplite event) {

                        startMail(event.getUri(),
                                "Sending e-mail with a photo of " + m_name
                                        + ".");
                    }
                });
                Bitmap bitmap = (Bitmap) data.getParcelableExtra("data");
                instance.run(bitmap, path);
            }
        }
            break;

        }

    }

    /**
     * nameLocation is used twice: appended to the fixed subject string and as the chooser title.
     */
    private void startMail(Uri uri, String nameLocation) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The address goes into EXTRA_EMAIL and the photo is attached through EXTRA_STREAM, which
        // mail apps take with ACTION_SEND (ACTION_SENDTO carries no attachment).
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL,
                new String[] { getString(R.string.emai_address) });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                getString(R.string.email_photo_subject) + " " + nameLocation);
        emailIntent.putExtra(Intent.EXTRA_TEXT,
                getString(R.string.email_photo_text));
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(emailIntent,
                nameLocation));
    }

    /**
     * Method fill content for {@link TitlePageIndicator} and {@link PagerAdapter}.
     */
    private void updateContent() {

        // Pages are built lazily from m_tabsTitles. The count is the list size, so calling setTabs
        // without setting a new adapter would leave the pager out of step.
        m_detailViewsPager.setAdapter(new PagerAdapter() {

            @Override
            public boolean isViewFromObject(View v, Object o) {
                // instantiateItem returns the page view itself as the key, so key and view are
                // matched by equality.
                return v.equals(o);
            }

            @Override
            public int getCount() {
                return m_tabsTitles.size();
            }

            @Override
            public Object instantiateItem(View collection, int position) {
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                CampgroundDetailsBaseView contentView = null;
                // setTabs only adds the six titles handled here. Each one maps to its own layout,
                // whose root must be a CampgroundDetailsBaseView for the cast.
                switch (m_tabsTitles.get(position)) {
                case R.string.campground_details_tab_contacts_title: {
                    contentView = (CampgroundDetailsBaseView) inflater.inflate(
                            R.layout.campground_details_contacts_view, null);
                }
                    break;

                case R.string.campground_details_tab_deals_title: {
                    contentView = (CampgroundDetailsBaseView) inflater.inflate(
                            R.layout.campground_details_deals_view, null);
                }
                    break;

                case R.string.campground_details_tab_info_title: {
                    contentView = (CampgroundDetailsBaseView) inflater.inflate(
                            R.layout.campground_details_info_view, null);
                }
                    break;

                case R.string.campground_details_tab_photos_title: {
                    contentView = (CampgroundDetailsBaseView) inflater.inflate(
                            R.layout.campground_details_photos_view, null);
                }
                    break;

                case R.string.campground_details_tab_pricing_title: {
                    contentView = (CampgroundDetailsBaseView) inflater.inflate(
                            R.layout.campground_details_pricing_view, null);
                }
                    break;

                case R.string.campground_details_tab_reviews_title: {
                    contentView = (CampgroundDetailsBaseView) inflater.inflate(
                            R.layout.campground_details_reviews_view, null);
                }
                    break;

                default:
                    break;
                }
                // Each page gets the deals parameters, the ID and the name, plus this fragment as
                // listener, before it is shown. The page at the pager's current position is also
                // marked with setCurrentShowed.
                contentView.setM_dealsQueryParams(m_dealsQueryParams);
                contentView.setCampground(m_campgroundId, m_name);
                contentView.setListener(CampgroundDetailsFragment.this);
                if(position == m_detailViewsPager.getCurrentItem()) {
                    contentView.setCurrentShowed();
                }
                ((PreviewPager) collection).addView(contentView, 0);
                return contentView;
            }

            @Override
            public void destroyItem(View collection, int position, Object view) {
                // Detail pages lose their listener before removal, so callbacks from a removed
                // page no longer reach this fragment.
                if (!(view instanceof CampgroundDetailsBaseView)) {
                    ((PreviewPager) collection).removeView((View) view);
                } else {
                    ((CampgroundDetailsBaseView) view).setListener(null);
                    ((PreviewPager) collection).removeView((View) view);
                }
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Returns an empty title when the fragment has no activity, because getString
                // needs an attached fragment.
                return getActivity() == null ? "" : getString(m_tabsTitles
                        .get(position));
            }
        });

        // Bound after the adapter is set, since the indicator takes its titles from that adapter.
        m_detailViewsPagerIndicator.setViewPager(m_detailViewsPager);
    }

    /**
     * Creates a custom action bar button.
     * 
     * @param iconId
     *            resource ID of the button icon.
     */
    private View customActionBarButton(int iconId) {
        // A frame with the dark item background, 2-pixel padding and a centred icon. It serves as
        // both the photo and the review button.
        FrameLayout button = new FrameLayout(App.getContext());
        button.setBackgroundResource(R.drawable.abs__item_background_holo_dark);
        button.setPadding(2, 2, 2, 2);

        ImageView buttonIcon = new ImageView(App.getContext());
        buttonIcon.setImageResource(iconId);

        button.addView(buttonIcon, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        return button;
    }

    /**
     * Override {@link CampgroundDetailsBaseView.CampgroundDetailsViewListener} event
     */
    @Override
    public void onShowOnMap(final LatLng location) {

        // On phones the pages are released first, the map call is posted so that it runs after
        // the current event finishes, and this screen closes to uncover the map. Tablets call the
        // map directly.
        if (!App.isTabletDevice()) {
            for (int i = 0; i < m_detailViewsPager.getChildCount(); i++) {
                CampgroundDetailsBaseView detailView = (CampgroundDetailsBaseView) m_detailViewsPager
                        .getChildAt(i);
                detailView.destroyView();
            }

            Handler handler = new Handler();
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Runs after finish() has been called on the activity, through the handler
                    // posted on the current thread's looper.
                    MainActivity.getInstance().showOnMapObject(m_campgroundId,
                            location);
                }

            });
            getActivity().finish();
        } else {
            MainActivity.getInstance().showOnMapObject(m_campgroundId, location);
        }
    }

    /**
     * Override {@link CampgroundDetailsBaseView.CampgroundDetailsViewListener} event
     */
    @Override
    public void onShowDeals() {
        Log.d(LOG_TAG, "onShowDeals");
        // The position is looked up on each call because it depends on which optional tabs exist.
        // In the five-tab example above it is 4, and it is 2 when only Info, Contacts and Deals
        // exist.
        m_detailViewsPager.setCurrentItem(m_tabsTitles.indexOf(R.string.campground_details_tab_deals_title));
    }

    /**
     * Override {@link CampgroundDetailsBaseView.CampgroundDetailsViewListener} event
     */
    @Override
    public void onPhotoPreviewClick(int itemPosition, ArrayList<String> urlList) {

        // On phones a preview click jumps to the Photos page at the clicked item. The jump comes
        // first, so the pager creates the Photos page when it is not a neighbour yet.
        if (!App.isTabletDevice()) {
            // Jumps first so the Photos page is instantiated, then finds it among the children by
            // type. The clicked index is passed to the first match only.
            m_detailViewsPager.setCurrentItem(m_tabsTitles.indexOf(R.string.campground_details_tab_photos_title));
            for (int i = 0; i < m_detailViewsPager.getChildCount(); i++) {
                CampgroundDetailsBaseView detailView = (CampgroundDetailsBaseView) m_detailViewsPager
                        .getChildAt(i);
                if (detailView.getViewType() == CampgroundDetailsBaseView.CAMPGROUND_DETAILS_ViEW_TYPE_PHOTOS) {
                    ((CampgroundDetailsPhotosView) detailView)
                            .setCurrentItem(itemPosition);
                    return;
                }
            }
        } else {
            
        	// Launches only once per resume, so repeated taps before the viewer appears do not
        	// start several activities.
        	if(m_canShowFullscreenPhotos) {    	
        		Intent intent = new Intent(MainActivity.getInstance(), PhotosFullViewActivity.class);
        		intent.putStringArrayListExtra(
        				PhotosFullViewActivity.PHOTOS_REMOTE_URLS_KEY, urlList);
        		intent.putExtra(
        				PhotosFullViewActivity.PHOTOS_CURRENT_INDEX_KEY, itemPosition);
        		MainActivity.getInstance().startActivity(intent);
        		
        		// Cleared after launching. onResume sets it again when the user comes back.
        		m_canShowFullscreenPhotos = false;
        	}

        }
    }

    /**
     * Override {@link CampgroundDetailsBaseView.CampgroundDetailsViewListener} event
     */
    @Override
    public void onShowDirections(LatLng location) {
        // Directions are delegated to the main activity on phones and tablets alike.
        MainActivity.getInstance().showDirectionToLocation(location);
    }

    /**
     * Override {@link CampgroundDetailsBaseView.CampgroundDetailsViewListener} event
     */
    @Override
    public void onPacageItemClick(Bundle args) {
        // The page's bundle is passed on unchanged: to a dialog fragment on tablets, or as extras
        // to PackagesActivity on phones.
        if (App.isTabletDevice()) {
            CampgroundDetailsPackageView packageView = new CampgroundDetailsPackageView();
            packageView.setArguments(args);
            packageView.show(getFragmentManager(), "details");
        } else {

            Intent intent = new Intent(getActivity(), PackagesActivity.class);
            intent.putExtras(args);
            startActivity(intent);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Setting analytics for Experience.
        Log.d(LOG_TAG, "onStart");
        // onStart follows onActivityCreated in the fragment lifecycle, so the ID and the queried
        // name are already set when the screen view is tracked.
        AnalyticsUtilities.trackScreenViewForExperience(m_campgroundId, m_name);
    }
}
