/*
 * Searches camping objects by name as the user types. Each text change reschedules a search 500 ms
 * ahead, and releasing Enter runs it at once. Both paths go through the same Handler and runnable.
 * updateContentData reads all rows of t_objects through the app's media resolver, keeps names that
 * contain the typed text regardless of case, and refills one list in place. updateContent then
 * toggles the empty label and refreshes the adapter that wraps that list. Tapping a result asks
 * MainActivity to show that object on the map and hides the keyboard.
 */
package nz.co.brivonix.freecampingnz;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import nz.co.brivonix.freecampingnz.view.FakeBackgroundView;

public class SearchFragment extends Fragment {
	/**
	 * Debounce delay in milliseconds. If "lak" is typed with 200 ms between keys, only one search
	 * runs, 500 ms after the "k".
	 */
	private final static long TIME_DELAY_UPDATE_SEARCH = 500;

	/**
	 * A single list instance that the adapter also holds. It is cleared and refilled, never
	 * replaced, so the adapter always sees the current results.
	 */
	private ArrayList<ItemCamping> mArrItemCamping = new ArrayList<ItemCamping>();

	private View mView = null;
	private View mEmptyListViewLabel;
	private ListView mListView;
	private EditText mEditTextSerch;
	private Activity mFragmentActivity;

	/**
	 * Bound to the looper of the thread that creates the fragment, so posted searches run on that
	 * thread.
	 */
	private Handler mHandler = new Handler();
	private Runnable mRunnUpdateSearch = new Runnable() {
		@Override
		public void run() {
			updateContentData();
		}
	};

