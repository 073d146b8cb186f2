/*
 * Keeps map markers in step with the camera by dividing the region into a grid of squares whose
 * size depends on zoom, loading each visible square once and removing the markers of stale
 * squares. Map events arrive on the main thread, where updateMarkers reads the visible bounds and
 * posts processMoving to a private looper thread that creates one SquareLoader per new square. A
 * zoom change or refresh cancels every current loader, parks the loaders in mLastSquares and runs
 * the update again; their markers are removed on the main thread after the next square's first
 * batch is added, or on the next cancel. Nothing is drawn until onMapInitialized has set mMap.
 */
package nz.co.brivonix.freecampingnz.work.map;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import nz.co.brivonix.freecampingnz.util.Utils;
import nz.co.brivonix.freecampingnz.view.RestrictedMapView;

public class MarkersManager implements RestrictedMapView.MapEventListener, SquareLoader.SquareLoadListener {

	/**
	 * Maximum markers added to the map by one main-thread message in processAddingMarkers.
	 */
	private static final int MARKERS_BATCH_COUNT = 200;
	/**
	 * Elementary cells across one square at the highest zoom, and the divisor SquareLoader uses to
	 * turn a square width into its cluster block size.
	 */
	static final int ELEMENTARY_SQ_COUNT = 16;


	private static final String TAG = MarkersManager.class.getSimpleName();
	/**
	 * Built eagerly in static initialization, so its looper thread starts the first time the class
	 * is used.
	 */
	private static MarkersManager sInstance = new MarkersManager();
	/**
	 * Square width in degrees for each zoom level; the other table holds the same widths in
	 * elementary cells.
	 */
	private static double[] sWidthByZoom;
	private static int[] sWidthByZoomEl;

	/**
	 * Width of one elementary cell in degrees; latitude and longitude use the same value.
	 */
	private static double MIN_SQ_WIDTH;

	private int[] mExperienceIds;

	public static MarkersManager getInstance() {
		return sInstance;
	}

	/**
	 * Handler of the private looper thread; null until mLoopInitLatch is released.
	 */
	private Handler mInternalHanler;

	private GoogleMap mMap;
	private int mLastZoom = -1;
	private HashMap<Point, SquareLoader> mCurrentSquares = new HashMap<>();
	/**
	 * Squares cancelled at the last zoom change or refresh whose markers may still be on the map;
	 * volatile because both threads set and read it.
	 */
	private volatile HashMap<Point, SquareLoader> mLastSquares = null;

	/**
	 * Bound to the looper of the thread that first loads this class, because sInstance is built in
	 * the static initializer; all marker additions and removals are posted here.
	 */
	private Handler mMainHanler = new Handler();
	private CountDownLatch mLoopInitLatch = new CountDownLatch(1);

	// Square width per zoom level, halving with each level; at max zoom a square is ELEMENTARY_SQ_COUNT elementary cells wide
	static {
		int max = RestrictedMapView.MAX_ZOOM;
		int min = RestrictedMapView.MIN_ZOOM;

		sWidthByZoom = new double[max + 1];
		sWidthByZoomEl = new int[max + 1];
		// The larger of the two spans, so at MIN_ZOOM one square covers the whole region.
		double width = Math.max(RestrictedMapView.MAX_LATITUDE - RestrictedMapView.MIN_LATITUDE,
		                        RestrictedMapView.MAX_LONGITUDE - RestrictedMapView.MIN_LONGITUDE);
		for (int n = min; n <= max; n++) {
			sWidthByZoom[n] = width;
			width /= 2;
		}
		MIN_SQ_WIDTH = sWidthByZoom[max] / ELEMENTARY_SQ_COUNT;

		// Example: with a maximum zoom of 20, index 20 holds 16, index 19 holds 32 and index 18
		// holds 64; entries below MIN_ZOOM stay 0, which processMoving checks.
		sWidthByZoomEl[max] = ELEMENTARY_SQ_COUNT;
		for (int n = max - 1; n >= min; n--) {
			sWidthByZoomEl[n] = sWidthByZoomEl[n + 1] * 2;
		}
	}

