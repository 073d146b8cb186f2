/*
 * Loads the markers for one grid square on a shared single-thread executor and reports the result
 * to a listener. The constructor fixes the square's bounds in elementary cells and captures a
 * Handler on the calling thread's looper, so every callback is posted back to that thread. Loader
 * builds an SQL query over t_objects, restricted either to given ids or to the current
 * PrefsManager filter, that returns one row per object or averaged clusters depending on zoom;
 * each row becomes a MarkerInfo with options from MarkerCreator. cancel may be called from another
 * thread at any time, and the volatile flag is checked while rows are read and again before
 * results are published.
 */
package nz.co.brivonix.freecampingnz.work.map;

import android.database.Cursor;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import nz.co.brivonix.freecampingnz.App;
import nz.co.brivonix.freecampingnz.view.RestrictedMapView;
import nz.co.brivonix.freecampingnz.work.PrefsManager;
import nz.co.brivonix.freecampingnz.work.UpdateManager;

public class SquareLoader {

	private static final String TAG = SquareLoader.class.getSimpleName();

	private SquareLoadListener mManager;
	/**
	 * Right and top are exclusive upper bounds in the query.
	 */
	private int mLeftEl, mRightEl, mTopEl, mBottomEl;
	private int mZoomLevel;
	private volatile boolean mIsCancelled = false;
	/**
	 * Empty until success replaces it with the loaded list on the handler thread.
	 */
	private ArrayList<MarkerInfo> mMarkers = new ArrayList<>();

	/**
	 * A Handler built with no argument binds to the constructing thread's looper, so that thread
	 * must have one.
	 */
	private Handler mHandler;

	/**
	 * Square width in elementary cells, which also sets the cluster block size.
	 */
	private int mSqWidthEl;

	private int[] mExperienceIds;

	/**
	 * A single worker thread, so squares are queried one after another.
	 */
	private static Executor sDbExecutor = Executors.newFixedThreadPool(1);

	static {
		// Queued first, so the pool's only thread lowers its priority before any load runs.
		sDbExecutor.execute(new Runnable() {

			@Override
			public void run() {
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			}
		});
	}

	/**
	 * Callbacks arrive on the thread whose Handler the loader captured; success and failure are
	 * dropped if the loader has been cancelled by then.
	 */
	public interface SquareLoadListener {

		void onLoadSuccess(SquareLoader loader);

		void onLoadFailed(SquareLoader loader);

		void onLoadCancelled(SquareLoader loader);
	}

	/**
	 * Example: point (2,1) with width 64 spans longitude cells 128 to 192 and latitude cells 64 to
	 * 128.
	 */
	public SquareLoader(SquareLoadListener manager, int sqWidthEl, Point point, int zoom, int[] experienceIds) {
		mManager = manager;
		mSqWidthEl = sqWidthEl;

		// Bounds of the square in elementary cells
		mLeftEl = point.x * sqWidthEl;
		mRightEl = (point.x + 1) * sqWidthEl;
		mTopEl = (point.y + 1) * sqWidthEl;
		mBottomEl = point.y * sqWidthEl;
		mZoomLevel = zoom;
		mExperienceIds = experienceIds;
		mHandler = new Handler();
	}

	/**
	 * Each call queues a new Loader.
	 */
	public void load() {
		Log.d("SquareLoader", "load()");
		sDbExecutor.execute(new Loader());
	}

	/**
	 * Only sets the flag; a query already running is not interrupted, but row reading stops and no
	 * success is delivered.
	 */
	public void cancel() {
		mIsCancelled = true;
	}

	public boolean isCancelled() {
		return mIsCancelled;
	}

	/**
	 * Returns the stored list itself; before success it is the empty list created with the object.
	 */
	public ArrayList<MarkerInfo> getMarkers() {
		return mMarkers;
	}

	private class Loader implements Runnable {

