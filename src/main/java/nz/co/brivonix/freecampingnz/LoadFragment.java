/*
 * Shows offline map groups as a sectioned list. updateContent asks LocationsManager for the region
 * holding the device's location and asks FilesMapManager for the groups given that region's id, or
 * null when no region matches. It stores the result in mGroups, and the anonymous GroupListAdapter
 * reads that list for section counts, headers and rows. onCreateView registers the observer on the
 * files map URI and onDestroyView unregisters it, and each notification in between runs
 * updateContent again.
 */
package nz.co.brivonix.freecampingnz;

import android.app.Fragment;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import nz.co.brivonix.freecampingnz.support.GroupListAdapter;
import nz.co.brivonix.freecampingnz.support.LocationsManager;
import nz.co.brivonix.freecampingnz.view.FakeBackgroundView;
import nz.co.brivonix.freecampingnz.view.OfflineMapsCell;
import nz.co.brivonix.freecampingnz.view.OfflineMapsHeaderCell;
import nz.co.brivonix.freecampingnz.work.FilesMapManager;

/**
 * Offline maps list: the current region, the packs and the maps of each pack, one row per map
 * with its download controls. Rows follow every change of the files map table.
 */
public class LoadFragment extends Fragment {

	private View mView = null;
	private ListView mListView;
	/**
	 * Starts empty so the adapter's counts are valid before the first updateContent; this class
	 * only ever replaces the list, never edits it.
	 */
	private ArrayList<FilesMapManager.OfflineMapGroup> mGroups = new ArrayList<FilesMapManager.OfflineMapGroup>();

	private GroupListAdapter mAdapter = new GroupListAdapter() {
		@Override
		protected int getSectionsCount() {
			return mGroups.size();
		}

		@Override
		protected int getRowsCountInSection(int section) {
			// A section has one row per map id in its group.
			return mGroups.get(section).getMapIds().size();
		}

		@Override
		protected View getListViewHeader(int section, View reusableHeader, ViewGroup parent) {
			OfflineMapsHeaderCell cell = (OfflineMapsHeaderCell) reusableHeader;
			// A recycled header is reused; a new one is inflated only when the adapter passes
			// null.
			if (cell == null) {
				cell = (OfflineMapsHeaderCell) getActivity().getLayoutInflater().inflate(R.layout.offline_maps_header_cell, parent, false);
			}
			cell.getTitleView().setText(mGroups.get(section).getTitle());
			return cell;
		}

		@Override
		protected View getListViewCell(int section, int row, View reusableCell, ViewGroup parent) {
			OfflineMapsCell cell = (OfflineMapsCell) reusableCell;
			if (cell == null) {
				cell = (OfflineMapsCell) getActivity().getLayoutInflater().inflate(R.layout.offline_maps_cell, parent, false);
			}
			ArrayList<Long> ids = mGroups.get(section).getMapIds();
			// The row's map is looked up by its id through FilesMapManager each time the row is
			// bound.
			cell.setMap(FilesMapManager.getInstance().getOfflineMap(ids.get(row)));
			// Every row but the last in its section draws a bottom border: with 3 maps, rows 0 and
			// 1 get one and row 2 does not.
			cell.showBottomBorder(row < ids.size() - 1);
			return cell;
		}
	};

	/**
	 * Progress and status are written to the files map table while a map downloads; each change
	 * rebuilds the list on the main thread.
	 */
	private ContentObserver mFilesMapObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			updateContent();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("LoadFragment", "onCreateView()");
		mView = inflater.inflate(R.layout.fragment_load, null, false);
		// The list is found before the wrap below, because mView is then replaced by the wrapper
		// that the framework receives.
		mListView = (ListView) mView.findViewById(R.id.list);
		mView = FakeBackgroundView.appendFakeBg(mView, inflater);

		mListView.setAdapter(mAdapter);
		// Content is loaded once before the observer is registered, and changes after that point
		// trigger reloads.
		updateContent();
		// With notifyForDescendants true, changes to URIs beneath the files map URI also notify.
		App.getContext().getContentResolver().registerContentObserver(MediaProvider.URI_FILES_MAP, true, mFilesMapObserver);

		return mView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Pairs with the registration in onCreateView, so the observer stops calling updateContent
		// once the view is gone.
		App.getContext().getContentResolver().unregisterContentObserver(mFilesMapObserver);
	}

	private void updateContent() {
		// The current region group comes first when the device location lies in a known region.
		LocationsManager lm = LocationsManager.sharedManager();
		LocationsManager.RegionPolygon region = lm.getRegionPolygonForLocation(lm.getCurrentDeviceLocation());
		// null is passed as the region id when no region contains the location.
		ArrayList<FilesMapManager.OfflineMapGroup> groups = FilesMapManager.getInstance().getMapGroups(region != null ? region.id : null);

		// A null result becomes an empty list, so the adapter shows no rows instead of failing on
		// mGroups.size().
		mGroups = (groups != null) ? groups : new ArrayList<FilesMapManager.OfflineMapGroup>();
		mAdapter.notifyDataSetChanged();
	}
}
