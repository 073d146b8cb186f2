package nz.co.brivonix.freecampingnz.work.map;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import nz.co.brivonix.freecampingnz.R;
import nz.co.brivonix.freecampingnz.work.PrefsManager;

/**
 * Builds the options of a map marker from one row of SquareLoader's query.
 */
public class MarkerCreator {

	/**
	 * Ranking from which a campground counts as top ranked (as the top ranked filter).
	 */
	private static final int TOP_RANKING = 80;

	/**
	 * The title carries the object ids (several joined by ';' for a cluster); the marker click
	 * handler reads them back from it.
	 */
	public static MarkerOptions createMarkerOptions(double lng, double lat, int type, int ranking, int count,
	                                                String ids, int price, int topRanking, long free) {
		// LatLng takes latitude first, while this method's arguments give longitude first.
		return new MarkerOptions()
				.position(new LatLng(lat, lng))
				.title(ids)
				.icon(BitmapDescriptorFactory.fromResource(iconFor(type, ranking, count, price, topRanking, free)));
	}

	private static int iconFor(int type, int ranking, int count, int price, int topRanking, long free) {
		// A cluster shows its best ranking, a single object its own.
		if (count > 1) {
			// A cluster (count above 1) shows only whether its best ranking reaches TOP_RANKING;
			// its type and price are ignored.
			return topRanking >= TOP_RANKING ? R.drawable.marker_cluster_top : R.drawable.marker_cluster;
		}
		switch (type) {
			case PrefsManager.OBJECT_TYPE_CAMPGROUNDS:
				// Checked first, so ranking wins over price: a free campground ranked 85 gets the
				// top icon. The bound is inclusive, so 80 counts.
				if (ranking >= TOP_RANKING) return R.drawable.marker_campground_top;
				// Either a non-zero free flag or the free price gives the free icon.
				if (free != 0 || price == PrefsManager.OBJECT_PRICE_FREE) return R.drawable.marker_campground_free;
				if (price == PrefsManager.OBJECT_PRICE_PREMIUM) return R.drawable.marker_campground_premium;
				return R.drawable.marker_campground;
			case PrefsManager.OBJECT_TYPE_DUMP:             return R.drawable.marker_dump;
			case PrefsManager.OBJECT_TYPE_VISITOR_CENTRE:   return R.drawable.marker_visitor_centre;
			case PrefsManager.OBJECT_TYPE_TOP:              return R.drawable.marker_activity;
			case PrefsManager.OBJECT_TYPE_PETROL_STATION:   return R.drawable.marker_petrol_station;
			case PrefsManager.OBJECT_TYPE_SUPERMARKET:      return R.drawable.marker_supermarket;
			case PrefsManager.OBJECT_TYPE_FREE_WIFI:        return R.drawable.marker_free_wifi;
			// Any unlisted type gets the generic icon.
			default:                                        return R.drawable.marker_other;
		}
	}
}
