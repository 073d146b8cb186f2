package nz.co.brivonix.freecampingnz.work.map;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * One marker of a loaded square: the ids it stands for (joined by ';' for a cluster), the options
 * built on the loader thread and, once added on the main thread, the marker itself.
 */
public class MarkerInfo {

	public String objectIds;
	public MarkerOptions options;
	/**
	 * Stays null until added on the main thread; check it before removing or updating the marker.
	 */
	public Marker marker;
}
