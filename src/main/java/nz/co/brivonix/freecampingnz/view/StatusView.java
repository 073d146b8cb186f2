/*
 * Shows a transient status banner: a full-width vertical layout wrapping a rounded inner row that
 * holds a progress spinner or a result icon beside white text. Construction builds the children
 * and leaves the banner invisible. show() records the parent and fades in over one second.
 * hideAfter() schedules a fade-out, after which the banner removes itself from that parent half a
 * second later; hideNow() removes it at once. setGravityType() casts the layout params to
 * FrameLayout.LayoutParams, so the banner must hold params of that type first.
 */
package nz.co.brivonix.freecampingnz.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrera.common.tools.Log;

import nz.co.brivonix.freecampingnz.R;

public class StatusView extends LinearLayout {
	
	public static enum StatusViewType {
		STATUS_VIEW_TYPE_ACTIVITY,
		STATUS_VIEW_TYPE_FINISH,
		STATUS_VIEW_TYPE_ERROR
	}

	
	public static enum StatusViewGravity {
		STATUS_VIEW_GRAVITY_UNDEFINED,
		STATUS_VIEW_GRAVITY_TOP,
		STATUS_VIEW_GRAVITY_CENTER,
		STATUS_VIEW_GRAVITY_BOTTOM
	}

	
	public StatusView(Context context){
		this(context, StatusViewGravity.STATUS_VIEW_GRAVITY_UNDEFINED, StatusViewType.STATUS_VIEW_TYPE_ACTIVITY);
	}
	/**
	 * Both fields are stored before init() because init() calls updateType(), which reads m_type;
	 * the gravity is only stored here and is not applied until setGravityType().
	 */
	public StatusView(Context context, StatusViewGravity gravityType, StatusViewType viewType) {
		super(context);
		m_gravity = gravityType;
		m_type = viewType;
		init();
	}
	public void setGravityType(StatusViewGravity gravity){
		m_gravity = gravity;
		updateGravity();
	}
	public void setType(StatusViewType type){
		m_type = type;
		updateType();
	}
	public void setText(String text){
		m_textView.setText(text);
	}
	public StatusViewType type(){
		return m_type;
	}
	/**
	 * The parent is later cast to ViewGroup for removal, so it must be the group that holds this
	 * view. Fill-after keeps the alpha at 1 once the fade ends.
	 */
	public void show(View parent){
		m_parent = parent; // we need the parent to remove from it.
		AnimationSet s = new AnimationSet(false);
		s.setFillAfter(true);
		s.setFillEnabled(true);
		Animation a = new AlphaAnimation(0.0f, 1.0f);
		a.setDuration(1000); //One second
		s.addAnimation(a);
		startAnimation(s);
		setVisibility(View.VISIBLE);
	}
	/**
	 * Both arguments are in seconds: hideAfter(3, 1) waits 3000 ms, then fades over 1000 ms. The
	 * runnable reads the field when it runs, so a later call changes the fade length of a pending
	 * hide.
	 */
	public void hideAfter(int seconds, int animationSeconds){
		m_hideAnimationDuration = animationSeconds;
		if(seconds == 0){
			hide(m_hideAnimationDuration);
		}
		else {
			new Handler().postDelayed(new Runnable(){
	            public void run() {
	            	hide(m_hideAnimationDuration);
	            }
	        }, seconds * 1000);
		}
	}
	/**
	 * Skips the fade entirely; it does nothing if show() was never called.
	 */
	public void hideNow(){
		if (m_parent != null) {
			((ViewGroup)m_parent).removeView(this);
		}
	}
	
	// Private members
	
	
	private static final int s_textViewId = 101010;
	private static final int s_imageViewId = 202020;
	private static final int s_activityViewId = 303030;

	private LinearLayout m_contentView;
	private TextView m_textView;
	private ImageView m_imageView;
	private ProgressBar m_activityView;
	
	/**
	 * m_parent is set only by show(); m_hideAnimationDuration is in seconds.
	 */
	private StatusViewGravity m_gravity;
	private StatusViewType m_type;
	private View m_parent;
	private int m_hideAnimationDuration;
	
	// Private methods

