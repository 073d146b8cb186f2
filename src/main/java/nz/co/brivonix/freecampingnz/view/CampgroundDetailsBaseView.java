/*
 * Serves as the common parent for the campground detail sub-views. It holds the campground id,
 * name and a view-type code. setCampground stores the id and name, then calls the updateContent
 * hook that subclasses override to load their data. viewFocused sends an analytics event chosen by
 * the concrete subclass. The protected action helpers forward user actions to a listener, which is
 * stored only if the subclass set m_shouldSaveListener before setListener is called.
 */
package nz.co.brivonix.freecampingnz.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import nz.co.brivonix.freecampingnz.util.AnalyticsUtilities;

public class CampgroundDetailsBaseView extends LinearLayout
{
    private static final String LOG_TAG = CampgroundDetailsBaseView.class.getSimpleName();

    /**
     * Type codes that subclasses pass to setViewType. They are public, static and not final, so
     * they can be reassigned at runtime.
     */
    public static int CAMPGROUND_DETAILS_ViEW_TYPE_INFO = 1;
    public static int CAMPGROUND_DETAILS_ViEW_TYPE_PHOTOS = 2;
    public static int CAMPGROUND_DETAILS_ViEW_TYPE_REVIEWS = 3;
    public static int CAMPGROUND_DETAILS_ViEW_TYPE_CONTACTS = 4;
    public static int CAMPGROUND_DETAILS_ViEW_TYPE_PRODUCT = 5;
    public static int CAMPGROUND_DETAILS_ViEW_TYPE_DEALS = 6;

    private long m_campgroundId;
    private String m_campgroundName;
    private int m_viewType;

    /**
     * Null until setListener stores a listener, and the action helpers below do nothing while it
     * is null.
     */
    protected CampgroundDetailsViewListener m_listener;
    /**
     * Defaults to false, in which case setListener ignores its argument. A subclass must set this
     * in its constructor to receive callbacks.
     */
    protected boolean m_shouldSaveListener;
    public String m_dealsQueryParams;
    public void setM_dealsQueryParams(String qParams) {
        m_dealsQueryParams = qParams;
    }
    public CampgroundDetailsBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Log.d(LOG_TAG,"VIEW CONSTRUCTED: " + this.getClass());
    }

    /**
     * Both fields are assigned before updateContent runs, because overrides read them back through
     * getCampgroundId and getCampgroundName.
     */
    public void setCampground(long campgroundId, String campgroundName)
    {
        m_campgroundId = campgroundId;
        m_campgroundName = campgroundName;

        updateContent();
    }

    public long getCampgroundId()
    {
        return this.m_campgroundId;
    }

    public String getCampgroundName()
    {
        return this.m_campgroundName;
    }

    public void setViewType(int type)
    {
        m_viewType = type;
    }

    public int getViewType()
    {
        return m_viewType;
    }

    /**
     * In this class the result is always false, whatever state the view is in.
     */
    public boolean isViewActive()
    {
        return false;
    }

    /**
     * The label comes from the first matching instanceof check, in the order shown. A photos view
     * or any other subclass leaves the label null, so only the pricing, contacts, reviews and
     * deals views send an analytics event.
     */
    public void viewFocused()
    {
        String eventLabel = null;
        Log.d(LOG_TAG, "THIS: " + this);
        if(this instanceof CampgroundDetailsPricingView) {
            Log.d(LOG_TAG, "PRICING LOG");
            eventLabel = "Pricing";
        }
        else if(this instanceof CampgroundDetailsContactsView) {
            Log.d(LOG_TAG, "CONTACT LOG");
            eventLabel = "Contact";
        }
        else if(this instanceof CampgroundDetailsReviewsView) {
            Log.d(LOG_TAG, "REVIEWS LOG");
            eventLabel = "Reviews";
        }
        else if(this instanceof CampgroundDetailsDealsView) {
            Log.d(LOG_TAG, "DEALS LOG");
            eventLabel = "Deals";
        }
        else if(this instanceof CampgroundDetailsPhotosView) {
            Log.d(LOG_TAG, "PHOTOS LOG");

            Log.d(LOG_TAG, "NOT LOGGING PHOTOS INTENTIONALLY.");
        }
        else {
            Log.d(LOG_TAG, "NOTHING LOGGED!!!");
        }
        if (eventLabel != null) {
            AnalyticsUtilities.trackEventForExperience(m_campgroundId, m_campgroundName, "Sub-Details shown", eventLabel);
        }
    }

    public void viewLoseFocus()
    {

    }


    public void setCurrentShowed()
    {

    }

    public void setListener(CampgroundDetailsViewListener listener)
    {
        if (m_shouldSaveListener)
            m_listener = listener;
    }

    public void destroyView()
    {

    }

    /**
     * No-op hook, invoked by setCampground after the id and name change.
     */
    protected void updateContent()
    {

    }

    /**
     * Each action helper checks the listener for null and then forwards its arguments unchanged.
     */
    protected void showOnMapAction(LatLng location)
    {
        if (m_listener != null)
        {
            m_listener.onShowOnMap(location);
        }
    }

    protected void showDealsAction()
    {
        if (m_listener != null) {
            m_listener.onShowDeals();
        }
    }

    protected void sendReviewAction()
    {
        if (m_listener != null)
        {
            m_listener.onSendReviewAction();
        }
    }

    protected void showDirectionsAction(LatLng location)
    {
        if (m_listener != null)
        {
            m_listener.onShowDirections(location);
        }
    }

    protected void onPhotoPreviewAction(int selectedPosition, ArrayList<String> photos)
    {
        if (m_listener != null)
        {
            m_listener.onPhotoPreviewClick(selectedPosition, photos);
        }
    }

    protected void onPacageItemClickAction(Bundle bundle) {
        if (m_listener != null) {
            m_listener.onPacageItemClick(bundle);
        }
    }

    /**
     * Callbacks a host registers through setListener to handle map, directions, deals, review,
     * photo preview and package actions raised by the sub-views.
     */
    public interface CampgroundDetailsViewListener {
        void onShowOnMap(LatLng location);
        void onShowDirections(LatLng location);
        void onShowDeals();
        void onSendReviewAction();
        void onPhotoPreviewClick(int selectedPosition, ArrayList<String> photos);
        void onPacageItemClick(Bundle bundle);
    }
}
