/*
 * Shows one campground's contact and location details as a sectioned list, loaded from the
 * t_objects table by id. onFinishInflate looks up the child views and adds a footer holding the
 * directions and show-on-map buttons. setCampground then triggers updateContent, which queries the
 * row, fills m_contactsSections and installs a new GroupListAdapter. The adapter and the
 * item-click handler both index into m_contactsSections, so a list position resolves to the same
 * element in both places. Tapping a phone, email or website row starts an external activity. The
 * footer buttons forward to the listener, and the check-availability button opens the booking
 * link.
 */
package nz.co.brivonix.freecampingnz.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import nz.co.brivonix.freecampingnz.App;
import nz.co.brivonix.freecampingnz.MainActivity;
import nz.co.brivonix.freecampingnz.R;
import nz.co.brivonix.freecampingnz.support.GroupListAdapter;
import nz.co.brivonix.freecampingnz.support.SmartListView;
import nz.co.brivonix.freecampingnz.util.AnalyticsUtilities;
import nz.co.brivonix.freecampingnz.util.Utils;

public class CampgroundDetailsContactsView extends CampgroundDetailsBaseView implements View.OnClickListener
{
    private static final String LOG_TAG = CampgroundDetailsContactsView.class.getSimpleName();

    private SmartListView m_listView;
    private TextView m_contactHiddenView;
    private Button m_checkAvailabilityButton;

    private String m_name;
    private LatLng m_location;
    private String m_directBookingLink;

    private ArrayList<ContactElement> m_generalSection;
    private ArrayList<ContactElement> m_locationSection;

    private ArrayList<ContactSection> m_contactsSections = new ArrayList<ContactSection>();
    /**
     * Set once in the constructor. When false, tapping a phone row records the analytics event but
     * opens no dialer.
     */
    private boolean m_hasTelephony = false;

    public CampgroundDetailsContactsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        PackageManager pckManager = context.getPackageManager();
        m_hasTelephony = pckManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        setViewType(CAMPGROUND_DETAILS_ViEW_TYPE_CONTACTS);

        // Without this, setListener would discard the listener and the footer's directions and map
        // buttons would do nothing.
        m_shouldSaveListener = true;
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // updateContent dereferences these views, so setCampground must not be called before
        // inflation finishes.
        m_listView = (SmartListView)findViewById(R.id.contactsListView);
        m_contactHiddenView = (TextView)findViewById(R.id.contactInfoHiddenHint);
        m_checkAvailabilityButton = (Button)findViewById(R.id.buttonCheckAvailability);
        m_checkAvailabilityButton.setOnClickListener(this);


        // The footer is inflated with no parent, then attached to the list below.
        LayoutInflater inflater = (LayoutInflater)App.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footerView = inflater.inflate(R.layout.campground_details_contacts_footer, null, false);

        OfflineMapsHeaderCell headerTitle = (OfflineMapsHeaderCell)footerView .findViewById(R.id.sectionHeader);
        headerTitle.getTitleView().setText(Utils.getStringWithKey("campground_details_contacts_section_locate_title"));

        footerView.findViewById(R.id.buttonGetDirections).setOnClickListener(this);
        footerView.findViewById(R.id.buttonShowOnMap).setOnClickListener(this);