	/**
	 * Starts a lower-priority thread with its own looper, so processMoving runs there and
	 * SquareLoaders built there post their callbacks back to it.
	 */
	private MarkersManager() {
		new Thread() {
			@Override
			public void run() {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);
				Looper.prepare();
				mInternalHanler = new Handler();
				mLoopInitLatch.countDown();
				Looper.loop();
			}
		}.start();
	}

	/**
	 * Row of the elementary cell containing lat, counted from MIN_LATITUDE; the cast truncates
	 * toward zero, so a value just below the minimum also gives 0.
	 */
	public static int calcLatitudeSq(double lat) {
		return (int) ((lat - RestrictedMapView.MIN_LATITUDE) / MIN_SQ_WIDTH);
	}
	
	public static int calcLongitudeSq(double lng) {
		return (int) ((lng - RestrictedMapView.MIN_LONGITUDE) / MIN_SQ_WIDTH);
	}

	/**
	 * Cancels every current square, then asks for the visible area again on the main thread so
	 * that all squares reload.
	 */
	public void refreshMarkers() {
		processCancelling();
		mMainHanler.post(new Runnable() {

			@Override
			public void run() {
				updateMarkers();
			}
		});
	}

	/**
	 * Stores the ids that new loaders receive; null makes them use the filter-based query.
	 */
	public void refreshMarkers(int[] experienceIds) {
		mExperienceIds = experienceIds;
		processCancelling();
		mMainHanler.post(new Runnable() {

			@Override
			public void run() {
				updateMarkers();
			}
		});
	}

	@Override
	public void onPositionChanged(RestrictedMapView mapView) {
		updateMarkers();
	}

	/**
	 * Must run on the main thread because it reads the camera and projection; it takes the
	 * bounding box of the four corners of the visible region (longitudes passed through
	 * Utils.norm), since a rotated or tilted view is not axis-aligned.
	 */
	private void updateMarkers() {
		if (mMap != null) {
			final float zoom = mMap.getCameraPosition().zoom;
			VisibleRegion reg = mMap.getProjection().getVisibleRegion();
			final double left = Math.min(Math.min(Utils.norm(reg.farLeft.longitude), Utils.norm(reg.nearLeft.longitude)),
			                             Math.min(Utils.norm(reg.farRight.longitude), Utils.norm(reg.nearRight.longitude)));
			final double right = Math.max(Math.max(Utils.norm(reg.farLeft.longitude), Utils.norm(reg.nearLeft.longitude)),
			                              Math.max(Utils.norm(reg.farRight.longitude), Utils.norm(reg.nearRight.longitude)));
			final double top = Math.max(Math.max(reg.farLeft.latitude, reg.nearLeft.latitude),
			                            Math.max(reg.farRight.latitude, reg.nearRight.latitude));
			final double bottom = Math.min(Math.min(reg.farLeft.latitude, reg.nearLeft.latitude),
			                               Math.min(reg.farRight.latitude, reg.nearRight.latitude));
			mInternalHanler.post(new Runnable() {

				@Override
				public void run() {
					processMoving(zoom, left, right, top, bottom);
				}
			});
		}
	}

	/**
	 * Runs on the looper thread. When the rounded zoom changes, this pass only cancels and
	 * schedules another pass, so squares are built only on a pass where the zoom matches
	 * mLastZoom. Example: with 64-cell squares, viewport cells 100 to 250 across give square
	 * columns 1 to 3.
	 */
	private synchronized void processMoving(float zoomf, double left, double right, double top, double bottom) {
		Log.d("MarkersManager", ">>>>>>>>>> processMoving <<<<<<<<<<");
		Log.d("MarkersManager", ">>   experienceIds=" + mExperienceIds);
		Log.d("MarkersManager", ">>   zoom=" + zoomf);
		Log.d("MarkersManager", ">>   left=" + left);
		Log.d("MarkersManager", ">>   top=" + top);
		Log.d("MarkersManager", ">>   bottom=" + bottom);
		Log.d("MarkersManager", "------------------------------------");

		if (!looperReady()) {
			return;
		}
		int zoom = Math.round(zoomf);
		if (zoom > RestrictedMapView.getMaxZoom()) zoom = RestrictedMapView.getMaxZoom();

		if (zoom != mLastZoom) {
			processZoomChanged(zoom);
			return;
		}


		final int leftEl = calcLongitudeSq(left);
		final int rightEl = calcLongitudeSq(right);
		final int topEl = calcLatitudeSq(top);
		final int bottomEl = calcLatitudeSq(bottom);
		final int sqWidthEl = sWidthByZoomEl[zoom];
		// Zero for a zoom below MIN_ZOOM, which would otherwise divide by zero.
		if (sqWidthEl == 0) {
			return;
		}
		int sqLeftEl = leftEl / sqWidthEl;
		int sqRightEl = rightEl / sqWidthEl;
		int sqTopEl = topEl / sqWidthEl;
		int sqBottomEl = bottomEl / sqWidthEl;

		for (int n = sqLeftEl; n <= sqRightEl; n++) {
			// Rows run from bottom to top because the latitude index grows northward.
			for (int j = sqBottomEl; j <= sqTopEl; j++) {
				Point point = new Point(n, j);
				SquareLoader loader = mCurrentSquares.get(point);
				// Squares already present are skipped, so panning loads only newly exposed
				// squares.
				if (loader == null) {
					loader = new SquareLoader(this, sqWidthEl, point, zoom, mExperienceIds);
					mCurrentSquares.put(point, loader);
					loader.load();
				}
			}
		}

		mLastZoom = zoom;
	}

	/**
	 * Records the new zoom before posting, so the repeated update passes the zoom check and loads
	 * squares.
	 */
	private void processZoomChanged(int zoom) {
		processCancelling();
		mLastZoom = zoom;
		mMainHanler.post(new Runnable() {

			@Override
			public void run() {
				updateMarkers();
			}
		});
	}

	/**
	 * Current squares move to mLastSquares, and their markers stay on the map until removed on the
	 * next call. Synchronized with processMoving and processRemoving, as it is also called from the
	 * main thread.
	 */
	private synchronized void processCancelling() {
		for (Point point : mCurrentSquares.keySet()) {
			SquareLoader loader = mCurrentSquares.get(point);
			if (loader != null) {
				loader.cancel();
			}
		}
		// Removing first drops the previous mLastSquares, so at most one old generation of markers
		// stays on the map.
		processRemoving();
		mLastSquares = mCurrentSquares;
		mCurrentSquares = new HashMap<>();
	}

	/**
	 * Collects the markers of parked squares and posts their removal to the main thread; clearing
	 * mLastSquares makes a second call do nothing.
	 */
	private synchronized void processRemoving() {
		if (mLastSquares != null) {
			final ArrayList<Marker> list = getOldMarkers();
			mLastSquares = null;
			mMainHanler.post(new Runnable() {

				@Override
				public void run() {
					for (Marker m : list)
						m.remove();
				}
			});
		}
	}

	/**
	 * Caller holds the lock and has checked that mLastSquares is non-null; a square whose markers
	 * were never added gives nothing, because info.marker is still null.
	 */
	private ArrayList<Marker> getOldMarkers() {
		ArrayList<Marker> list = new ArrayList<>();
		for (Point point : mLastSquares.keySet()) {
			SquareLoader loader = mLastSquares.get(point);
			if (loader != null) {
				loader.cancel();
				ArrayList<MarkerInfo> mm = loader.getMarkers();
				if (mm != null) {
					for (final MarkerInfo info : mm) {
						if (info.marker != null) list.add(info.marker);
					}
				}
			}
		}
		return list;
	}

	/**
	 * Reached on the looper thread through onLoadSuccess. The previous generation is removed only
	 * after the new batch has been queued, so old markers disappear right after the first new
	 * batch is drawn.
	 */
	private void processAddingMarkers(final SquareLoader loader) {
		if (loader.isCancelled()) {
			return;
		}
		final ArrayList<MarkerInfo> markers = loader.getMarkers();
		if (markers != null) {
			final int l = markers.size();
			// Markers are added in batches so the main thread is not blocked for long
			mMainHanler.post(new Runnable() {

				// Progress kept across runs of this one Runnable, which reposts itself; for
				// example, 450 markers are added in batches of 200, 200 and 50.
				int from = 0;

				@Override
				public void run() {
					if (loader.isCancelled()) {
						return;
					}
					int to = from + MARKERS_BATCH_COUNT;
					if (to > l) {
						to = l;
					}

					MarkerInfo info;
					for (int n = from; n < to; n++) {
						info = markers.get(n);
						info.marker = mMap.addMarker(info.options);
						// Options are dropped once the marker exists.
						info.options = null;
					}
					Log.d(TAG, "LOADED : " + (to - from));
					from = to;
					if (from < l) {
						mMainHanler.post(this);
					}
				}
			});
			processRemoving();
		}
	}

	@Override
	public void onMapInitialized(RestrictedMapView mapView) {
		if (!looperReady()) {
			return;
		}
		// A different map instance makes every loaded square stale, so all of them are cancelled
		// before the switch.
		if (mMap != mapView.getMap()) {
			processCancelling();
		}
		mMap = mapView.getMap();
	}

	/**
	 * Blocks until the looper thread has created its handler; returns false only if interrupted.
	 */
	private boolean looperReady() {
		try {
			mLoopInitLatch.await();
			return true;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void onLoadSuccess(SquareLoader loader) {
		processAddingMarkers(loader);
	}

	@Override
	public void onLoadFailed(SquareLoader loader) {
	}

	@Override
	public void onLoadCancelled(SquareLoader loader) {
	}
}
