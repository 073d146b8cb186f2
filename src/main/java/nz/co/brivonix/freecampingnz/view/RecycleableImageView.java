/*
 * ImageView that checks before each draw whether its bitmap has been recycled. Drawing a recycled
 * bitmap makes Android throw, so in that case it clears the image and paints a black background
 * instead of drawing.
 */
package nz.co.brivonix.freecampingnz.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RecycleableImageView extends ImageView {

    @SuppressWarnings("unused")
    public RecycleableImageView(Context context) {
        super(context);
    }

    @SuppressWarnings("unused")
    public RecycleableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public RecycleableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (getDrawable() != null && getDrawable() instanceof BitmapDrawable) {
            BitmapDrawable drawable = (BitmapDrawable) getDrawable();
            // A null bitmap or a live one falls through to normal drawing; only a recycled bitmap
            // is replaced.
            if (drawable.getBitmap() != null && drawable.getBitmap().isRecycled()) {
                // Drops the recycled bitmap so it is never drawn; the black background shows in
                // its place.
                setImageBitmap(null);
                setBackgroundColor(Color.parseColor("#000000"));
            } else {
                super.onDraw(canvas);
            }
        } else {
            super.onDraw(canvas);
        }
    }
}
