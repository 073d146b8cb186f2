package nz.co.brivonix.freecampingnz.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A section whose first child is the header (handle) and second the body (content). Tapping the
 * header shows or hides the body and tells the listener. The body starts hidden.
 */
public class ExpandableButton extends LinearLayout implements View.OnClickListener {

	public interface OnExpandListener {
		void onExpand(View handle, View content);

		void onCollapse(View handle, View content);
	}

	private View m_handle;
	private View m_content;
	private OnExpandListener m_listener;

	public ExpandableButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		m_handle = getChildAt(0);
		m_content = getChildAt(1);
		// Needs at least two children: with one, getChildAt(1) is null and this line throws.
		// Tapping any other child does nothing.
		m_content.setVisibility(GONE);
		m_handle.setOnClickListener(this);
	}

	public void setOnExpandListener(OnExpandListener listener) {
		m_listener = listener;
	}

	@Override
	public void onClick(View v) {
		// Anything but VISIBLE (GONE or INVISIBLE) counts as collapsed, so the tap expands.
		boolean expand = m_content.getVisibility() != VISIBLE;
		m_content.setVisibility(expand ? VISIBLE : GONE);
		// The listener is told after the visibility has changed, so it sees the new state.
		if (m_listener != null) {
			if (expand) {
				m_listener.onExpand(m_handle, m_content);
			} else {
				m_listener.onCollapse(m_handle, m_content);
			}
		}
	}
}
