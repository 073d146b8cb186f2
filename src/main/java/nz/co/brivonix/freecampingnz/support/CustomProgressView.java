/*
 * Draws progress as a filled pie wedge that starts at the top of the view and grows clockwise, in
 * a fixed green unless setProgressColor changes it. Both setProgress overloads store a fraction in
 * m_progress and invalidate, and onDraw turns that fraction into a sweep angle over an oval that
 * fills the whole view.
 */
package nz.co.brivonix.freecampingnz.support;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CustomProgressView extends View {

    private Paint m_paint;
    /**
     * Fraction of a full circle: 0 draws nothing and 1 draws a full disc.
     */
    private double m_progress;
    private RectF m_ovalRect = null;

    public CustomProgressView(Context context)
    {
        super(context);

        init();
    }

    public CustomProgressView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init();
    }

    private void init()
    {
        m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_paint.setStyle(Paint.Style.FILL);
        m_paint.setColor(Color.parseColor("#99cc0d"));
    }

    public void setProgress(double progress)
    {
        m_progress = progress;

        invalidate();
    }

    /**
     * Percent form: 50 becomes 0.5, which draws a 180 degree sweep. An int argument such as
     * setProgress(50) binds to this overload rather than the double one, because long is the more
     * specific widening.
     */
    public void setProgress(long percent)
    {
        m_progress = percent / 100.0;

        invalidate();
    }

    /**
     * Takes effect at the next draw, since nothing is invalidated here.
     */
    public void setProgressColor(int color)
    {
        m_paint.setColor(color);
    }

    /**
     * Reuses one RectF so drawing allocates nothing per frame. Padding is ignored, and a
     * non-square view gives an ellipse.
     */
    private RectF getOvalRect(int width, int height)
    {
        if (m_ovalRect == null)
            m_ovalRect = new RectF();

        m_ovalRect.set(0, 0, width, height);

        return m_ovalRect;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        RectF oval = getOvalRect(getWidth(), getHeight());

        // -90 degrees is 12 o'clock and positive sweeps run clockwise; useCenter true joins the
        // arc to the centre so a wedge is filled.
        canvas.drawArc(oval, -90.0f, (float) (m_progress * 360), true, m_paint);
    }

}