	private AdapterView.OnItemClickListener mOnItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {

			// pos indexes the shared list, so it maps to the result the user sees in that row.
			CampingAdapter adapter = (CampingAdapter) mListView.getAdapter();
			ItemCamping item = (ItemCamping) adapter.getItem(pos);

			MainActivity.getInstance().showOnMapObject(item.getId(),
					item.getLocation());

			InputMethodManager imm = (InputMethodManager) mFragmentActivity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditTextSerch.getWindowToken(), 0);
		}
	};

	private View.OnKeyListener mOnKey = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {

			// Only the release of Enter triggers a search, so each press searches once. Returning
			// false lets the EditText still handle the key.
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

					// Removing the callback first cancels any delayed search queued by typing, so
					// the query runs now and not again 500 ms later.
					mHandler.removeCallbacks(mRunnUpdateSearch);
					mHandler.post(mRunnUpdateSearch);
				}
			}

			return false;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i("SearchFragment", "onCreateView()");

		mView = inflater.inflate(R.layout.fragment_search, null, false);
		// The returned view may be a new root. setupUi looks views up in mView, so that root must
		// still contain the inflated layout.
		mView = FakeBackgroundView.appendFakeBg(mView, inflater);

		setupUi(mView, savedInstanceState);

		return mView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);

		// The activity is cached here because onStop and the item click use it to reach the input
		// method service.
		mFragmentActivity = getActivity();
	}

	@Override
	public void onStop() {
		super.onStop();

		InputMethodManager imm = (InputMethodManager) mFragmentActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard when the fragment leaves the screen.
		imm.hideSoftInputFromWindow(mEditTextSerch.getWindowToken(), 0);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-runs a non-empty search so the results reflect the current table. With empty text,
		// the list is left as it was.
		if (mEditTextSerch.getText().length() > 0) {
			updateContentData();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Must run before onResume or onStop, which both dereference mEditTextSerch. The parameters
	 * are not used; lookups go through mView.
	 */
	private void setupUi(View view, Bundle savedInstanceState) {
		mEmptyListViewLabel = mView.findViewById(R.id.search_emptyListViewLabel);

		mListView = (ListView) mView.findViewById(R.id.searchListView);

		mEditTextSerch = (EditText) mView.findViewById(R.id.search_editText);
		mEditTextSerch.setOnKeyListener(mOnKey);
		mEditTextSerch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each change cancels the pending search and schedules a new one, giving the
				// debounce described above.
				mHandler.removeCallbacks(mRunnUpdateSearch);
				mHandler.postDelayed(mRunnUpdateSearch, TIME_DELAY_UPDATE_SEARCH);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		mListView.setOnItemClickListener(mOnItemClick);
	}

	private void updateContentData() {		
		// clean items from array
		while (mArrItemCamping.size() > 0) {
			mArrItemCamping.remove(0);
		}

		// Empty text leaves the list empty, so updateContent shows the empty label.
		if (mEditTextSerch.getText().length() > 0) {
			App.AbsMediaResolver mr = App.getMediaResolver();
			Cursor c;
			// Filtering happens in Java, not SQL, so every row is read on each search. Columns are
			// read by position: 0 id, 1 name, 2 latitude, 3 longitude.
			String strSQL = "SELECT _id,name,latitude,longitude FROM t_objects";

			c = mr.rawQuery(strSQL, null);

			// Guards against a null or empty cursor. The do-while loop relies on moveToFirst
			// having positioned the cursor on a row.
			if (c != null && c.getCount() != 0 && c.moveToFirst()) {
				do {
					String name = c.getString(1);

					// Case-insensitive substring match: the text "lak" matches both "Lake Ohau"
					// and "BLAKE BAY".
					if (name.toLowerCase().contains(
							mEditTextSerch.getText().toString().toLowerCase())) {
						mArrItemCamping.add(new ItemCamping(name, c.getLong(0),
								new LatLng(c.getDouble(2), c.getDouble(3))));
					}

				} while (c.moveToNext());
			}

			// The cursor is closed as soon as the rows are copied, whether or not any matched.
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		updateContent();
	}

	private void updateContent() {
		// update empty view
		if (mArrItemCamping.size() > 0) {
			// Visibility is set only when it differs from the current value.
			if (mEmptyListViewLabel.getVisibility() != View.GONE) {
				mEmptyListViewLabel.setVisibility(View.GONE);
			}
		} else {
			if (mEmptyListViewLabel.getVisibility() != View.VISIBLE) {
				mEmptyListViewLabel.setVisibility(View.VISIBLE);
			}
		}

		if (mListView.getAdapter() != null) {
			// Once the adapter is set, notifying it is enough because its list is the shared one.
			((CampingAdapter) mListView.getAdapter()).notifyDataSetChanged();
		} else {
			// The first search creates the adapter over mArrItemCamping. Later searches only need
			// to notify it.
			mListView
					.setAdapter(new CampingAdapter(getActivity(), mArrItemCamping));
		}
	}

	/**
	 * Holds one search result: the object's name, its database id and its map position, which the
	 * click handler passes to MainActivity.
	 */
	class ItemCamping {
		private String mName;
		private long mId;
		private LatLng mLocation;

		public ItemCamping(String name, long id, LatLng location) {
			mName = name;
			mId = id;
			mLocation = location;
		}

		public LatLng getLocation() {
			return mLocation;
		}

		public String getName() {
			return mName;
		}

		public long getId() {
			return mId;
		}
	}

	/**
	 * Wraps the given list without copying it, so changes to that list show after
	 * notifyDataSetChanged. A null list is replaced by an empty one.
	 */
	class CampingAdapter extends BaseAdapter {
		private Context mContext;
		private ArrayList<ItemCamping> mArrItem;

		public CampingAdapter(Context context, ArrayList<ItemCamping> arrItem) {
			mContext = context;

			if (arrItem != null) {
				mArrItem = arrItem;
			} else {
				mArrItem = new ArrayList<ItemCamping>();
			}
		}

		@Override
		public int getCount() {
			return mArrItem.size();
		}

		@Override
		public Object getItem(int position) {
			return mArrItem.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is the position, not the database id. The click handler reads the
			// database id from the item itself.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(mContext);

			ItemCamping item = mArrItem.get(position);

			View view = null;
			TextView txtName;

			// Inflates only when no recycled row is offered. The name is always set, because a
			// reused row may still show an earlier result.
			if (convertView == null) {
				view = inflater.inflate(R.layout.item_search_list, parent,
						false);
			} else {
				view = convertView;
			}

			txtName = (TextView) view
					.findViewById(R.id.itemSearchList_TextView_nameCamping);
			txtName.setText(item.getName());

			return view;
		}
	}
}
