/*
 * Pages through a list of image URLs in a PreviewPager (found as R.id.imagesPager once the layout
 * is inflated). Each page is an ImagesViewCell that an adapter builds on demand, and setting new
 * URLs installs a new adapter. Optional auto-scroll uses one Runnable on a Handler: it waits 4
 * seconds, advances one page (wrapping to the first) and posts itself again, pausing while the
 * user drags. Helper methods walk the pager's live child cells to recycle their bitmaps, retry
 * placeholders, or ask whether the zoomed image should take a swipe.
 */
package nz.co.brivonix.freecampingnz.view;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.zenrera.common.tools.Log;

import java.util.ArrayList;

import nz.co.brivonix.freecampingnz.R;
import nz.co.brivonix.freecampingnz.support.PreviewPager;

public class ImagesView extends RelativeLayout implements ViewPager.OnPageChangeListener {

	public interface OnPagerItemClicklistener {
		public void onItemClick(int position);
	}
	
	/**
	 * Null until onFinishInflate runs, so every method that reads it needs the view inflated from
	 * a layout first.
	 */
	private PreviewPager m_pager;
	/**
	 * Stored as given, not copied; the adapter reads it on every call, so a page position is an
	 * index into this list.
	 */
	private ArrayList<String> m_contentUrls;
	/**
	 * Read only when a cell is instantiated, so changing it affects cells created afterwards, not
	 * pages already built.
	 */
	private boolean m_useResizableImageCell = false;
	private OnPagerItemClicklistener m_onPagerItemClickListener;
	
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the view.
	 */
	private Handler m_autoScrollHandler = new Handler();
	private boolean m_autoScrollModeEnabled = false;
	private Runnable m_autoScrollRunnable;
	
	public String identifier;
	
