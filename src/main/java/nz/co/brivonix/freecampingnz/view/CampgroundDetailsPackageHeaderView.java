/*
 * Layout class that, once inflated, finds its preview ImagesView by id and hands it to callers.
 */
package nz.co.brivonix.freecampingnz.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import nz.co.brivonix.freecampingnz.R;

/**
 * Header of the package list: the product's preview photo above the booking button.
 */
public class CampgroundDetailsPackageHeaderView extends LinearLayout
{
    private ImagesView m_previewImagesView;

    public CampgroundDetailsPackageHeaderView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        m_previewImagesView = (ImagesView) findViewById(R.id.campgroundDetailsPackageHeader_previewPhotosView);
    }

    /**
     * Returns null until onFinishInflate has run, because the field is only set there.
     */
    public ImagesView getImagesView()
    {
        return m_previewImagesView;
    }
}
