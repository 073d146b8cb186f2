/*
 * A panel for a tapped map cluster: a header with the number of experiences, a zoom-in button, and
 * a list of the experiences. setExperiencesIds stores the ids and location, then refreshes the
 * header and list. The first call installs the list's click listener and adapter; later calls
 * notify the existing adapter. For each visible row the adapter queries the local database through
 * App's media resolver for the name, ranking and review count. Zoom taps and row taps go to the
 * MapClusterInfoWindowListener as callbacks carrying the experience id.
 */
package nz.co.brivonix.freecampingnz.view;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrera.common.tools.Log;
import com.google.android.gms.maps.model.LatLng;

import nz.co.brivonix.freecampingnz.App;
import nz.co.brivonix.freecampingnz.R;
import nz.co.brivonix.freecampingnz.util.Utils;

public class MapClusterInfoWindow extends FrameLayout implements View.OnClickListener {

	public interface MapClusterInfoWindowListener {
		public void onZoomIn();
		public void onShowCampgroundDetails(long experienceId);
	}
	
	private Button m_zoomInButton;
	private TextView m_headerTitleView;
	private ListView m_experiencesListView;
	/**
	 * Ids are kept as strings for the query arguments and parsed with Long.parseLong on a tap, so
	 * each must be a decimal number.
	 */
	private String[] m_experiencesIds;
	/**
	 * Only stored and handed back through getLocation; nothing here uses it to draw.
	 */
	private LatLng m_location;
	
	private MapClusterInfoWindowListener m_listener;
	
	public MapClusterInfoWindow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		m_zoomInButton = (Button)findViewById(R.id.zoomInButton);
		m_headerTitleView = (TextView)findViewById(R.id.headerTitle);
		m_experiencesListView = (ListView)findViewById(R.id.experiencesListView);
		
		m_zoomInButton.setOnClickListener(this);
	}
	
	/**
	 * The array is stored as given and read at click and draw time, so it must not be changed
	 * while shown. The view must already be inflated, since updateContent uses the found child
	 * views.
	 */
	public void setExperiencesIds(String[] ids, LatLng location) {
		m_experiencesIds = ids;
		m_location = location;
		updateContent();
	}
	
	public void setListener(MapClusterInfoWindowListener listener) {
		m_listener = listener;
	}
	
	public LatLng getLocation() {
		return m_location;
	}
	
	//Private
	
	private void updateContent() {
		
		// The localized pattern receives the id count as its single argument, for example 5 when
		// five ids are set.
		String headerTitle = String.format(Utils.getStringWithKey("map_cluster_info_header_title"), m_experiencesIds.length);
		m_headerTitleView.setText(headerTitle);
		
		// The adapter reads m_experiencesIds on each call, so with an adapter already set,
		// notifying it of the change shows the new ids; the list also scrolls back to the top.
		if(m_experiencesListView.getAdapter() != null)
		{
			((BaseAdapter)m_experiencesListView.getAdapter()).notifyDataSetChanged();
			m_experiencesListView.setSelection(0);
		}
		else
		{
			m_experiencesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
					if(m_listener != null)
					{
						// The row position indexes the current id array directly, matching the
						// adapter, whose row count is the array length.
						long experienceId = Long.parseLong(m_experiencesIds[pos]);
						
						m_listener.onShowCampgroundDetails(experienceId);
					}
				}
				
			});
			m_experiencesListView.setAdapter(new BaseAdapter() {
				
				@Override
				public long getItemId(int position) {
					// Every row reports id 0; the click handler uses the position instead.
					return 0;
				}
				
				@Override
				public Cursor getItem(int position) {
					String id = m_experiencesIds[position];
					
					String query = "SELECT t_objects._id,t_objects.ranking,t_objects.name,(SELECT COUNT(*) FROM t_rankings WHERE object_id=?) FROM t_objects WHERE _id=?";
					
					
					App.AbsMediaResolver mr = App.getMediaResolver();
					Cursor c = mr.rawQuery(query, new String[] { id, id });
					
					// Anything but exactly one row, whether none or duplicates, yields null after
					// the cursor is closed.
					if(c == null || c.getCount() != 1 || !c.moveToFirst())
					{
						if(c != null && !c.isClosed())
							c.close();
						c = null;
					}
					return c;
				}
				
				@Override
				public int getCount() {
					return m_experiencesIds.length;
				}
				
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// A recycled row comes back as convertView and is reused; only a null one
					// causes a new inflation.
					ExperienceInfoWindowCell cell = (ExperienceInfoWindowCell)convertView;
					if(cell == null)
					{
						LayoutInflater inflater = (LayoutInflater)App.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View v = inflater.inflate(R.layout.experience_info_window_cell, parent, false);
						cell = (ExperienceInfoWindowCell)v;
					}
					
					// An id with no row (removed by an update while its marker stayed) gets a
					// row with no name.
					Cursor c = getItem(position);
					if(c == null)
					{
						cell.getTitleView().setText("");
						return cell;
					}
					
					cell.getTitleView().setText(c.getString(2));
					
					ExperienceRankingProgress rankingProgress = cell.getRankingProgressView();
					// The ranking is shown both as progress and as a percentage, so 80 gives
					// progress 80 and the text "80%".
					rankingProgress.getProgressBar().setProgress(c.getInt(1));
					rankingProgress.getRightTextView().setText(String.valueOf(c.getInt(1)) + "%");
					
					String one = Utils.getStringWithKey("experience_info_count_reviews_title_one");
					String many = Utils.getStringWithKey("experience_info_count_reviews_title_many");
					
					
					// declensionNumber picks a form by the review count, with the many pattern
					// filling both of its last slots; the chosen pattern then receives the count
					// as text.
					String str = String.format(Utils.declensionNumber(c.getInt(3), one, many, many), String.valueOf(c.getInt(3)));
					
					rankingProgress.getLeftTextView().setText(str);
					
					// Odd positions get the light background, giving alternating rows.
					cell.setBackgroundLight((position%2) != 0);
					// Closes the cursor getItem opened for this row.
					c.close();
					return cell;
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		// Only the zoom button registers this listener, so it is the only case handled.
		switch (v.getId()) {
		case R.id.zoomInButton:
			if(m_listener != null)
			{
				m_listener.onZoomIn();
			}
			Log.d("MapClusterInfoWindow", "zoom in action");
			break;
		}
	}
}
