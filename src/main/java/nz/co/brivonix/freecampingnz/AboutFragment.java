/*
 * Shows the about screen as seven expandable sections inside a scroll view, and scrolls an
 * expanded section into view after a delay. onCreateView inflates the layout, and setupUi binds
 * the sections and stores them in m_sectionButtons in index order. It also attaches listeners
 * whose expand callback passes that index to scrollToItem. scrollToItem records the index in
 * m_focusedItem and posts one shared Runnable on m_handler, replacing any earlier post. When the
 * Runnable fires, scrollToItemAction looks up the section and scrolls to it, and any collapse
 * removes the pending Runnable.
 */
package nz.co.brivonix.freecampingnz;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.zenrera.common.tools.Log;

import java.util.ArrayList;

import nz.co.brivonix.freecampingnz.view.ExpandableButton;

public class  AboutFragment extends Fragment implements View.OnClickListener {

	private ScrollView m_scrollView;
	private View m_container;

	private ExpandableButton m_section1;
	private ExpandableButton m_section2;
	private ExpandableButton m_section3;
	private ExpandableButton m_section4;
	private ExpandableButton m_section5;
	private ExpandableButton m_section6;
	private ExpandableButton m_section7;

	/**
	 * A single Runnable, created on the first expand and reused after that. It reads m_focusedItem
	 * when it runs, so it scrolls to the last index set before the delay ends.
	 */
	private Runnable m_scrollToRunnable;
	/**
	 * Index into m_sectionButtons, from 0 to 6, written by scrollToItem and read by the delayed
	 * Runnable.
	 */
	private int m_focusedItem;
	/**
	 * Holds sections 1 to 7 in order, so list index i matches the index each listener passes to
	 * scrollToItem.
	 */
	private ArrayList<ExpandableButton> m_sectionButtons = new ArrayList<>();
	/**
	 * A Handler created with no arguments is bound to the looper of the thread that constructs the
	 * fragment, so the scroll runs on that thread.
	 */
	private Handler m_handler = new Handler();

	View mView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("AboutFragment", "onCreateView()");
		// The layout is inflated with no parent and not attached, so the fragment machinery
		// attaches the returned view.
		mView = inflater.inflate(R.layout.about, null, false);

		setupUi(mView, savedInstanceState);

