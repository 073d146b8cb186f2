/*
 * ViewPager that turns a touch with no movement into an item tap and lets a listener decide when
 * paging may take the touch. onTouchEvent tracks each gesture in m_active and m_scrollActivated: a
 * down starts it, any move marks it as a scroll, and an up without a move reports onViewItemClick
 * for the current page. In first mode the pager keeps its parent from intercepting touches and
 * claims every touch while canScrollPage returns true. Exceptions from touch handling are printed
 * and treated as unhandled.
 */
package nz.co.brivonix.freecampingnz.support;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.zenrera.common.tools.Log;

public class PreviewPager extends ViewPager {
	/**
	 * onViewItemClick receives the current page index, and canScrollPage is asked on every
	 * intercept check.
	 */
	public interface PreviewPagerListener
	{
		public abstract void onViewItemClick(int position);
		public abstract boolean canScrollPage();
	}
	
	private PreviewPagerListener m_listener;
	private boolean m_scrollActivated;
	public boolean m_disallow = true;
	private boolean m_firstMode = false;
	/**
	 * True from touch down until up or cancel, so callers can tell a gesture is in progress.
	 */
	private boolean m_active;
	
	public PreviewPager(Context context) {
		super(context);
	}
	
	public PreviewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public boolean isActive()
	{
		return m_active;
	}
	
	public void setListener(PreviewPagerListener listener)
	{
		m_listener = listener;
	}
	
	public void setFirstMode(boolean value)
	{
		m_firstMode = value;
	}
	
	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallowIntercept)
	{
		super.requestDisallowInterceptTouchEvent(disallowIntercept);
		
		// Overrides whatever a child asked for: in first mode, every such request also tells the
		// parent not to intercept.
		if (m_firstMode)
			getParent().requestDisallowInterceptTouchEvent(true);
	}
	
	@Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (!this.isEnabled()) {
            return false;
        }

        try {
        	if (m_firstMode)
        	{
        		// Without a listener that allows scrolling, first mode behaves like a plain
        		// ViewPager; with one, it intercepts every touch, including taps meant for child
        		// views.
        		if (!(m_listener != null && (m_listener.canScrollPage())))
                    return super.onInterceptTouchEvent(ev);
        		
        		return true;
        	}

        	boolean intercepted = super.onInterceptTouchEvent(ev);
        	if (m_listener != null && (m_listener.canScrollPage())) {
        		boolean verticalScroll = mGestureDetector.onTouchEvent(ev);
        		
			// This branch leaves intercepted unchanged; the gesture detector's result does not
			// change the return value.
			if ((!verticalScroll) && intercepted)
				intercepted = true;
        	}
        	
			return intercepted;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent ev)
	{
        if (!this.isEnabled()) {
            return false;
        }

        try {
        	boolean r = super.onTouchEvent(ev);

        	final int action = ev.getAction();

        	switch (action & MotionEvent.ACTION_MASK)
        	{
        	case MotionEvent.ACTION_DOWN:
        	{
        		Log.d("Pager", (m_firstMode ? "photos: " : "root: ") + "Touch down");
        		
        		// Claims the gesture at touch down, so parents stop intercepting before a move
        		// could be taken from the pager.
        		getParent().requestDisallowInterceptTouchEvent(true);
        		
        		m_active = true;
        		m_scrollActivated = false;
        		
        		break;
        	}
        	
        	case MotionEvent.ACTION_UP:
        	{
        		
        		m_active = false;
        		
        		// Any move since the down, however small, suppresses the tap.
        		if (m_scrollActivated)
            		break;
            	
            	if (m_listener != null)
            		m_listener.onViewItemClick(getCurrentItem());
        		
            	break;
        	}
        	
        	case MotionEvent.ACTION_MOVE:
        	{
        		
        		
        		Log.d("Pager", (m_firstMode ? "photos: " : "root: ") + "Touch move");
        		
        		m_active = true;
        		m_scrollActivated = true;
        		break;
        	}
        	
        	// Cancel clears the scroll flag without reporting a tap.
        	case MotionEvent.ACTION_CANCEL:
        	{
        		m_active = false;
        		
        		m_scrollActivated = false;
        		break;
        	}

        	}

        	return r;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
	
	class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
		
	    @Override
	    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
	      // A scroll counts as vertical when it moves more along y than along x
	      return (Math.abs(distanceY)) > (Math.abs(distanceX));
	    }
   }
	
	/**
	 * Field initializers run after the View constructor returns, so getContext() is already set
	 * here.
	 */
	private GestureDetector mGestureDetector = new GestureDetector(getContext(), new YScrollDetector());
}
