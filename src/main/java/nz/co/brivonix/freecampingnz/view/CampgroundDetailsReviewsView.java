/*
 * Loads the campground's rankings in updateContent with one join query and keeps each ranking as a
 * four-string row in m_reviews. A fresh BaseAdapter shows those rows, and the write-review button
 * sends its clicks to sendReviewAction from the base view. onFinishInflate must run before
 * updateContent, because it finds the list that the adapter is set on.
 */
package nz.co.brivonix.freecampingnz.view;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import nz.co.brivonix.freecampingnz.App;
import nz.co.brivonix.freecampingnz.R;
import nz.co.brivonix.freecampingnz.support.SmartListView;

/**
 * Reviews page: the campground's rankings, newest first, each with its user's name, and a button
 * to write a review.
 */
public class CampgroundDetailsReviewsView extends CampgroundDetailsBaseView implements View.OnClickListener
{
    private SmartListView m_listView;
    // One row per ranking: user name, country, comments and rank in percent.
    private ArrayList<String[]> m_reviews = new ArrayList<String[]>();

    public CampgroundDetailsReviewsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setViewType(CAMPGROUND_DETAILS_ViEW_TYPE_REVIEWS);
        m_shouldSaveListener = true;
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        m_listView = (SmartListView) findViewById(R.id.reviewsListView);
        findViewById(R.id.buttonWriteReview).setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        // The write-review button is the only view given this listener here, so every click means
        // writing a review.
        sendReviewAction();
    }

    @Override
    protected void updateContent()
    {
        // Cleared first so that a repeated update replaces the rows instead of appending to them.
        m_reviews.clear();
        // The LEFT JOIN keeps rankings whose user row is missing; their name and country come back
        // null and show as empty text.
        Cursor c = App.getMediaResolver().rawQuery(
                "SELECT t_users.name,t_users.country,t_rankings.comments,t_rankings.rank FROM t_rankings"
                + " LEFT JOIN t_users ON t_users._id=t_rankings.user_id"
                + " WHERE t_rankings.object_id=? ORDER BY t_rankings.modif DESC",
                new String[] { String.valueOf(getCampgroundId()) });
        while (c != null && c.moveToNext())
            m_reviews.add(new String[] { c.getString(0), c.getString(1), c.getString(2), c.getString(3) + "%" });
        if (c != null && !c.isClosed())
            c.close();

        m_listView.setAdapter(new BaseAdapter()
        {
            @Override
            public int getCount()
            {
                return m_reviews.size();
            }

            @Override
            public Object getItem(int position)
            {
                return m_reviews.get(position);
            }

            @Override
            public long getItemId(int position)
            {
                return position;
            }

            @Override
            public boolean isEnabled(int position)
            {
                // Rows are disabled, so reviews cannot be tapped.
                return false;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // A recycled row is refilled field by field, so all four views are set on every
                // bind.
                View cell = convertView;
                if (cell == null)
                    cell = LayoutInflater.from(getContext()).inflate(R.layout.campground_details_reviews_cell, parent, false);
                String[] review = m_reviews.get(position);
                ((TextView) cell.findViewById(R.id.userNameView)).setText(review[0]);
                ((TextView) cell.findViewById(R.id.userCountryView)).setText(review[1]);
                ((TextView) cell.findViewById(R.id.commentsView)).setText(review[2]);
                ((TextView) cell.findViewById(R.id.rankView)).setText(review[3]);
                return cell;
            }
        });
    }
}
