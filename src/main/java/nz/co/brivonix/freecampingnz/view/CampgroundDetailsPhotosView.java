/*
 * Shows a campground's full-size photos in a swipeable pager with an underline page indicator.
 * onFinishInflate wires the images view, its pager and the indicator. updateContent loads the URLs
 * for the current campground id and decides whether to show the indicator. The focus, activity and
 * destroy hooks pass their work on to the images view.
 */
package nz.co.brivonix.freecampingnz.view;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.util.Log;

import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.ArrayList;

import nz.co.brivonix.freecampingnz.App;
import nz.co.brivonix.freecampingnz.MediaProvider;
import nz.co.brivonix.freecampingnz.R;
import nz.co.brivonix.freecampingnz.support.PreviewPager;

public class CampgroundDetailsPhotosView extends CampgroundDetailsBaseView {
	private static final String LOG_TAG = CampgroundDetailsPhotosView.class.getSimpleName();
	
    private ImagesView m_imagesView;
    private UnderlinePageIndicator m_photosPagerIndicator;

    public CampgroundDetailsPhotosView(Context context, AttributeSet attrs) {
        super(context, attrs);
    	setViewType(CampgroundDetailsBaseView.CAMPGROUND_DETAILS_ViEW_TYPE_PHOTOS);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        m_imagesView = (ImagesView)findViewById(R.id.photosView);
        // enable resizable cell images
        m_imagesView.setUseResizableImageCell(true);
        
        m_photosPagerIndicator = (UnderlinePageIndicator) findViewById(R.id.photosPagerIndicator);
    	m_photosPagerIndicator.setFades(false);
    	
    	m_imagesView.getPagerView().setFirstMode(true);
    	
    	m_imagesView.identifier = "full";
    	
    	// Swipes are allowed only while the images view says its pager can scroll; taps on an item
    	// are ignored.
    	m_imagesView.getPagerView().setListener(new PreviewPager.PreviewPagerListener()
		{
			@Override
			public boolean canScrollPage()
			{
				return m_imagesView.isViewPagerCanScroll();
			}

			@Override
			public void onViewItemClick(int subposition)
			{
			}
		});
    }

    @Override
    public boolean isViewActive() {
    	boolean value = false;
    	// The view counts as active only while its pager reports itself active.
    	if (m_imagesView.getPagerView().isActive())
    	{
    		Log.d(LOG_TAG, "photos pager active");
    		value = true;
    	}
        return value;
    }
    
    public void setCurrentItem(int item)
    {
    	m_imagesView.getPagerView().setCurrentItem(item, false);
    }
    
    @Override
    public void viewFocused() {
        super.viewFocused();
        m_imagesView.getPagerView().invalidate();
        
        m_imagesView.checkShowingImages();
    }

    @Override
    public void destroyView() {
        m_imagesView.destroyContent();
    }

    @Override
    protected void updateContent() {
        long campgroundId = getCampgroundId();
        
        // get preview images data
        App.AbsMediaResolver mr = App.getMediaResolver();
        ArrayList<String> imagesUrls = new ArrayList<String>();
        Cursor previewsCursor = mr.query(MediaProvider.URI_IMAGES, new String[]{"full"}, "object_id="+campgroundId, null, null);
        // The do-while runs only after moveToFirst has succeeded; a null or empty cursor leaves
        // the URL list empty.
        if ((previewsCursor != null) && (previewsCursor.getCount() > 0) && previewsCursor.moveToFirst()) {
            do {
                imagesUrls.add(previewsCursor.getString(0));
            }
            while(previewsCursor.moveToNext());
        }
        if(previewsCursor != null && !previewsCursor.isClosed())
        	previewsCursor.close();
        
        // URLs are handed over in the order the query returned them.
        m_imagesView.setContentUrls(imagesUrls);
        
        // The indicator is bound and shown only for two or more photos: three photos show it,
        // while one or none hide it. The images view is registered as page-change listener on the
        // indicator, because the bound indicator takes the pager's own listener slot and forwards
        // page events from there.
        if (imagesUrls.size() > 1)
        {
        	m_photosPagerIndicator.setViewPager(m_imagesView.getPagerView());
        	m_photosPagerIndicator.setOnPageChangeListener(m_imagesView);
        	m_photosPagerIndicator.setVisibility(VISIBLE);
        }
        else
        {
        	m_photosPagerIndicator.setVisibility(GONE);
        }
        

    }
}
