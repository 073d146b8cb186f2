package nz.co.brivonix.freecampingnz.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import nz.co.brivonix.freecampingnz.R;

/**
 * Ranking bar (0..100) with a text on its left (the review count) and on its right (the ranking
 * in percent). It inflates its own children, so a layout only names the view.
 */
public class ExperienceRankingProgress extends RelativeLayout {

    private ProgressBar m_progressBar;
    private TextView m_leftTextView;
    private TextView m_rightTextView;

    public ExperienceRankingProgress(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attaching to this view (true) puts the inflated children inside it, which is what lets
        // the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.experience_ranking_progress, this, true);
        m_progressBar = (ProgressBar) findViewById(R.id.rankingProgressBar);
        m_leftTextView = (TextView) findViewById(R.id.rankingLeftText);
        m_rightTextView = (TextView) findViewById(R.id.rankingRightText);
    }

    /**
     * Progress and both texts are set by callers through these getters; nothing here sets them.
     */
    public ProgressBar getProgressBar() {
        return m_progressBar;
    }

    public TextView getLeftTextView() {
        return m_leftTextView;
    }

    public TextView getRightTextView() {
        return m_rightTextView;
    }
}
