package nz.co.brivonix.freecampingnz.view;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.util.AttributeSet;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import nz.co.brivonix.freecampingnz.util.Utils;

/**
 * Map view kept over New Zealand: the camera target stays inside the MIN/MAX latitude and
 * longitude box and the zoom between MIN_ZOOM and getMaxZoom(). Reports onMapInitialized once per
 * init() and onPositionChanged after every camera change to its MapEventListener.
 */
public class RestrictedMapView extends MapView implements GoogleMap.OnCameraChangeListener {

	public interface MapEventListener {
		void onMapInitialized(RestrictedMapView mapView);
		void onPositionChanged(RestrictedMapView mapView);
	}

	/**
	 * South of the equator latitudes are negative, so MIN is the southern edge; the box spans 14
	 * degrees of each.
	 */
	public static final double MIN_LATITUDE  = -48.0;
	public static final double MAX_LATITUDE  = -34.0;
	// Longitudes in the 0..360 range that Utils.norm gives
	public static final double MIN_LONGITUDE = 165.0;
	public static final double MAX_LONGITUDE = 179.0;

	public static final int MIN_ZOOM = 5;
	public static final int MAX_ZOOM = 18;
	/** From this zoom on every campground gets its own marker; below it they are clustered. */
	public static final int ZOOM_IGNORE_CLUSTERS = 14;

	/** Online (base map) or offline (MBTiles overlay) map mode, shared by every map view. */
	public static boolean isMapOnline = true;

	private MapEventListener m_listener;
	private Handler m_handler;
	private boolean m_initialized = false;
	private boolean m_paused = false;

	private final Runnable m_reportInitialized = new Runnable() {
		@Override
		public void run() {
			m_initialized = true;
			if (m_listener != null) {
				m_listener.onMapInitialized(RestrictedMapView.this);
			}
			// The first camera of the map counts as a change, so markers get loaded.
			reportPositionChanged();
		}
	};

	public RestrictedMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RestrictedMapView(Context context, GoogleMapOptions options) {
		super(context, options);
	}

	public static int getMaxZoom() {
		return MAX_ZOOM;
	}

	public void setEventListener(MapEventListener listener) {
		m_listener = listener;
	}

	/**
	 * Puts the camera over New Zealand and starts watching it. onMapInitialized is posted, so the
	 * caller finishes wiring its views before it arrives.
	 */
	public void init(Activity activity) {
		getMap().setOnCameraChangeListener(this);
		// A camera already inside the box keeps its position and zoom.
		if (!isOnMap(getMap().getCameraPosition().target)) {
			// Centre of the box: (-48 + -34) / 2 = -41 and (165 + 179) / 2 = 172, at MIN_ZOOM.
			getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(
					new LatLng((MIN_LATITUDE + MAX_LATITUDE) / 2, (MIN_LONGITUDE + MAX_LONGITUDE) / 2), MIN_ZOOM));
		}
		// The report runs on the activity's main thread.
		m_handler = new Handler(activity.getMainLooper());
		// Calling init again before the report has run still gives a single report.
		m_handler.removeCallbacks(m_reportInitialized);
		m_handler.post(m_reportInitialized);
	}

	/**
	 * Stops reporting camera changes while paused; onResume starts again.
	 */
	public void deinit() {
		// Only reports stop here; the camera listener and the handler stay in place.
		m_paused = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		m_paused = false;
	}

	@Override
	public void onDestroy() {
		if (m_handler != null) {
			m_handler.removeCallbacks(m_reportInitialized);
		}
		// The camera listener is dropped before the map is destroyed, so no late change reaches
		// this view.
		getMap().setOnCameraChangeListener(null);
		super.onDestroy();
	}

	public void zoomIn() {
		getMap().animateCamera(CameraUpdateFactory.zoomIn());
	}

	public void zoomOut() {
		getMap().animateCamera(CameraUpdateFactory.zoomOut());
	}

	public boolean canZoomIn() {
		// Zoom is a float, so 17.5 can still zoom in; an overshoot past MAX_ZOOM is clamped in
		// onCameraChange.
		return getMap().getCameraPosition().zoom < getMaxZoom();
	}

	public boolean canZoomOut() {
		return getMap().getCameraPosition().zoom > MIN_ZOOM;
	}

	public boolean isLocationOnMap(Location location) {
		// A null location counts as off the map.
		return location != null && isOnMap(new LatLng(location.getLatitude(), location.getLongitude()));
	}

	public void moveToLocation(Location location) {
		// The location must not be null.
		moveToLocation(new LatLng(location.getLatitude(), location.getLongitude()));
	}

	public void moveToLocation(LatLng location) {
		getMap().animateCamera(CameraUpdateFactory.newLatLng(location));
	}

	/**
	 * A camera outside the box or zoom range is moved back inside; that move reports itself.
	 */
	@Override
	public void onCameraChange(CameraPosition position) {
		double lat = Math.max(MIN_LATITUDE, Math.min(MAX_LATITUDE, position.target.latitude));
		// Normalised so it compares with the 0..360 bounds; the clamped value stays in that range.
		double targetLng = Utils.norm(position.target.longitude);
		double lng = Math.max(MIN_LONGITUDE, Math.min(MAX_LONGITUDE, targetLng));
		// Math.max of an int and a float gives a float, so fractional zooms pass through
		// unchanged.
		float zoom = Math.max(MIN_ZOOM, Math.min(getMaxZoom(), position.zoom));
		// Only a clamped camera is moved. That move calls onCameraChange again, which now passes
		// and reports, so each camera change reports once.
		if (lat != position.target.latitude || lng != targetLng || zoom != position.zoom) {
			getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));
		} else {
			reportPositionChanged();
		}
	}

	private void reportPositionChanged() {
		// Nothing is reported before the posted init report has run, or while paused.
		if (m_initialized && !m_paused && m_listener != null) {
			m_listener.onPositionChanged(this);
		}
	}

	private static boolean isOnMap(LatLng latLng) {
		double lng = Utils.norm(latLng.longitude);
		return latLng.latitude >= MIN_LATITUDE && latLng.latitude <= MAX_LATITUDE && lng >= MIN_LONGITUDE && lng <= MAX_LONGITUDE;
	}
}