        // The footer is added once here and survives every later setAdapter call. Because the list
        // has a footer, getAdapter returns a HeaderViewListAdapter wrapper, which the click
        // handler unwraps.
        m_listView.addFooterView(footerView);
        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter)m_listView.getAdapter();
                GroupListAdapter adapter = (GroupListAdapter)headerAdapter.getWrappedAdapter();
                // The flat position, which counts section headers, is converted into a section
                // index and a row index.
                GroupListAdapter.IndexPath indexPath = adapter.getIndexPathForItem(position);

                // Only positions with a non-negative row resolve to an element. All others fall
                // through with no action.
                if(indexPath.getRow() >=0 )
                {
                    ContactElement element = m_contactsSections.get(indexPath.getSection()).elements.get(indexPath.getRow());

                    // message/rfc822 limits the chooser to mail apps. The analytics event is
                    // recorded before startActivity, so it is counted even when no mail app
                    // exists, and that exception is swallowed.
                    if (element.type == ContactElement.CONTACT_ELEMENT_TYPE_EMAIL)
                    {
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("message/rfc822");
                        i.putExtra(Intent.EXTRA_EMAIL  , new String[]{element.value});

                        try
                        {
                            AnalyticsUtilities.trackEventForExperience(getCampgroundId(), m_name, "Contact Button Tap", "Email");
                            MainActivity.getInstance().startActivity(Intent.createChooser(i, "Send mail..."));
                        }
                        catch (ActivityNotFoundException ex) { }
                    }
                    else if (element.type == ContactElement.CONTACT_ELEMENT_TYPE_PHONE) {
                        // ACTION_DIAL opens the dialer with the number filled in but does not
                        // place the call. Any failure is only logged.
                        try {
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + element.value));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            AnalyticsUtilities.trackEventForExperience(getCampgroundId(), m_name, "Contact Button Tap", "Phone");
                            if (m_hasTelephony) {
                                MainActivity.getInstance().startActivity(intent);
                            }
                        } catch (Exception e) {
                            Log.e("log_test", "Error: " + e.getMessage());
                        }
                    }
                    else if (element.type == ContactElement.CONTACT_ELEMENT_TYPE_WEBSITE)
                    {
                        // Uri.parse uses the stored website string as is. Failures such as no app
                        // handling the URL are only logged.
                        try
                        {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(element.value));
                            AnalyticsUtilities.trackEventForExperience(getCampgroundId(), m_name, "Contact Button Tap", "Web");
                            MainActivity.getInstance().startActivity(browserIntent);
                        }
                        catch(Exception ex)
                        {
                            Log.e("CampgroundDetails", "Contacts> open web-url error!");
                        }
                    }
                }
            }
        });


    }

    @Override
    protected void updateContent()
    {
        // The id is a long concatenated into the SQL, so the WHERE clause receives only a numeric
        // literal.
        long campgroundId = getCampgroundId();

        // The button is hidden first, so it reappears only when the current campground has a
        // booking link.
        resetCheckAvailabilityButton();

        App.AbsMediaResolver mr = App.getMediaResolver();

        // Columns are read by position 0 to 9 below, so this select order must stay in step with
        // the getString and getDouble indices.
        String query = "SELECT " +
                "t_objects.name," +
                "t_objects.address," +
                "t_objects.phone," +
                "t_objects.website," +
                "t_objects.mobile," +
                "t_objects.email," +
                "t_objects.latitude," +
                "t_objects.longitude," +
                "t_objects.hide_contact_details," +
                "t_objects.direct_booking_affiliate_link" +
                " FROM t_objects WHERE _id=" +
                campgroundId;

        Cursor c = mr.rawQuery(query, null);
        // Anything other than exactly one row skips this block. Every field then keeps its value
        // from the previous load, and the list is rebuilt from the previous sections.
        if (c != null && c.getCount() == 1 && c.moveToFirst())
        {
            m_name = c.getString(0);
            String address = c.getString(1);
            String phone = c.getString(2);
            String website = c.getString(3);
            String mobile = c.getString(4);
            String email = c.getString(5);
            double latitude = c.getDouble(6);
            double longtitude = c.getDouble(7);
            // This column is read as a double and compared with 1. At 1, the general section stays
            // empty and the hidden-details hint is shown. For example, a value of 1.0 leaves only
            // the location section in the list.
            double hideContactDetails = c.getDouble(8);
            m_directBookingLink = c.getString(9);

            m_location = new LatLng(latitude, longtitude);


            m_generalSection = new ArrayList<ContactElement>();

            //hide_contact_details = 1
            if(hideContactDetails == 1)
            {
                Log.d (LOG_TAG, "Hiding contact information! hideContactDetails = " + hideContactDetails);
                m_contactHiddenView.setVisibility(View.VISIBLE);
            }
            else
            {
                m_contactHiddenView.setVisibility(View.GONE);
                // Each null column is left out. Rows appear in the order name, phone, mobile,
                // email, website. The name row is of type OTHER and is not clickable.
                if (m_name != null) {
                    m_generalSection.add(new ContactElement(Utils.getStringWithKey("campground_details_contacts_element_name_title"),
                            m_name, ContactElement.CONTACT_ELEMENT_TYPE_OTHER));
                }

                if (phone != null) {
                    m_generalSection.add(new ContactElement(Utils.getStringWithKey("campground_details_contacts_element_phone_title"),
                            phone, ContactElement.CONTACT_ELEMENT_TYPE_PHONE));
                }

                if (mobile != null) {
                    m_generalSection.add(new ContactElement(Utils.getStringWithKey("campground_details_contacts_element_mobile_title"),
                            mobile, ContactElement.CONTACT_ELEMENT_TYPE_PHONE));
                }

                if (email != null) {
                    m_generalSection.add(new ContactElement(Utils.getStringWithKey("campground_details_contacts_element_email_title"),
                            email, ContactElement.CONTACT_ELEMENT_TYPE_EMAIL));
                }

                if (website != null) {
                    m_generalSection.add(new ContactElement(Utils.getStringWithKey("campground_details_contacts_element_web_title"),
                            website, ContactElement.CONTACT_ELEMENT_TYPE_WEBSITE));
                }
            }

            if(m_directBookingLink != null)
                m_checkAvailabilityButton.setVisibility(View.VISIBLE);


            // Latitude and longitude are always added, so this section holds at least two
            // elements. For example, a latitude of -41.2 is shown as the text "-41.2" through
            // String.valueOf.
            m_locationSection = new ArrayList<ContactElement>();
            if (address != null)
                m_locationSection.add(new ContactElement(Utils.getStringWithKey("campground_details_contacts_element_address_title"), address));

            m_locationSection.add(new ContactElement(Utils.getStringWithKey("campground_details_contacts_element_latitude_title"), String.valueOf(latitude)));
            m_locationSection.add(new ContactElement(Utils.getStringWithKey("campground_details_contacts_element_longtitude_title"), String.valueOf(longtitude)));


            // The size check keeps empty sections out. The location section is never empty, so
            // after a successful load the list has one or two sections.
            m_contactsSections = new ArrayList<CampgroundDetailsContactsView.ContactSection>();
            if (m_generalSection.size() > 0) {
                m_contactsSections.add(
                        new ContactSection(
                                Utils.getStringWithKey("campground_details_contacts_section_general_title"),
                                m_generalSection
                        )
                );
            }

            if (m_locationSection.size() > 0) {
                m_contactsSections.add(
                        new ContactSection(
                                Utils.getStringWithKey("campground_details_contacts_section_location_title"),
                                m_locationSection
                        )
                );
            }
        }

        // The cursor is closed whether or not a row was read.
        if(c!=null && !c.isClosed())
            c.close();


        // If the very first load finds no single matching row, m_contactsSections is still empty
        // and the list shows only its footer.
        updateListView();
    }

    private void resetCheckAvailabilityButton()
    {
        m_checkAvailabilityButton.setVisibility(View.GONE);
    }

    /**
     * A fresh adapter is installed on every load. Its callbacks read m_contactsSections when they
     * run rather than copying it.
     */
    private void updateListView()
    {

        m_listView.setAdapter(
                new GroupListAdapter()
                {

                    @Override
                    protected int getSectionsCount()
                    {
                        return m_contactsSections.size();
                    }

                    @Override
                    protected int getRowsCountInSection(int section)
                    {
                        return m_contactsSections.get(section).elements.size();
                    }

                    @Override
                    protected View getListViewHeader(int section, View reusableHeader, ViewGroup parent)
                    {
                        // A recycled header is reused as an OfflineMapsHeaderCell, and a new one
                        // is inflated only when none is passed in.
                        OfflineMapsHeaderCell cell = (OfflineMapsHeaderCell)reusableHeader;
                        if (cell == null)
                        {
                            LayoutInflater inflater = (LayoutInflater)App.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View v = inflater.inflate(R.layout.offline_maps_header_cell, parent, false);
                            cell = (OfflineMapsHeaderCell)v;
                        }

                        cell.getTitleView().setText(m_contactsSections.get(section).name);

                        return cell;
                    }

                    @Override
                    protected View getListViewCell(int section, int row,View reusableCell, ViewGroup parent)
                    {
                        View cell = reusableCell;
                        if (cell == null)
                        {
                            LayoutInflater inflater = (LayoutInflater)App.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            cell = inflater.inflate(R.layout.campground_details_contacts_cell, parent, false);
                        }

                        TextView titleView = (TextView)cell.findViewById(R.id.titleView);
                        TextView detailView = (TextView)cell.findViewById(R.id.detailTextView);
                        View bottomBorderView = cell.findViewById(R.id.bottomBorderView);

                        ContactElement element = m_contactsSections.get(section).elements.get(row);
                        titleView.setText(element.name);
                        detailView.setText(element.value);


                        // The divider is hidden on the last row of each section. With 3 rows, rows
                        // 0 and 1 show it and row 2 does not.
                        int countElements  = m_contactsSections.get(section).elements.size();
                        boolean showBottomBorder = (row < (countElements -1));

                        bottomBorderView.setVisibility(showBottomBorder ? View.VISIBLE : View.GONE);

                        return cell;
                    }

                    // Section headers and OTHER-type rows are disabled. This covers name, address,
                    // latitude and longitude, so clicks reach the handler only for phone, email
                    // and website rows.
                    @Override
                    public boolean isEnabled(int position)
                    {
                        boolean result = false;
                        IndexPath indexPath = getIndexPath(position);
                        if(!indexPath.isSectionIndex())
                        {
                            ContactElement element = m_contactsSections.get(indexPath.getSection()).elements.get(indexPath.getRow());
                            result = element.type != ContactElement.CONTACT_ELEMENT_TYPE_OTHER;
                        }

                        return result;
                    }
                }
                );
    }

    /**
     * One listener serves the two footer buttons and the check-availability button, distinguished
     * by view id.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.buttonGetDirections:
                 showDirectionsAction(m_location);
                break;
            case R.id.buttonShowOnMap:
                showOnMapAction(m_location);
                break;
            case R.id.buttonCheckAvailability:
                openDirectBookingLinkInBrowser();
                break;
            default:
                break;
        }
    }

    /**
     * This is only reachable when the button is visible, which requires a non-null link. Like the
     * row handlers, it catches a link that no app can open.
     */
    private void openDirectBookingLinkInBrowser()
    {
        Log.d(LOG_TAG,"OPEN LINK in browser: " + m_directBookingLink);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(m_directBookingLink));
        AnalyticsUtilities.trackEventForExperience(getCampgroundId(), m_name, "Other Button Tap", "Booking Affiliate");
        try
        {
            MainActivity.getInstance().startActivity(browserIntent);
        }
        catch (ActivityNotFoundException ex)
        {
            Log.e(LOG_TAG, "Booking link error!");
        }
    }

    /**
     * Holds a label, the displayed value, and a type that decides what a tap does.
     */
    private static class ContactElement
    {
        public static int CONTACT_ELEMENT_TYPE_PHONE = 1;
        public static int CONTACT_ELEMENT_TYPE_EMAIL = 2;
        public static int CONTACT_ELEMENT_TYPE_WEBSITE = 3;
        public static int CONTACT_ELEMENT_TYPE_OTHER = 4;

        public String name;
        public String value;
        public int type;

        public ContactElement(String name, String value, int type)
        {
            this.name = name;
            this.value = value;
            this.type = type;
        }

        /**
         * With no type given, the element defaults to OTHER, which is display-only.
         */
        public ContactElement(String name, String value)
        {
            this.name = name;
            this.value = value;
            this.type = CONTACT_ELEMENT_TYPE_OTHER;
        }

    }

    /**
     * Stores the element list by reference, not as a copy.
     */
    private class ContactSection
    {
        public String name;
        public ArrayList<ContactElement> elements;

        public ContactSection(String name, ArrayList<ContactElement> elements)
        {
            this.name = name;
            this.elements = elements;
        }
    }
}
