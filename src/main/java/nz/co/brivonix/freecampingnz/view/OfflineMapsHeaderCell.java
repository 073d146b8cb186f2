/*
 * Section header row for the offline maps list. After inflation it finds its title and
 * bottom-border children and exposes the title so callers can set the header text.
 */
package nz.co.brivonix.freecampingnz.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import nz.co.brivonix.freecampingnz.R;

public class OfflineMapsHeaderCell extends RelativeLayout {
    
    private TextView m_titleView;
    private FrameLayout m_bottomBorderView;

    public OfflineMapsHeaderCell(Context context) {
        super(context);
    }

    public OfflineMapsHeaderCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        m_titleView = (TextView) findViewById(R.id.titleView);
        m_bottomBorderView = (FrameLayout) findViewById(R.id.bottomBorderView);
    }

    /**
     * Returns null until onFinishInflate has run.
     */
    public TextView getTitleView() {
        return m_titleView;
    }
}
