/*
 * Popup shown for a map marker. setExperienceId loads one place's name, ranking, review count and
 * favorite flag from the local database, fills the child views, shows deal banners from t_deals
 * and logs an analytics event. The child views are bound in onFinishInflate, which must run before
 * any setExperienceId call. Taps go through onClick: the info button and the deal banners hand the
 * id to the listener, while the favorites checkbox writes through PrefsManager and keeps the
 * checkbox in step with what was stored.
 */
package nz.co.brivonix.freecampingnz.view;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import nz.co.brivonix.freecampingnz.App;
import nz.co.brivonix.freecampingnz.R;
import nz.co.brivonix.freecampingnz.util.AnalyticsUtilities;
import nz.co.brivonix.freecampingnz.util.Utils;
import nz.co.brivonix.freecampingnz.work.PrefsManager;

public class MapMarkerInfoWindow extends FrameLayout implements View.OnClickListener {

    /**
     * Callback to the host; showDeals is false for the info button and true for any of the three
     * deal banners.
     */
    public static interface MapMarkerInfoWindowListener {

        void onShowCampgroundDetails(long campgroundId, boolean showDeals);
    }

    private Button m_favoritesButton;
    private Button m_infoButton;
    private CheckBox m_favoritesCheckBox;

    private ExperienceInfoWindowCell m_experienceInfoView;

    /**
     * Id of the shown place; it stays 0 until setExperienceId is called, and every query and
     * listener call uses it.
     */
    private long m_experienceId;
    private String m_campgroundName;
    private MapMarkerInfoWindowListener m_listener;

    /**
     * Mirrors whether the place is stored as a favorite; it is set by each query and by checkbox
     * taps.
     */
    private boolean m_inFavorites;

    /**
     * A header banner plus one banner per deal type; all three are hidden again on each content
     * update.
     */
    private Button m_dealsBanner, m_dealsBannerAnytime, m_dealsBannerFlaming;

    public MapMarkerInfoWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Focus changes are only logged; nothing is removed or hidden here.
        this.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d("MarkerInfoWindow", "Changed focus: " + hasFocus);

                if (!hasFocus) {
                    Log.d("MarkerInfoWindow", "remove");
                }
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The lookups need the inflated children, so they happen here rather than in the
        // constructor.
        m_experienceInfoView = (ExperienceInfoWindowCell) findViewById(R.id.experienceInfoView);
        m_favoritesButton = (Button) findViewById(R.id.button_favorites);
        m_infoButton = (Button) findViewById(R.id.button_info);
        m_favoritesCheckBox = (CheckBox) findViewById(R.id.favorites_check_box);
        
        m_dealsBanner = (Button) findViewById(R.id.deals_banner);
        m_dealsBannerAnytime = (Button) findViewById(R.id.deals_banner_anytime);
        m_dealsBannerFlaming = (Button) findViewById(R.id.deals_banner_flaming);

        m_favoritesButton.setOnClickListener(this);
        m_infoButton.setOnClickListener(this);
        m_favoritesCheckBox.setOnClickListener(this);