	public ImagesView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		m_pager = (PreviewPager)findViewById(R.id.imagesPager);
		m_pager.setOnPageChangeListener(this);
	}
	
	public PreviewPager getPagerView() {
		return m_pager;
	}
	
	public void setContentUrls(ArrayList<String> urls) {
		m_contentUrls = urls;
		updateContent();
	}
	
	public void setUseResizableImageCell(boolean use) {
		m_useResizableImageCell = use;
	}
	
	/**
	 * Any pending tick is cancelled first, so enabling restarts a full 4-second wait and disabling
	 * simply stops the loop.
	 */
	public void setAutoscrollMode(boolean mode) {
		m_autoScrollModeEnabled = mode;
		
		m_autoScrollHandler.removeCallbacks(m_autoScrollRunnable);
		if(m_autoScrollModeEnabled)
			launchAutoscrollMode(true);
	}
	
	/**
	 * Removing before posting keeps at most one tick pending, and reusing one Runnable instance
	 * lets removeCallbacks match it. This method does not check m_autoScrollModeEnabled, so
	 * callers decide whether ticks should run.
	 */
	public void launchAutoscrollMode(boolean launch) {
		m_autoScrollHandler.removeCallbacks(m_autoScrollRunnable);
		if(launch)
		{
			if(m_autoScrollRunnable == null)
			{
				m_autoScrollRunnable = new Runnable() {
					
					@Override
					public void run() {
						autoscrollAction();
					}
				};
			}
			m_autoScrollHandler.postDelayed(m_autoScrollRunnable, 4000L);
		}
	}
	
	public void setOnPagerItemClickListener(OnPagerItemClicklistener listener) {
		m_onPagerItemClickListener = listener;
	}
	
	/**
	 * Finds the live child whose URL matches the current page's URL, ignoring case. Returns true
	 * when that cell's zoomable image cannot scroll by itself, so the pager should take the swipe.
	 * Returns false when no child matches. Every child is cast to ImagesViewCell and its resizable
	 * view is used, so this assumes cells built in resize mode.
	 */
	public boolean isViewPagerCanScroll() {
		boolean canScrollPager = false;
		int current = m_pager.getCurrentItem();
		String currentUrl = m_contentUrls.get(current);
		for(int i=0;i<m_pager.getChildCount();i++)
		{
			ImagesViewCell cell = (ImagesViewCell)m_pager.getChildAt(i);
			
			if(cell.getRemoteUrl().equalsIgnoreCase(currentUrl))
			{
				canScrollPager = !cell.getResizableImageView().canScroll();
				break;
				
			}
		}
		return canScrollPager;
	}
	
	public String getContentUrl(int position) {
		return m_contentUrls.get(position);
	}
	
	public ArrayList<String> getContentUrls() {
		return m_contentUrls;
	}
	
	/**
	 * Only cells the pager currently holds are reached; pages never instantiated have no bitmaps
	 * to free.
	 */
	public void destroyContent() {
		Log.d("ImagesView", "Destroy content");
		for(int i=0;i<m_pager.getChildCount();i++)
		{
			View cell = m_pager.getChildAt(i);
			if(cell instanceof ImagesViewCell)
			{
				ImagesViewCell imViewCell = (ImagesViewCell) cell;
				imViewCell.destroyCell();
			}
		}
	}
	
	/**
	 * Lets each live cell that is still showing its loading placeholder load the image, if the
	 * file has since reached the cache.
	 */
	public void checkShowingImages() {
		for(int i=0;i<m_pager.getChildCount();i++)
		{
			View cell = m_pager.getChildAt(i);
			if(cell instanceof ImagesViewCell)
			{
				ImagesViewCell imViewCell = (ImagesViewCell) cell;
				imViewCell.checkShowingImage();
			}
		}
	}
	
	//Private
	
	private void autoscrollAction() {
		// Wraps to the first page; for example, with 3 URLs and current item 2, current becomes 3,
		// which is not below 3, so it resets to 0.
		int current = m_pager.getCurrentItem();
		int countItems = m_contentUrls.size();
		current++;
		if(current >= countItems)
			current = 0;
		
		m_pager.setCurrentItem(current);
		// Reschedules itself, so the loop runs until a removeCallbacks cancels it.
		launchAutoscrollMode(true);
		
		Log.d("ImagesView", "autoscroll action");
	}
	
	private void updateContent() {
		
		// A fresh adapter each time makes the pager drop its old pages and rebuild from
		// m_contentUrls.
		m_pager.setAdapter(new PagerAdapter() {
			
			@Override
			public boolean isViewFromObject(View view, Object object) {
				// The page key object returned by instantiateItem is the cell view itself.
				return view.equals(object);
			}
			
			@Override
			public Object instantiateItem(View collection, int position) {
				ImagesViewCell cell = new ImagesViewCell(getContext(), m_useResizableImageCell);
				String imageURL = m_contentUrls.get(position);
				cell.setRemoteImageUrl(imageURL);
				((PreviewPager) collection).addView(cell, 0);
				return cell;
			}
			
			@Override
			public void destroyItem(View collection, int position, Object view) {
				((PreviewPager) collection).removeView((View)view);
			}
			
			@Override
			public int getCount() {
				return m_contentUrls.size();
			}
		});
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
		if(m_autoScrollModeEnabled)
		{
			if(state == ViewPager.SCROLL_STATE_DRAGGING)
				launchAutoscrollMode(false);
			if(state == ViewPager.SCROLL_STATE_IDLE)
				launchAutoscrollMode(true);
		}
	}
	
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}
	@Override
	public void onPageSelected(int arg0) {
	}
	
	// Auto-scroll stops while the view is off the window, so a closed screen is not kept alive,
	// and starts again when the view comes back.
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(m_autoScrollModeEnabled)
			launchAutoscrollMode(true);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Cancels the pending tick so the Handler stops holding the Runnable, and through it this
		// view, while detached.
		m_autoScrollHandler.removeCallbacks(m_autoScrollRunnable);
		super.onDetachedFromWindow();
	}
}
