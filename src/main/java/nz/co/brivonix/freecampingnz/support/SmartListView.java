/*
 * ListView that can only be created with an attribute set, such as from XML, since that is its
 * only constructor; touch interception passes straight to ListView unchanged.
 */
package nz.co.brivonix.freecampingnz.support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class SmartListView extends ListView
{
    public SmartListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        return super.onInterceptTouchEvent(ev);
    }
}