        m_dealsBanner.setOnClickListener(this);
        m_dealsBannerAnytime.setOnClickListener(this);
        m_dealsBannerFlaming.setOnClickListener(this);
    }

    public ExperienceInfoWindowCell getExperienceInfoView() {
        return m_experienceInfoView;
    }

    /**
     * Each call re-runs both queries and sends one analytics event, even when the id is unchanged.
     */
    public void setExperienceId(long experienceId) {
        m_experienceId = experienceId;

        updateContent();
    }

    public void setListener(MapMarkerInfoWindowListener listener) {
        m_listener = listener;
    }

    private void updateContent() {
    	
    	// Banners from the previous place are cleared first, because the deal query only ever
    	// turns banners on.
    	resetDealBanners();  // reset  
    	
        App.AbsMediaResolver resolver = App.getMediaResolver();
        // Columns: 0 id, 1 ranking, 2 name, 3 number of t_rankings rows for the id, 4 number of
        // t_favorites rows; any favorites row counts as being in favorites.
        String sql = "SELECT t_objects._id,t_objects.ranking,t_objects.name,(SELECT COUNT(*) FROM t_rankings WHERE object_id=" + m_experienceId + "),(SELECT COUNT(*) FROM t_favorites WHERE id=" + m_experienceId + ") FROM t_objects WHERE _id=" + m_experienceId;
        Cursor cursor = resolver.rawQuery(sql, null);
        // Only an exact single match fills the views; with no row, the title, ranking and favorite
        // views and fields keep their earlier values.
        if (cursor != null && cursor.getCount() == 1) {
            if (cursor.moveToFirst()) {
                int rankPercentage = cursor.getInt(1);
                m_campgroundName = cursor.getString(2);
                m_inFavorites = cursor.getInt(4) > 0;
                int votersCount = cursor.getInt(3);

                m_experienceInfoView.getTitleView().setText(m_campgroundName);

                ExperienceRankingProgress rankingProgressView = m_experienceInfoView.getRankingProgressView();
                ProgressBar progressBar = rankingProgressView.getProgressBar();
                // The ranking is used directly as a percentage, e.g. 72 sets the bar to 72 and the
                // label to "72%".
                progressBar.setProgress(rankPercentage);

                TextView rightTextView = rankingProgressView.getRightTextView();
                rightTextView.setText(String.valueOf(rankPercentage) + "%");

                TextView leftTextView = rankingProgressView.getLeftTextView();
                String leftString = "";

                String one = Utils.getStringWithKey("experience_info_count_reviews_title_one");
                String many = Utils.getStringWithKey("experience_info_count_reviews_title_many");

                // Picks the singular or plural pattern by count, with the plural passed for both
                // later forms; the count's text is then formatted into it, e.g. 5 voters gives the
                // plural pattern filled with "5".
                String declension = Utils.declensionNumber(votersCount, one, many, many);
                leftString = String.format(declension, String.valueOf(votersCount));

                leftTextView.setText(leftString);

                String addToFavoritesTitle;
                // The label names the action a tap would take: remove when the place is already a
                // favorite, add otherwise.
                if (m_inFavorites) {
                	addToFavoritesTitle = Utils.getStringWithKey("map_marker_info_delete_from_favorites_button_title");
                } else {
                	addToFavoritesTitle = Utils.getStringWithKey("map_marker_info_add_to_favorites_button_title");
                }
                m_favoritesButton.setText(addToFavoritesTitle);
                
                m_favoritesCheckBox.setChecked(m_inFavorites);
                m_favoritesCheckBox.setText(addToFavoritesTitle);
            }
        }
        // The cursor is closed on every path, including when the row count was not 1.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        
        showDealBannersIfExperienceHasDeals();
        
        // Sent once per update, after the banners, with the id and the last loaded name.
        AnalyticsUtilities.trackEventForExperience(m_experienceId, m_campgroundName, "Marker Tab", null);
    }
    
    private void showDealBannersIfExperienceHasDeals() {
    	App.AbsMediaResolver resolver = App.getMediaResolver();
    	final String sql = "SELECT short_name,deal_type FROM t_deals WHERE object_id = " + m_experienceId;
    	Cursor cursor = resolver.rawQuery(sql, null);
        if (cursor == null || cursor.getCount() == 0) {
        	// no deals -> not hit
        	
        } else {
        	if (cursor.moveToFirst()) {
        		// hit!
        		m_dealsBanner.setVisibility(VISIBLE);
        		// There is one row per deal. Rows whose type is FLAMING_HOT_DEALS go to the
        		// flaming banner and any other type goes to the anytime banner; with two deals of
        		// one type, the later row's text replaces the earlier one.
        		do {
        			String shortName = cursor.getString(0);
        			String dealType = cursor.getString(1);
        			
        			Button targetButton = m_dealsBannerAnytime;
        			String dealTypeText = " ANYTIME DEAL";
        			if (dealType.equals("FLAMING_HOT_DEALS")) {
        				targetButton = m_dealsBannerFlaming;
        				dealTypeText = " FLAMING DEAL";
        			}
        			
        			// E.g. the short name "summer" with type FLAMING_HOT_DEALS shows "SUMMER
        			// FLAMING DEAL".
        			targetButton.setText(shortName.toUpperCase() + dealTypeText);
        			targetButton.setVisibility(VISIBLE);
        		} while (cursor.moveToNext());
        	}
        }
        
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
    
    /**
     * Clears the text as well as hiding the banners, so no banner keeps another place's deal name.
     */
    private void resetDealBanners() {
    	m_dealsBanner.setText("");
    	m_dealsBanner.setVisibility(GONE);
    	m_dealsBannerAnytime.setText("");
    	m_dealsBannerAnytime.setVisibility(GONE);
    	m_dealsBannerFlaming.setText("");
    	m_dealsBannerFlaming.setVisibility(GONE);
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        switch (id) {
            case R.id.button_info:
                Log.i("MarkerInfoWindow", "Show info action");
                // With no listener set, taps are ignored.
                if (m_listener != null) {
                    m_listener.onShowCampgroundDetails(m_experienceId, false);
                }
                break;
                
            case R.id.deals_banner:
            case R.id.deals_banner_anytime:
            case R.id.deals_banner_flaming:
            	if (m_listener != null) {
                    m_listener.onShowCampgroundDetails(m_experienceId, true);
                }
            	break;

            case R.id.favorites_check_box:
                // The click has already toggled the checkbox, so isChecked gives the state the
                // user asked for.
                m_inFavorites = m_favoritesCheckBox.isChecked();


                boolean result = PrefsManager.getInstance().updateFavoritesStateForExperience(m_inFavorites, m_experienceId);
                // If the update fails, the checkbox and m_inFavorites go back to the stored state.
                if (result) {
                    // On success the label switches to the opposite action, e.g. after adding, it
                    // offers removal.
                    String addToFavoritesTitle;
                    if (m_inFavorites) {
                    	addToFavoritesTitle = Utils.getStringWithKey("map_marker_info_delete_from_favorites_button_title");
                    } else {
                    	addToFavoritesTitle = Utils.getStringWithKey("map_marker_info_add_to_favorites_button_title");
                    }
                    m_favoritesCheckBox.setChecked(m_inFavorites);
                    m_favoritesCheckBox.setText(addToFavoritesTitle);
                } else {
                    m_inFavorites = !m_inFavorites;
                    m_favoritesCheckBox.setChecked(m_inFavorites);
                }
                break;

            // Other ids, including the favorites button, reach here and do nothing.
            default:
                break;

        }
    }
}
