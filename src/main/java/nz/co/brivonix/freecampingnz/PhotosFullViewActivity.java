/*
 * Shows a swipeable full-screen gallery of remote photos. onCreate reads a list of URLs and a
 * starting index from the intent. It sets up the ImagesView with resizable cells and gives its
 * pager a listener that leaves scroll permission to the ImagesView, then loads the URLs. Only when
 * there is more than one photo is the underline indicator bound to the pager and the starting
 * index applied. Otherwise the indicator is hidden and the index is ignored. The remaining
 * lifecycle callbacks only log.
 */
package nz.co.brivonix.freecampingnz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zenrera.common.tools.Log;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.ArrayList;

import nz.co.brivonix.freecampingnz.support.PreviewPager;
import nz.co.brivonix.freecampingnz.view.ImagesView;

public class PhotosFullViewActivity extends Activity {

	/**
	 * Extra keys: an ArrayList of photo URLs, and the zero-based position of the photo to open
	 * first.
	 */
	public static String PHOTOS_REMOTE_URLS_KEY = "photos_remote_urls";
	public static String PHOTOS_CURRENT_INDEX_KEY = "photos_current_index";

	private ImagesView m_imagesView;
	private UnderlinePageIndicator m_photosPagerIndicator;
	
	private ArrayList<String> m_photosUrls;
	private int m_currentIndex;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i("AppLifeCycle", "PhotosFullViewActivity> onCreate()");
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_photos_full_view);
		
		final Intent intent = getIntent();
		if (intent != null) {
			m_photosUrls = intent.getExtras().getStringArrayList(PHOTOS_REMOTE_URLS_KEY);
			// getInt yields 0 when the extra is absent, so the gallery then opens on the first
			// photo.
			m_currentIndex = intent.getExtras().getInt(PHOTOS_CURRENT_INDEX_KEY);
		}
		
		m_imagesView = (ImagesView) this.findViewById(R.id.photosView);
		
		m_imagesView.setUseResizableImageCell(true);
		
		
		m_photosPagerIndicator = (UnderlinePageIndicator) this.findViewById(R.id.photosPagerIndicator);
		m_photosPagerIndicator.setFades(false);
		
		m_imagesView.getPagerView().setFirstMode(true);
		// Asked on each scroll attempt, so the ImagesView can block swiping at any moment. Taps on
		// a page are left with no action.
		m_imagesView.getPagerView().setListener(new PreviewPager.PreviewPagerListener() {
			@Override
			public boolean canScrollPage() {
				return m_imagesView.isViewPagerCanScroll();
			}

			@Override
			public void onViewItemClick(int pos) {
				
			}
		});
		
		// The URLs are loaded before the indicator is attached and the current item is set, so the
		// pager already holds the pages that both refer to.
		m_imagesView.setContentUrls(m_photosUrls);
		
		// With a single photo there is nothing to page through, so the indicator is hidden and the
		// start index is not applied.
		if (m_photosUrls.size() > 1) {
			m_photosPagerIndicator.setViewPager(m_imagesView.getPagerView());
			// The indicator takes over as the pager's page-change listener, so the ImagesView
			// receives page changes forwarded through the indicator.
			m_photosPagerIndicator.setOnPageChangeListener(m_imagesView);
			m_photosPagerIndicator.setVisibility(View.VISIBLE);
			// Jumps without animation. For example, index 3 with five URLs opens on the fourth
			// photo.
			m_imagesView.getPagerView().setCurrentItem(m_currentIndex, false);
		} else {
			m_photosPagerIndicator.setVisibility(View.GONE);
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i("AppLifeCycle", "PhotosFullViewActivity> onDestroy()");
		
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("AppLifeCycle", "PhotosFullViewActivity> onResume()");
		
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i("AppLifeCycle", "PhotosFullViewActivity> onPause()");
		
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.i("AppLifeCycle", "PhotosFullViewActivity> onStart()");
		
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i("AppLifeCycle", "PhotosFullViewActivity> onStop()");
		
	}

}