	private void init(){
		setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		setPadding(10, 10, 10, 10);
		setOrientation(LinearLayout.VERTICAL);
		
		m_contentView = new LinearLayout(getContext());
		m_contentView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		m_contentView.setPadding(5, 5, 5, 5);
		((LayoutParams)m_contentView.getLayoutParams()).gravity = Gravity.CENTER;
		addView(m_contentView);
		m_contentView.setMinimumHeight(60); // We always need at least 50px for Activity type
		m_contentView.setBackgroundResource(R.drawable.round_shape);
		
		
		m_activityView = new ProgressBar(getContext());
		// The fixed 50 by 50 spinner fits inside the row's 60 px minimum height.
		m_activityView.setLayoutParams(new LayoutParams(50, 50));
		((LayoutParams)m_activityView.getLayoutParams()).gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		m_activityView.setPadding(5, 5, 5, 5);
		m_contentView.addView(m_activityView);
		
		m_imageView = new ImageView(getContext());
		m_imageView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
		((LayoutParams)m_imageView.getLayoutParams()).gravity = Gravity.LEFT| Gravity.CENTER_VERTICAL;
		m_imageView.setPadding(5, 5, 5, 5);
		m_contentView.addView(m_imageView);
		// Must run after both the spinner and the image view exist, since updateType() touches
		// both.
		updateType();
		
		
		
		m_textView = new TextView(getContext());
		m_textView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		((LayoutParams)m_textView.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		m_textView.setTextSize(12);
		m_textView.setPadding(5, 5, 5, 5);
		m_textView.setTextColor(Color.WHITE);
		m_contentView.addView(m_textView);
		
		// Stays invisible until show() fades it in.
		setVisibility(View.INVISIBLE);
		
	}
	/**
	 * UNDEFINED leaves whatever gravity the params already have; BOTTOM, unlike TOP, adds no
	 * horizontal centring.
	 */
	private void updateGravity(){
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)getLayoutParams();
		switch(m_gravity){
		case STATUS_VIEW_GRAVITY_TOP:
			lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			break;
		case STATUS_VIEW_GRAVITY_CENTER:
			lp.gravity = Gravity.CENTER;
			break;
		case STATUS_VIEW_GRAVITY_BOTTOM:
			lp.gravity = Gravity.BOTTOM;
			break;
		case STATUS_VIEW_GRAVITY_UNDEFINED:
			break;
		}
	}
	/**
	 * For the activity type the icon is made INVISIBLE, so it still takes up layout space. For the
	 * other types the spinner is GONE and frees its space. Only ERROR and FINISH set an image.
	 */
	private void updateType(){
		if(m_type == StatusViewType.STATUS_VIEW_TYPE_ACTIVITY){
			m_activityView.setVisibility(View.VISIBLE);
			m_imageView.setVisibility(View.INVISIBLE);
			m_activityView.setEnabled(true);
			m_activityView.invalidate();
		}
		else {
			m_activityView.setVisibility(View.GONE);
			switch(m_type){
			case STATUS_VIEW_TYPE_ERROR:
				m_imageView.setImageResource(R.drawable.status_view_error);
				break;
			case STATUS_VIEW_TYPE_FINISH:
				m_imageView.setImageResource(R.drawable.status_view_done);
				break;
			}
			m_imageView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * The argument is converted to milliseconds. Fill-after keeps the view transparent until the
	 * delayed removal takes it out of the parent.
	 */
	private void hide(int seconds){
		AnimationSet s = new AnimationSet(false);
		s.setFillAfter(true);
		s.setFillEnabled(true);
		Animation a = new AlphaAnimation(1.0f, 0.0f);
		a.setDuration(seconds * 1000); 
		a.setAnimationListener(new Animation.AnimationListener() {
		    public void onAnimationStart(Animation animation) {
		    }
		    public void onAnimationRepeat(Animation animation) {
		    } 
		    public void onAnimationEnd(Animation animation) {
		    	hideAnimationSucceded();
		    }
		});
		s.addAnimation(a);
		startAnimation(s);
	}
	/**
	 * Removal is posted 500 ms later rather than done directly inside the animation-end callback.
	 */
	private void hideAnimationSucceded(){
		if(m_parent != null && this != null){
			Log.w("SR", "Try remove status view!");
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					((ViewGroup)m_parent).removeView(StatusView.this);
				}
		    }, 500);
		}
	}
}
