/*
 * Fills the campground info page from the local database in updateContent. One raw query reads the
 * description, ranking, location and review count. A provider query reads the photo URLs, and a
 * join reads the features, which go into m_features behind a fresh BaseAdapter. onFinishInflate
 * must run first, because it builds the header that updateContent writes into and adds it to the
 * list. The show-on-map button and preview taps hand off to the base view's actions; the map uses
 * the location saved by the last updateContent.
 */
package nz.co.brivonix.freecampingnz.view;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;

import nz.co.brivonix.freecampingnz.App;
import nz.co.brivonix.freecampingnz.MediaProvider;
import nz.co.brivonix.freecampingnz.R;
import nz.co.brivonix.freecampingnz.support.PreviewPager;
import nz.co.brivonix.freecampingnz.support.SmartListView;
import nz.co.brivonix.freecampingnz.util.Utils;

/**
 * Info page: a header with the photo previews, the ranking, a show-on-map button and the
 * description, followed by one row for each of the campground's features.
 */
public class CampgroundDetailsInfoView extends CampgroundDetailsBaseView implements View.OnClickListener
{
    /**
     * One feature of a campground: its type (t_meta_types) and the value it has (t_meta_values).
     */
    public static class Feature
    {
        /**
         * Both parts exist from the start, so the cursor loop can fill their fields directly.
         */
        public Type type = new Type();
        public Value value = new Value();

        public static class Type
        {
            public long id;
            public String name;
        }

        public static class Value
        {
            // t_meta_values.type names the kind of value; its position here plus one is the type
            // code, so 3 is a yes/no value and an unknown name gives 0.
            private static final String[] TYPE_NAMES = { "string", "range", "boolean", "integer" };

            public long id;
            public String name;
            /**
             * Type code from TYPE_NAMES: 1 string, 2 range, 3 boolean, 4 integer.
             */
            public int type;
            public Range rangeValue = new Range();
            public boolean boolValue;
        }

        public static class Range
        {
            /**
             * Boxed so that a NULL val_from or val_to stays null rather than reading as 0.
             */
            public Long from;
            public Long to;
        }
    }

    private SmartListView m_listView;
    private CampgroundDetailsInfoHeaderView m_headerView;
    private ArrayList<Feature> m_features = new ArrayList<Feature>();
    /**
     * Set only when updateContent finds the campground row; until then it is null, and null is
     * what the map button passes.
     */
    private LatLng m_location;

