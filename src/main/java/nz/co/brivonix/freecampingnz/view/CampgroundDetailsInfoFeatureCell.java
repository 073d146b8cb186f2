/*
 * Renders one feature of a campground as a row: a title taken from the feature type's name, and a
 * detail shown either as text or as a yes/no image. setFeature stores the feature and refreshes
 * the row at once, so it must be called after onFinishInflate has found the child views.
 */
package nz.co.brivonix.freecampingnz.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import nz.co.brivonix.freecampingnz.R;

public class CampgroundDetailsInfoFeatureCell extends RelativeLayout
{
    private CampgroundDetailsInfoView.Feature m_feature;
    private TextView m_titleView;
    private TextView m_detailTextView;
    private ImageView m_detailImageView;

    public CampgroundDetailsInfoFeatureCell(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        m_titleView = (TextView) findViewById(R.id.titleView);
        m_detailTextView = (TextView) findViewById(R.id.detailTextView);
        m_detailImageView = (ImageView) findViewById(R.id.detailImageView);

    }

    public void setFeature(CampgroundDetailsInfoView.Feature feature)
    {
        m_feature = feature;
        updateContent();
    }

    private void updateContent()
    {
        // Resets the text and image visibility on every call, so a reused cell does not keep the
        // image shown for an earlier feature.
        m_titleView.setText(m_feature.type.name);
        m_detailTextView.setText(m_feature.value.name);
        m_detailTextView.setVisibility(VISIBLE);
        m_detailImageView.setVisibility(GONE);
        // A type id of 2 is checked before the value type. A value id other than 3 shows the
        // range, so from 10 to 20 gives "$10 - 20$". Value id 3 keeps the value's name.
        if (m_feature.type.id == 2)
        {
            if (m_feature.value.id != 3)
            {
                String detailText = "$" + m_feature.value.rangeValue.from + " - " + m_feature.value.rangeValue.to + "$";
                m_detailTextView.setText(detailText);
            }
            else
            {
                m_detailTextView.setText(m_feature.value.name);
            }
        }
        else if (m_feature.value.type == 3)
        {
            int imageResource = (m_feature.value.boolValue ? R.drawable.campground_details_feature_detail_image_yes : R.drawable.campground_details_feature_detail_image_no);
            m_detailImageView.setImageResource(imageResource);
            m_detailImageView.setVisibility(VISIBLE);
            m_detailTextView.setVisibility(GONE);
        }
    }
}
