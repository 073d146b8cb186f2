/*
 * Header block for the campground info screen, holding the preview photos pager, its underline
 * indicator, a ranking progress view, a show-on-map button, a description header and the
 * description text. The child views are looked up once in onFinishInflate and handed out through
 * getters, so the owning view fills in content and attaches listeners itself. Each getter returns
 * null until inflation has finished. The indicator's fading is turned off once the views are
 * found.
 */
package nz.co.brivonix.freecampingnz.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.viewpagerindicator.UnderlinePageIndicator;

import nz.co.brivonix.freecampingnz.R;

public class CampgroundDetailsInfoHeaderView extends RelativeLayout
{
    private static final String LOG_TAG = CampgroundDetailsInfoHeaderView.class.getSimpleName();

    private ImagesView m_previewImagesView;
    private ExperienceRankingProgress m_rankingProgress;
    private UnderlinePageIndicator m_previewPhotosPagerIndicator;
    private Button m_buttonShowOnMap;
    private OfflineMapsHeaderCell m_descriptionHeader;
    private TextView m_descriptionView;

    public CampgroundDetailsInfoHeaderView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        m_previewImagesView = (ImagesView) findViewById(R.id.previewPhotosView);
        m_rankingProgress = (ExperienceRankingProgress) findViewById(R.id.rankingProgress);
        m_previewPhotosPagerIndicator = (UnderlinePageIndicator) findViewById(R.id.previewPhotosPagerIndicator);
        m_buttonShowOnMap = (Button) findViewById(R.id.buttonShowOnMap);
        m_descriptionHeader = (OfflineMapsHeaderCell) findViewById(R.id.descriptionHeader);
        m_descriptionView = (TextView) findViewById(R.id.descriptionView);

        // With fading off, the underline indicator stays shown rather than fading out after the
        // photos stop paging.
        m_previewPhotosPagerIndicator.setFades(false);
    }

    /**
     * Each getter returns the instance found in onFinishInflate unchanged. Callers set text,
     * images and listeners on it directly, since this class holds no data of its own.
     */
    public Button getShowOnMapButton()
    {
        return m_buttonShowOnMap;
    }

    public ImagesView getImagesView()
    {
        return m_previewImagesView;
    }

    public ExperienceRankingProgress getRankingView()
    {
        return m_rankingProgress;
    }

    public UnderlinePageIndicator getPreviewPhotosPagerIndicator()
    {
        return m_previewPhotosPagerIndicator;
    }

    public OfflineMapsHeaderCell getDescriptionHeader()
    {
        return m_descriptionHeader;
    }

    public TextView getDescriptionView()
    {
        return m_descriptionView;
    }
}