		@Override
		public void run() {
			// Skips the query if the loader was cancelled while waiting in the queue, posting
			// onLoadCancelled instead.
			if (cancelled()) {
				return;
			}

			Log.d(TAG,
			      "LOAD: " + mLeftEl + "->" + mRightEl + " " + mBottomEl + "->" + mTopEl + ". Zoom: " + mZoomLevel);
			String sql = null;
			// Filter 5 (favourites) always uses the filter-based query
			if (mExperienceIds != null && PrefsManager.getInstance().getCurrentFilter() != PrefsManager.OBJECT_TYPE_FAVORITES) {
				Log.d(TAG, "LOADING EXPERIENCES BASED ON ARRAY OF EXPERIENCE IDS");
				sql = buildIdBasedSQLQuery();
			}
			else {
				sql = buildSQLQuery();
			}
			Cursor cursor = App.getMediaResolver().rawQuery(sql, null);
			ArrayList<MarkerInfo> list = new ArrayList<>();
			// A null cursor or empty result leaves the list empty, and success is still reported
			// unless the loader was cancelled.
			if (cursor != null && cursor.moveToFirst()) {

				do {
					if (mIsCancelled) {
						break;
					}

					// Column order matches both SELECT lists: ids, type, ranking, price,
					// longitude, latitude, count, top ranking, free.
					String idsStr = cursor.getString(0);
					int type = cursor.getInt(1);
					int ranking = cursor.getInt(2);
					int price = cursor.getInt(3);
					double lng = cursor.getDouble(4);
					double lat = cursor.getDouble(5);
					int count = (int) cursor.getLong(6);
					int topRanking = cursor.getInt(7);
					long free = cursor.getLong(8);

					MarkerInfo info = new MarkerInfo();
					info.objectIds = idsStr;
					info.options = MarkerCreator.createMarkerOptions(lng, lat, type, ranking, count, idsStr, price, topRanking, free);
					list.add(info);
				}
				while (cursor.moveToNext());
			}
			else {
				Log.e(TAG, "LIST NULL!!!!");
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

			if (mIsCancelled) {
				// Called for its side effect of posting onLoadCancelled.
				cancelled();
			}
			else {
				success(list);
			}
		}

		/**
		 * Same shape as buildSQLQuery, but filters by the id array instead of the current filter
		 * and needs no join.
		 */
		private String buildIdBasedSQLQuery() {
			String select = null;
			// At or above ZOOM_IGNORE_CLUSTERS, when that is positive, each object is its own row
			// with count 1; otherwise rows in one block are merged, their ids joined with ';' and
			// their positions averaged.
			if (RestrictedMapView.ZOOM_IGNORE_CLUSTERS > 0 && mZoomLevel >= RestrictedMapView.ZOOM_IGNORE_CLUSTERS) {
				select = "SELECT t_objects._id, type, ranking, price, longitude, latitude, 1, ranking, free";
			}
			else {
				select = "SELECT group_concat(t_objects._id,';') AS _id, type, ranking, price, avg(longitude) as longitude, avg(latitude) as latitude, COUNT(*) as count, max(ranking), t_objects.free";
			}
			String where = 	    "(longitude_sq>="+mLeftEl+" AND longitude_sq<"+mRightEl+" AND latitude_sq>="+mBottomEl+" AND latitude_sq<"+mTopEl+")";
			StringBuilder and = new StringBuilder();

			and.append(" AND (_id IN (" + combine(mExperienceIds, ",") + "))");
			
			
			String whereQuery = where + and.toString();

			// Cluster block size in elementary cells; since square widths are 16 times a power of
			// two, every square splits into 16 by 16 blocks, for example 4-cell blocks for a
			// 64-cell square.
			int pcount = mSqWidthEl / MarkersManager.ELEMENTARY_SQ_COUNT;
			// Without clusters each object keeps its own row.
			String groupBy = RestrictedMapView.ZOOM_IGNORE_CLUSTERS > 0 && mZoomLevel >= RestrictedMapView.ZOOM_IGNORE_CLUSTERS
					? "t_objects._id" : "(longitude_sq)/" + pcount + ",(latitude_sq)/" + pcount;
			String sql = select + " FROM t_objects WHERE " + whereQuery + " GROUP BY " + groupBy;
			Log.d(TAG, "ID Based SQL Query: " + sql);
			return sql;
		}
		
		/**
		 * Joins the ints with glue, for example {3, 7, 9} with "," gives "3,7,9"; an empty array
		 * returns null, which the caller's string concatenation writes as the text null.
		 */
		private String combine(int[] s, String glue) {
			int k=s.length;
			if (k==0) {
				return null;
			}
			StringBuilder out=new StringBuilder();
			out.append(s[0]);
			for (int x=1;x<k;++x) {
				out.append(glue).append(s[x]);
			}
			return out.toString();
		}

		/**
		 * Adds a condition chosen by the current filter to the square's cell range, and some
		 * filters also join t_object_future or t_object_activity. A filter value that matches no
		 * case adds nothing, so every object in the square is returned.
		 */
		private String buildSQLQuery() {
			String select = null;
			if (RestrictedMapView.ZOOM_IGNORE_CLUSTERS > 0 && mZoomLevel >= RestrictedMapView.ZOOM_IGNORE_CLUSTERS) {
				select = "SELECT t_objects._id, type, ranking, price, longitude, latitude, 1, ranking, free";
			}
			else {
				select = "SELECT group_concat(t_objects._id,';') AS _id, type, ranking, price, avg(longitude) as longitude, avg(latitude) as latitude, COUNT(*) as count, max(ranking), t_objects.free";
			}
			String where = 	    "(longitude_sq>="+mLeftEl+" AND longitude_sq<"+mRightEl+" AND latitude_sq>="+mBottomEl+" AND latitude_sq<"+mTopEl+")";
			StringBuilder and = new StringBuilder();
			String join = "";

			int filter = PrefsManager.getInstance().getCurrentFilter();
			switch (filter) {
				case PrefsManager.OBJECT_TYPE_DUMP:
					and.append(objectTypeCondition(PrefsManager.OBJECT_TYPE_DUMP));
					break;
				case PrefsManager.OBJECT_TYPE_VISITOR_CENTRE:
					and.append(objectTypeCondition(PrefsManager.OBJECT_TYPE_VISITOR_CENTRE));
					break;
				case PrefsManager.OBJECT_TYPE_TOP:
					and.append(objectTypeCondition(PrefsManager.OBJECT_TYPE_TOP));
					break;
				case PrefsManager.OBJECT_TYPE_FAVORITES:
					and.append(" AND (_id IN (SELECT id FROM t_favorites))");
					break;
				case PrefsManager.OBJECT_TYPE_CAMPGROUNDS:
					and.append(objectTypeCondition(PrefsManager.OBJECT_TYPE_CAMPGROUNDS));
					break;
				case PrefsManager.OBJECT_TYPE_DEALS:
					and.append(" AND (_id IN (SELECT object_id FROM t_deals))");
					break;
				case PrefsManager.OBJECT_TYPE_PETROL_STATION:
					and.append(objectTypeCondition(PrefsManager.OBJECT_TYPE_PETROL_STATION));
					break;
				case PrefsManager.OBJECT_TYPE_SUPERMARKET:
					and.append(objectTypeCondition(PrefsManager.OBJECT_TYPE_SUPERMARKET));
					break;
				case PrefsManager.OBJECT_TYPE_FREE_WIFI:
					and.append(objectTypeCondition(PrefsManager.OBJECT_TYPE_FREE_WIFI));
					break;
				case PrefsManager.OBJECT_TYPE_CAMPGROUNDS_PETS:
					// The pets, free and top-ranked variants restrict campgrounds by a column of
					// t_objects itself and need no join.
					and.append(objectTypeCondition(PrefsManager.OBJECT_TYPE_CAMPGROUNDS));
					and.append(" AND (pets= 1)");
					break;
				case PrefsManager.OBJECT_TYPE_CAMPGROUNDS_SELF_CONTAINED:
					and.append(objectTypeCondition(PrefsManager.OBJECT_TYPE_CAMPGROUNDS));
					// The inner join keeps only campgrounds that have a t_object_future row with
					// the given type and value.
					join = " INNER JOIN t_object_future ON t_objects._id = t_object_future.object_id";
					and.append(" AND (t_object_future.type_id = " + UpdateManager.METADATA_TYPE_OVERNIGHT_STAY_RULES_ID + " AND t_object_future.value_id = " + UpdateManager.METADATA_OPTION_SELF_CONTAINED_ONLY_ID + ")");
					break;
				case PrefsManager.OBJECT_TYPE_CAMPGROUNDS_NON_SELF_CONTAINED:
					and.append(objectTypeCondition(PrefsManager.OBJECT_TYPE_CAMPGROUNDS));
					join = " INNER JOIN t_object_future ON t_objects._id = t_object_future.object_id";
					// Matches a row of that type with any other value; campgrounds with no row of
					// that type are dropped by the inner join.
					and.append(" AND (t_object_future.type_id = " + UpdateManager.METADATA_TYPE_OVERNIGHT_STAY_RULES_ID + " AND t_object_future.value_id != " + UpdateManager.METADATA_OPTION_SELF_CONTAINED_ONLY_ID + ")");
					break;
				case PrefsManager.OBJECT_TYPE_CAMPGROUNDS_DOC:
					and.append(objectTypeCondition(PrefsManager.OBJECT_TYPE_CAMPGROUNDS));
					join = " INNER JOIN t_object_future ON t_objects._id = t_object_future.object_id";
					and.append(" AND (t_object_future.type_id = " + UpdateManager.METADATA_TYPE_DOC_CAMPGROUNDS + " AND t_object_future.value_id IN (" + UpdateManager.METADATA_OPTION_DOC_CAMPGROUNDS + "))");
					break;
				case PrefsManager.OBJECT_TYPE_CAMPGROUNDS_CONSERVATION:
					and.append(objectTypeCondition(PrefsManager.OBJECT_TYPE_CAMPGROUNDS));
					join = " INNER JOIN t_object_future ON t_objects._id = t_object_future.object_id";
					and.append(" AND (t_object_future.type_id = " + UpdateManager.METADATA_TYPE_CONSERVATION_CAMPGROUNDS + " AND t_object_future.value_id = " + UpdateManager.METADATA_OPTION_FREE_WITH_CAMPSITE_PASS + ")");
					break;
				case PrefsManager.OBJECT_TYPE_CAMPGROUNDS_TENT:
					and.append(objectTypeCondition(PrefsManager.OBJECT_TYPE_CAMPGROUNDS));
					join = " INNER JOIN t_object_future ON t_objects._id = t_object_future.object_id";
					and.append(" AND (t_object_future.type_id = " + UpdateManager.METADATA_TYPE_OVERNIGHT_STAY_RULES_ID + " AND (t_object_future.value_id = " + UpdateManager.METADATA_OPTION_CAMPING_AND_ANY_VEHICLE + " OR t_object_future.value_id = " + UpdateManager.METADATA_OPTION_CAMPING_ONLY + "))");
					break;
				case PrefsManager.OBJECT_TYPE_CAMPGROUNDS_FREE:
					and.append(objectTypeCondition(PrefsManager.OBJECT_TYPE_CAMPGROUNDS));
					and.append(" AND (free = 1)");
					break;
				case PrefsManager.OBJECT_TYPE_CAMPGROUNDS_HOLIDAY_PARK:
					and.append(objectTypeCondition(PrefsManager.OBJECT_TYPE_CAMPGROUNDS));
					join = " INNER JOIN t_object_activity ON t_objects._id = t_object_activity.object_id";
					and.append(" AND (t_object_activity.activity_id = " + UpdateManager.ACTIVITY_ID_CAMPGROUNDS_HOLIDAY_PARKS + ")");
					break;
				case PrefsManager.OBJECT_TYPE_CAMPGROUNDS_TOP_RANKED:
					and.append(objectTypeCondition(PrefsManager.OBJECT_TYPE_CAMPGROUNDS));
					and.append(" AND (ranking >= 80)");
					break;
			}

			String whereQuery = where + and.toString();

			int pcount = mSqWidthEl / MarkersManager.ELEMENTARY_SQ_COUNT;
			// Without clusters each object keeps its own row.
			String groupBy = RestrictedMapView.ZOOM_IGNORE_CLUSTERS > 0 && mZoomLevel >= RestrictedMapView.ZOOM_IGNORE_CLUSTERS
					? "t_objects._id" : "(longitude_sq)/" + pcount + ",(latitude_sq)/" + pcount;
			// The join sits between FROM and WHERE and is empty for filters without one.
			String sql = select + " FROM t_objects" + join + " WHERE " + whereQuery + " GROUP BY " + groupBy;
			Log.d(TAG, "SQL Query: " + sql);
			return sql;
		}

		private String objectTypeCondition(int type) {
			return " AND (type=" + type + ")";
		}


		/**
		 * Returns whether the loader is cancelled and, if so and a listener exists, posts
		 * onLoadCancelled; unlike success and failure, this is not checked again on delivery.
		 */
		private boolean cancelled() {
			if (mIsCancelled) {
				if (mManager != null) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							mManager.onLoadCancelled(SquareLoader.this);
						}
					});
				}
				return true;
			}
			return false;
		}

		/**
		 * Posts onLoadFailed unless the loader has been cancelled by the time it is delivered.
		 */
		private void failed() {
			if (mManager != null) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if (!mIsCancelled) {
							mManager.onLoadFailed(SquareLoader.this);
						}
					}
				});
			}
		}

		/**
		 * mMarkers is assigned on the handler thread just before the callback, so getMarkers gives
		 * the listener the loaded list; a cancel that lands between loading and delivery discards
		 * the list.
		 */
		private void success(final ArrayList<MarkerInfo> list) {
			if (mManager != null) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if (!mIsCancelled) {
							mMarkers = list;
							mManager.onLoadSuccess(SquareLoader.this);
						}
					}
				});
			}
		}
	}
}
