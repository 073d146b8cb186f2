package nz.co.brivonix.freecampingnz.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import nz.co.brivonix.freecampingnz.R;

/**
 * One experience in an info window: its name above its ranking bar. Used alone in the marker info
 * window and as a row of the cluster info window list.
 */
public class ExperienceInfoWindowCell extends LinearLayout {

    private TextView m_titleView;
    private ExperienceRankingProgress m_rankingProgressView;

    public ExperienceInfoWindowCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children exist only once inflation has finished, so both getters return null before
        // onFinishInflate.
        m_titleView = (TextView) findViewById(R.id.titleView);
        m_rankingProgressView = (ExperienceRankingProgress) findViewById(R.id.rankingProgress);
    }

    /**
     * Callers fill the cell through these getters; the cell keeps no data of its own.
     */
    public TextView getTitleView() {
        return m_titleView;
    }

    public ExperienceRankingProgress getRankingProgressView() {
        return m_rankingProgressView;
    }

    /**
     * List rows alternate between the light and the dark background.
     */
    public void setBackgroundLight(boolean light) {
        // A colour resource used as a background paints that plain colour over the whole cell.
        setBackgroundResource(light ? R.color.experience_cell_background_light : R.color.experience_cell_background_dark);
    }
}