    public CampgroundDetailsInfoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setViewType(CAMPGROUND_DETAILS_ViEW_TYPE_INFO);
        m_shouldSaveListener = true;
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        m_listView = (SmartListView) findViewById(R.id.infoListView);
        // Inflated with the list as parent for its layout params but not attached; addHeaderView
        // below attaches it.
        m_headerView = (CampgroundDetailsInfoHeaderView) LayoutInflater.from(getContext()).inflate(
                R.layout.campground_details_info_header, m_listView, false);
        m_headerView.getShowOnMapButton().setOnClickListener(this);
        m_headerView.getDescriptionHeader().getTitleView().setText(R.string.campground_details_info_description_title);
        // A tap on a preview opens the photos at that preview.
        m_headerView.getImagesView().getPagerView().setListener(new PreviewPager.PreviewPagerListener()
        {
            @Override
            public void onViewItemClick(int position)
            {
                onPhotoPreviewAction(position, m_headerView.getImagesView().getContentUrls());
            }

            @Override
            public boolean canScrollPage()
            {
                return true;
            }
        });
        // Added as a non-selectable header with no data, so it scrolls with the feature rows but
        // takes no item clicks.
        m_listView.addHeaderView(m_headerView, null, false);
    }

    @Override
    public void onClick(View v)
    {
        // Clicks from any other view are ignored.
        if (v.getId() == R.id.buttonShowOnMap)
            showOnMapAction(m_location);
    }

    @Override
    public void destroyView()
    {
        // Only the header's preview images are released here.
        m_headerView.getImagesView().destroyContent();
    }

    @Override
    protected void updateContent()
    {
        // The campground id is bound as a string and shared by all three queries.
        String[] args = new String[] { String.valueOf(getCampgroundId()) };
        App.AbsMediaResolver mr = App.getMediaResolver();

        // The subquery counts the campground's rankings, and that count is column 4, the number of
        // reviews.
        Cursor c = mr.rawQuery("SELECT t_objects.descr,t_objects.ranking,t_objects.latitude,t_objects.longitude,"
                + "(SELECT COUNT(*) FROM t_rankings WHERE object_id=t_objects._id) FROM t_objects WHERE _id=?", args);
        // With no matching row the header keeps its previous text and m_location keeps its
        // previous value.
        if (c != null && c.moveToFirst())
        {
            m_headerView.getDescriptionView().setText(c.getString(0));
            m_location = new LatLng(c.getDouble(2), c.getDouble(3));

            // The ranking is in percent, e.g. 87 fills the bar to 87 and reads "87%".
            int ranking = c.getInt(1);
            int countReviews = c.getInt(4);
            ExperienceRankingProgress rankingView = m_headerView.getRankingView();
            rankingView.getProgressBar().setProgress(ranking);
            rankingView.getRightTextView().setText(ranking + "%");
            String many = Utils.getStringWithKey("experience_info_count_reviews_title_many");
            // Utils.declensionNumber chooses a pattern for the count from the one-form and the
            // many-form strings, with many passed for both plural slots; the chosen pattern is
            // then formatted with the count as text.
            String declension = Utils.declensionNumber(countReviews,
                    Utils.getStringWithKey("experience_info_count_reviews_title_one"), many, many);
            rankingView.getLeftTextView().setText(String.format(declension, String.valueOf(countReviews)));
        }
        // Closed before c is reused for the next query.
        if (c != null && !c.isClosed())
            c.close();

        ArrayList<String> imagesUrls = new ArrayList<String>();
        // Each image row's full column gives one URL, in the order the provider returns the rows.
        c = mr.query(MediaProvider.URI_IMAGES, new String[] { "full" }, "object_id=?", args, null);
        while (c != null && c.moveToNext())
            imagesUrls.add(c.getString(0));
        if (c != null && !c.isClosed())
            c.close();

        ImagesView imagesView = m_headerView.getImagesView();
        imagesView.setContentUrls(imagesUrls);
        // With no photos the whole images view is hidden.
        imagesView.setVisibility(imagesUrls.isEmpty() ? GONE : VISIBLE);
        // The indicator shows only when there is more than one photo to page through.
        if (imagesUrls.size() > 1)
            m_headerView.getPreviewPhotosPagerIndicator().setViewPager(imagesView.getPagerView());
        m_headerView.getPreviewPhotosPagerIndicator().setVisibility(imagesUrls.size() > 1 ? VISIBLE : GONE);
        // A bound indicator takes the pager's page-change events and hands them on to the view.
        m_headerView.getPreviewPhotosPagerIndicator().setOnPageChangeListener(imagesView);

        // Cleared first so that a repeated updateContent replaces the old features instead of
        // appending to them.
        m_features.clear();
        c = mr.rawQuery("SELECT t_meta_types._id,t_meta_types.name,t_meta_values._id,t_meta_values.name,"
                + "t_meta_values.type,t_meta_values.val_from,t_meta_values.val_to,t_meta_values.val_bool"
                + " FROM t_object_future"
                + " INNER JOIN t_meta_types ON t_meta_types._id=t_object_future.type_id"
                + " INNER JOIN t_meta_values ON t_meta_values._id=t_object_future.value_id"
                + " WHERE t_object_future.object_id=? ORDER BY t_meta_types._id", args);
        while (c != null && c.moveToNext())
        {
            Feature feature = new Feature();
            feature.type.id = c.getLong(0);
            feature.type.name = c.getString(1);
            feature.value.id = c.getLong(2);
            feature.value.name = c.getString(3);
            // The code is the position in TYPE_NAMES plus one, so "range" at index 1 gives 2;
            // indexOf gives -1 for an unknown or null name, which makes the code 0.
            feature.value.type = Arrays.asList(Feature.Value.TYPE_NAMES).indexOf(c.getString(4)) + 1;
            feature.value.rangeValue.from = c.isNull(5) ? null : c.getLong(5);
            feature.value.rangeValue.to = c.isNull(6) ? null : c.getLong(6);
            // Only a stored 1 counts as true.
            feature.value.boolValue = c.getInt(7) == 1;
            m_features.add(feature);
        }
        if (c != null && !c.isClosed())
            c.close();

        // A new adapter on every update rebuilds the rows from m_features, while the header stays
        // in place.
        m_listView.setAdapter(new BaseAdapter()
        {
            @Override
            public int getCount()
            {
                return m_features.size();
            }

            @Override
            public Object getItem(int position)
            {
                return m_features.get(position);
            }

            @Override
            public long getItemId(int position)
            {
                // Positions serve as ids, so ids are not stable across updates.
                return position;
            }

            @Override
            public boolean isEnabled(int position)
            {
                // Every feature row is disabled, so rows cannot be tapped or selected.
                return false;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // A recycled cell is rebound with setFeature; a new cell is inflated only when
                // none is offered.
                CampgroundDetailsInfoFeatureCell cell = (CampgroundDetailsInfoFeatureCell) convertView;
                if (cell == null)
                    cell = (CampgroundDetailsInfoFeatureCell) LayoutInflater.from(getContext()).inflate(
                            R.layout.campground_details_info_feature_cell, parent, false);
                cell.setFeature(m_features.get(position));
                return cell;
            }
        });
    }
}