		return mView;
	}

    private void setupUi(View mView, Bundle savedInstanceState) {

        m_scrollView = (ScrollView) mView.findViewById(R.id.scrollView);
        m_container = mView.findViewById(R.id.aboutSectionsContainer);

        m_section1 = (ExpandableButton) mView.findViewById(R.id.aboutSection1);
        m_section2 = (ExpandableButton) mView.findViewById(R.id.aboutSection2);
        m_section3 = (ExpandableButton) mView.findViewById(R.id.aboutSection3);
        m_section4 = (ExpandableButton) mView.findViewById(R.id.aboutSection4);
        m_section5 = (ExpandableButton) mView.findViewById(R.id.aboutSection5);
        m_section6 = (ExpandableButton) mView.findViewById(R.id.aboutSection6);
        m_section7 = (ExpandableButton) mView.findViewById(R.id.aboutSection7);

        // Cleared first so that a second onCreateView, which inflates a new view, does not leave
        // the old view's buttons ahead of the new ones and shift every index.
        m_sectionButtons.clear();
        m_sectionButtons.add(m_section1);
        m_sectionButtons.add(m_section2);
        m_sectionButtons.add(m_section3);
        m_sectionButtons.add(m_section4);
        m_sectionButtons.add(m_section5);
        m_sectionButtons.add(m_section6);
        m_sectionButtons.add(m_section7);

        // The listeners differ only in their index. Expand schedules a scroll to that section, and
        // collapse cancels any pending scroll, including one scheduled by a different section.
        m_section1.setOnExpandListener(new ExpandableButton.OnExpandListener() {
            @Override
            public void onExpand(View handle, View content) {
                scrollToItem(0);
            }

            @Override
            public void onCollapse(View handle, View content) {

                cancelScrollToItemAction();
            }
        });

        m_section2.setOnExpandListener(new ExpandableButton.OnExpandListener() {
            @Override
            public void onExpand(View handle, View content) {
                scrollToItem(1);
            }

            @Override
            public void onCollapse(View handle, View content) {

                cancelScrollToItemAction();
            }
        });

        m_section3.setOnExpandListener(new ExpandableButton.OnExpandListener() {
            @Override
            public void onExpand(View handle, View content) {
                scrollToItem(2);
            }

            @Override
            public void onCollapse(View handle, View content) {

                cancelScrollToItemAction();
            }
        });

        m_section4.setOnExpandListener(new ExpandableButton.OnExpandListener() {
            @Override
            public void onExpand(View handle, View content) {
                scrollToItem(3);
            }

            @Override
            public void onCollapse(View handle, View content) {

                cancelScrollToItemAction();
            }
        });

        m_section5.setOnExpandListener(new ExpandableButton.OnExpandListener() {
            @Override
            public void onExpand(View handle, View content) {
                scrollToItem(4);
            }

            @Override
            public void onCollapse(View handle, View content) {

                cancelScrollToItemAction();
            }
        });

        m_section6.setOnExpandListener(new ExpandableButton.OnExpandListener() {
            @Override
            public void onExpand(View handle, View content) {
                scrollToItem(5);
            }

            @Override
            public void onCollapse(View handle, View content) {

                cancelScrollToItemAction();
            }
        });

        m_section7.setOnExpandListener(new ExpandableButton.OnExpandListener() {
            @Override
            public void onExpand(View handle, View content) {
                scrollToItem(6);
            }

            @Override
            public void onCollapse(View handle, View content) {

                cancelScrollToItemAction();
            }
        });
    }

	/**
	 * Schedules a delayed scroll so that the expanded section becomes visible.
	 * 
	 * @param item
	 *            index of the section that should be made visible
	 */
	private void scrollToItem(int item) {
		// Stored before rescheduling. Expanding section 3 and then section 5 within 500 ms removes
		// the first post, so the view scrolls only once, to index 4.
		m_focusedItem = item;

		if (m_scrollToRunnable != null) {
			// if this action is already scheduled, reschedule it
			m_handler.removeCallbacks(m_scrollToRunnable);
		} else {
			// Created once. The removeCallbacks calls can only find the post because this same
			// instance is what gets posted each time.
			m_scrollToRunnable = new Runnable() {
				@Override
				public void run() {
					scrollToItemAction(m_focusedItem);
				}
			};
		}

		// schedule an action to scroll to focused item in 500 milliseconds
		m_handler.postDelayed(m_scrollToRunnable, 500);
	}

	/**
	 * This method cancels previously scheduled scroll to action
	 */
	private void cancelScrollToItemAction() {
		// The Runnable is null until the first expand, and then no scroll is pending.
		if (m_scrollToRunnable != null) {
			m_handler.removeCallbacks(m_scrollToRunnable);
		}
	}

	/**
	 * This method implements the scrolling of the view to focused item
	 * 
	 * @param item
	 *            the section to focus
	 */
	private void scrollToItemAction(int item) {
		// Reads the field rather than the parameter; the Runnable passes the field, so both hold
		// the same index. get throws if the index is outside 0 to 6.
		ExpandableButton sectionToFocus = m_sectionButtons.get(m_focusedItem);

		// getTop is relative to the view's parent, so the container's own top is added. For
		// example, a container top of 120 and a section top of 300 give a scroll to y = 420.
		int positionY = m_container.getTop() + sectionToFocus.getTop();

		// Logs the section as a 1-based number.
		Log.d("About", "On section: " + (m_focusedItem + 1) + ". PositionY= " + positionY);

		m_scrollView.scrollTo(0, positionY);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This fragment adds no items to the options menu.
		setHasOptionsMenu(false);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.aboutSection1:
			// Scrolls to the section's own top alone, without the container offset that
			// scrollToItemAction adds.
			m_scrollView.scrollTo(0, m_section1.getTop());
			break;
		}
	}
}
