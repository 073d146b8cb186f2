/*
 * Keeps the files-map table, reached through the media resolver, in step with the offline map
 * files on disk, and runs their downloads. updateFilesInformation fills the table from a bundled
 * JSON list, init reconciles the table with disk, and the query methods build regions, pack groups
 * and file lists from it. download queues a Downloader on a single background thread. The
 * Downloader moves the row's status through the STATUS_ constants, writes progress, and on success
 * also marks related pack rows loaded. Active Downloaders are tracked per row id in a map guarded
 * by the instance lock, which cancel, download and finish share.
 */
package nz.co.brivonix.freecampingnz.work;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;

import com.zenrera.common.tools.Log;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import nz.co.brivonix.freecampingnz.App;
import nz.co.brivonix.freecampingnz.MediaProvider;
import nz.co.brivonix.freecampingnz.R;
import nz.co.brivonix.freecampingnz.util.CloudFile;
import nz.co.brivonix.freecampingnz.util.JsonReader;
import nz.co.brivonix.freecampingnz.util.JsonToken;

public class FilesMapManager {

	/**
	 * Single shared instance created when the class loads; callers reach it through getInstance.
	 */
	private static FilesMapManager sInstance = new FilesMapManager();

	public static FilesMapManager getInstance() {
		return sInstance;
	}

	private static final int MAX_THREADS = 1;
	/**
	 * With one thread, queued downloads run one after another in submission order.
	 */
	private static Executor	sDownloadExecutor = Executors.newFixedThreadPool(MAX_THREADS);

	/**
	 * Values of the "status" column. download moves a row from NOT_LOADED to QUEUED, and its
	 * Downloader sets LOADING when the transfer starts. The row then ends as LOADED on success,
	 * NOT_LOADED on failure, or PAUSED when the transfer is cancelled.
	 */
	public static final int STATUS_NOT_LOADED = 0;
	public static final int STATUS_QUEUED = 1;
	public static final int STATUS_LOADING = 2;
	public static final int STATUS_PAUSED = 3;
	public static final int STATUS_LOADED = 4;

	/**
	 * Downloaders keyed by row id. download adds entries and replaces cancelled ones; finish
	 * removes them. Accessed only from synchronized methods.
	 */
	private HashMap<Long, Downloader> mDownloaders;

	/**
	 * Pair of a region's display name and its row id, as returned by getRegions.
	 */
	public class Region {

		public String name;
		public long id;

		public Region(String name, long id) {
			this.name = name;
			this.id = id;
		}

	}

	/**
	 * Snapshot of one table row as read by getOfflineMap; it does not follow later status or
	 * progress changes.
	 */
	public class OfflineMap {

		private long m_id;
		private String m_region;
		private String m_area;
		private String m_path;
		private String m_url;
		private long m_size;
		private long m_status;
		private long m_modificationTime;
		private long m_progress;

		public OfflineMap(long id, String region, String area, String path, String url, long size, long status, long modificationTime, long progress) {
			m_id = id;
			m_region = region;
			m_area = area;
			m_path = path;
			m_url = url;
			m_size = size;
			m_status = status;
			m_modificationTime = modificationTime;
			m_progress = progress;
		}

		public long getId() {
			return m_id;
		}

		public String getRegion() {
			return m_region;
		}

		public String getArea() {
			return m_area;
		}

		public String getPath() {
			return m_path;
		}

		public String getUrl() {
			return m_url;
		}

		public long getSize() {
			return m_size;
		}

		public long getStatus() {
			return m_status;
		}

		public long getModificationTime() {
			return m_modificationTime;
		}

		public long getProgress() {
			return m_progress;
		}

	}

	/**
	 * Titled list of row ids, as built by getMapGroups.
	 */
	public class OfflineMapGroup {

		private String				m_title;
		private ArrayList<Long>		m_mapIds;

		public OfflineMapGroup(String title) {
			m_title = title;
		}

		public void setTitle(String title) {
			m_title = title;
		}

		public String getTitle() {
			return m_title;
		}

		public void addMapId(Long id) {
			if (m_mapIds == null) {
				m_mapIds = new ArrayList<Long>();
			}
			m_mapIds.add(id);
		}

		/**
		 * Returns null until addMapId has been called at least once.
		 */
		public ArrayList<Long> getMapIds() {
			return m_mapIds;
		}
	}

	/**
	 * Created lazily by the first download call, so it binds to that calling thread's Looper.
	 * notifyOfflineMapsChanged posts through it, including from the download thread.
	 */
	private Handler		m_handler;

	public FilesMapManager() {
		mDownloaders = new HashMap<Long, Downloader>();
	}

	/**
	 * Returns true at once when the table already has rows, without looking at disk. Otherwise it
	 * fills the table from the bundled list and, if that works, checks each row against its file.
	 * The result is false only when the list could not be read or parsed.
	 */
	public boolean init() {
		boolean result = true;

		App.AbsMediaResolver mp = App.getMediaResolver();
		// COUNT(*) yields a single row whose first column is the row count, so a zero count means
		// the table is empty.
		Cursor c = mp.query(MediaProvider.URI_FILES_MAP, new String[] {"COUNT(*)"}, null, null, null);
		boolean need = true;
		if ((c != null) && c.moveToFirst()) {
			if (c.getLong(0) > 0) {
				need = false;
			}
		}
		if ((c != null) && !c.isClosed()) {
			c.close();
		}
		if (!need) {
			return true;
		}

		if (!updateFilesInformation()) {
			result = false;
		} else {
			//// Если загрузка таблиц прошла нормально, то проверяем таблицы
			c = mp.query(MediaProvider.URI_FILES_MAP, new String[] {"_id", "region", "status", "modif"},
					null, null, null);
			ArrayList<Long> notExists = new ArrayList<Long>();
			if ((c != null) && c.moveToFirst()) {
				do {
					String region = c.getString(1);
					boolean loaded = (c.getLong(2) == STATUS_LOADED);
					File f = getMapFile(region);
					if (loaded) { // Файл должен существовать
						if (!f.exists()) {
							notExists.add(c.getLong(0));
						}
					} else { // Файла быть не должно
						if (f.exists()) {
							// completely wrong variant
							f.delete();
						}
					}
				} while (c.moveToNext());
			}
			if ((c != null) && !c.isClosed()) {
				c.close();
			}
			if (notExists.size() > 0) {
				//// Неправильно загруженные просто сбрасываем
				StringBuilder set = new StringBuilder();
				int l = notExists.size();
				for (int n = 0; n < l; n++) {
					long id = notExists.get(n);
					set.append(id);
					if (n < (l - 1)) {
						set.append(",");
					}
				}
				set.insert(0, "(").append(")");
				ContentValues val = new ContentValues();
				val.put("status", STATUS_NOT_LOADED);
				mp.update(MediaProvider.URI_FILES_MAP, val, "_id in " + set, null);

			}
		}

		return result;
	}

	private static final String GROUP_PACKS_TITLE = "Packs";
	private static final String CURRENT_REGION_GROUP_TITLE = "current region";

	/**
	 * Orders groups as the current-region group (when an id is given), then a "Packs" group
	 * holding every pack row, then one group per pack holding the maps whose area equals that
	 * pack's region, each sorted by region. Returns null, not an empty list, when no pack rows
	 * exist, even if a current id was given.
	 */
	public ArrayList<OfflineMapGroup> getMapGroups(Long currentLocationId) {
		ArrayList<OfflineMapGroup> mapGroups = new ArrayList<OfflineMapGroup>();

		if (currentLocationId != null) {
			OfflineMapGroup currentLocationGroup = new OfflineMapGroup(CURRENT_REGION_GROUP_TITLE);
			currentLocationGroup.addMapId(currentLocationId);
			mapGroups.add(currentLocationGroup);
		}

		App.AbsMediaResolver mp = App.getMediaResolver();
		Cursor c = mp.query(MediaProvider.URI_FILES_MAP, new String[] { "_id", "region" }, "area LIKE '" + GROUP_PACKS_TITLE + "'", null, "region");
		if ((c != null) && (c.getCount() > 0)) {
			OfflineMapGroup packsGroup = new OfflineMapGroup(GROUP_PACKS_TITLE);
			ArrayList<OfflineMapGroup> packMapsGroups  = new ArrayList<OfflineMapGroup>();
			// A fresh cursor sits before the first row, so moveToNext visits every row starting
			// with the first.
			while (c.moveToNext()) {
				packsGroup.addMapId(c.getLong(0));
				String packName = c.getString(1);
				Cursor packMapsCursor = mp.query(MediaProvider.URI_FILES_MAP, new String[] { "_id", "region" }, "area LIKE ?", new String[] { packName }, "region");
				// A pack without member maps keeps its id in the Packs group but gets no group of
				// its own.
				if ((packMapsCursor != null) && (packMapsCursor.getCount() > 0)) {
					OfflineMapGroup packGroup = new OfflineMapGroup(packName);
					while (packMapsCursor.moveToNext()) {
						packGroup.addMapId(packMapsCursor.getLong(0));
					}
					packMapsGroups.add(packGroup);
				}
				if ((packMapsCursor != null) && !packMapsCursor.isClosed()) {
					packMapsCursor.close();
				}
			}
			if ((c != null) && !c.isClosed()) {
				c.close();
			}
			mapGroups.add(packsGroup);
			mapGroups.addAll(packMapsGroups);
		} else {
			if ((c != null) && !c.isClosed()) {
				c.close();
			}
			mapGroups = null;
		}

		return mapGroups;
	}

	/**
	 * Lists names of rows that are not packs, sorted by region; empty when there are none.
	 */
	public ArrayList<String> getRegionNames() {
		ArrayList<String> regions = new ArrayList<String>();

		App.AbsMediaResolver mp = App.getMediaResolver();
		Cursor c = mp.query(MediaProvider.URI_FILES_MAP, new String[] { "_id", "region" }, "area NOT LIKE '" + GROUP_PACKS_TITLE + "'", null, "region");
		if ((c != null) && (c.getCount() > 0)) {
			if (c.moveToFirst()) {
				do {
					String name = c.getString(1);
					regions.add(name);
				} while (c.moveToNext());
			}
		}
		if ((c != null) && !c.isClosed()) {
			c.close();
		}

		return regions;
	}

	/**
	 * Same query as getRegionNames, but keeps each row's id with its name.
	 */
	public ArrayList<Region> getRegions() {
		ArrayList<Region> regions = new ArrayList<Region>();

		App.AbsMediaResolver mp = App.getMediaResolver();
		Cursor c = mp.query(MediaProvider.URI_FILES_MAP, new String[] { "_id", "region" }, "area NOT LIKE '" + GROUP_PACKS_TITLE + "'", null, "region");
		if ((c != null) && (c.getCount() > 0)) {
			if (c.moveToFirst()) {
				do {
					long id = c.getLong(0);
					String name = c.getString(1);
					regions.add(new Region(name, id));
				} while (c.moveToNext());
			}
		}
		if ((c != null) && !c.isClosed()) {
			c.close();
		}

		return regions;
	}

	/**
	 * Returns null unless exactly one row has the given id.
	 */
	public OfflineMap getOfflineMap(long identifier) {
		OfflineMap map = null;
		App.AbsMediaResolver mp = App.getMediaResolver();
		Cursor c = mp.query(MediaProvider.URI_FILES_MAP, new String[]{"_id", "region", "area", "path", "url", "size_full", "status", "modif", "progress"},
				"_id=" + identifier, null, null);
		if ((c != null) && (c.getCount() == 1)) {
			c.moveToFirst();
			long id = c.getLong(0);
			String region = c.getString(1);
			String area = c.getString(2);
			String path = c.getString(3);
			String url = c.getString(4);
			long size = c.getLong(5);
			long status = c.getLong(6);
			long modif = c.getLong(7);
			long progress = c.getLong(8);
			map = new OfflineMap(id, region, area, path, url, size, status, modif, progress);
		}
		if ((c != null) && !c.isClosed()) {
			c.close();
		}
		return map;
	}

	/**
	 * Returns files of LOADED rows that exist on disk, in cursor order; rows whose file is missing
	 * are left out. Empty array when none match.
	 */
	public File[] getFileList() {
		App.AbsMediaResolver mp = App.getMediaResolver();
		Cursor c = mp.query(MediaProvider.URI_FILES_MAP, new String[] {"_id", "region"}, "status=" + STATUS_LOADED,
				null, null);
		ArrayList<Long> notExists = new ArrayList<Long>();
		ArrayList<File> exists = new ArrayList<File>();
		if ((c != null) && c.moveToFirst()) {
			do {
				String region = c.getString(1);
				File f = getMapFile(region);
				if (!f.exists()) {
					notExists.add(c.getLong(0));
				} else {
					exists.add(f);
				}
			} while (c.moveToNext());
		}
		if ((c != null) && !c.isClosed()) {
			c.close();
        }

		return exists.toArray(new File[exists.size()]);
	}

	/**
	 * With no tracked Downloader the row is reset directly. Otherwise the Downloader sets the
	 * status itself: NOT_LOADED when the cancel is seen before the transfer, PAUSED when the
	 * transfer then fails.
	 */
	public synchronized void cancel(long id) {
		Downloader dl = mDownloaders.get(id);
		if (dl == null) {
			ContentValues val = new ContentValues();
			val.put("status", STATUS_NOT_LOADED);
			App.AbsMediaResolver mp = App.getMediaResolver();
			mp.update(MediaProvider.URI_FILES_MAP, val, "_id=" + id, null);
		} else {
			dl.cancel();
		}
	}

	/**
	 * Does nothing when a non-cancelled Downloader already exists for the id, so repeated calls
	 * never queue duplicates. A cancelled one, including one that left its row PAUSED, is dropped
	 * and replaced. The row is set to QUEUED before the Downloader is submitted. With reload set,
	 * observers are notified now, and the Downloader later removes the local file before fetching.
	 */
	public synchronized void download(long id, boolean reload) {
		if (m_handler == null) {
			m_handler = new Handler();
		}
		Downloader dl = mDownloaders.get(id);
		if ((dl != null) && dl.isCancelled) {
			mDownloaders.remove(id);
			dl = null;
		}
		if (dl == null) {
			App.AbsMediaResolver mp = App.getMediaResolver();
			ContentValues val = new ContentValues();
			val.put("status", STATUS_QUEUED);
			mp.update(MediaProvider.URI_FILES_MAP, val, "_id=" + id, null);

			if (reload) {
				notifyOfflineMapsChanged();
			}

			Downloader d = new Downloader(id, reload);
			sDownloadExecutor.execute(d);
			mDownloaders.put(id, d);
		}
	}

	/**
	 * Called from the download thread once a Downloader settles the row. The cancelled paths do
	 * not call it, so their entries stay until download replaces them.
	 */
	private synchronized void finish(long id) {
		Downloader dl = mDownloaders.get(id);
		if (dl != null) {
			mDownloaders.remove(id);
		}
	}

	private class Downloader implements Runnable {

		boolean	reload;
		long	id;
		/**
		 * volatile because cancel runs on the caller's thread while run reads these fields on the
		 * download thread.
		 */
		volatile boolean	isCancelled = false;
		volatile CloudFile	m_cloudFile = null;

		public Downloader(long id, boolean reload) {
			this.id = id;
			this.reload = reload;
		}

		/**
		 * Sets the flag first, so run sees it at its next check even when no CloudFile exists yet.
		 * An existing CloudFile is also told to cancel.
		 */
		public void cancel() {
			isCancelled = true;
			if (m_cloudFile != null) {
				m_cloudFile.cancel();
			}
		}

		private void cancelledAction() {
			App.AbsMediaResolver mp = App.getMediaResolver();
			ContentValues val = new ContentValues();
			val.put("status", STATUS_NOT_LOADED);
			mp.update(MediaProvider.URI_FILES_MAP, val, "_id=" + id, null);
		}

		@Override
		public void run() {
			// Cancellation is checked before the row is read, after it is read, and just before
			// the transfer. A cancel seen at any of these checks leaves the row NOT_LOADED.
			if (isCancelled) {
				cancelledAction();
			} else {
				App.AbsMediaResolver mp = App.getMediaResolver();
				String region = null;
				String url = null;
				String area = null;
				long modif = 0;
				Cursor c = mp.query(MediaProvider.URI_FILES_MAP, new String[] {"modif", "region", "url", "status", "size_full", "area"},
						"_id=" + id, null, null);
				boolean loaded = false;
				if ((c != null) && c.moveToFirst()) {
					modif = c.getLong(0);
					region = c.getString(1);
					url = c.getString(2);
					loaded = (c.getLong(3) == STATUS_LOADED);
					long size = c.getLong(4);
					area = c.getString(5);
					Log.d("Downloader", "Map size: " + size + "Mb");
				}
				if ((c != null) && !c.isClosed()) {
					c.close();
				}
				if (isCancelled) {
					cancelledAction();
					return;
				}

				// A missing row, or one without region or url, ends the run without changing its
				// status.
				if ((region == null) || (url == null)) {
					return;
				}

				// The local file is named after the region inside the map files directory, so a
				// pack's file uses the pack's region name.
				File local = getMapFile(region);
				// An already loaded file is kept only if its timestamp still equals the "modif"
				// column. After a successful download the file's lastModified is set to modif, so
				// this acts as the freshness check. The row, queued by download(), is loaded again.
				if (loaded && local.exists() && !reload) {
					if (local.lastModified() == modif) {
						ContentValues val = new ContentValues();
						val.put("status", STATUS_LOADED);
						mp.update(MediaProvider.URI_FILES_MAP, val, "_id=" + id, null);
						finish(id);
						return;
					}
				}
				ContentValues val = new ContentValues();
				val.put("status", STATUS_LOADING);
				mp.update(MediaProvider.URI_FILES_MAP, val, "_id=" + id, null);
				m_cloudFile = new CloudFile(url, local);
                // Resume is requested from CloudFile. With reload, the local file is removed first
                // so the fetch starts from nothing.
                m_cloudFile.setAllowResume(true);
                if (reload) {
					m_cloudFile.removeLocalFile();
                }
				m_cloudFile.setProgressListener(new CloudFile.ProgressListener() {
                    @Override
                    public void cloudFileChangedProgress(CloudFile cloudFile, float progress) {
						ContentValues val = new ContentValues();
						// Progress is scaled by 100 before storing, so 0.42 is written as 42.0.
						val.put("progress", progress * 100);
						mp.update(MediaProvider.URI_FILES_MAP, val, "_id=" + id, null);
					}
                });
				if (isCancelled) {
					cancelledAction();
					return;
				}
				if (m_cloudFile.download()) {
					if (local.exists()) {
						ContentValues val1 = new ContentValues();
						val1.put("status", STATUS_LOADED);
						mp.update(MediaProvider.URI_FILES_MAP, val1, "_id=" + id, null);
						// Stamping the file with modif lets a later run skip an unchanged file
						// through the freshness check above.
						local.setLastModified(modif);
						// A pack row's region is the pack name, and its member maps carry that
						// name in their area column.
						if (area.equalsIgnoreCase(GROUP_PACKS_TITLE)) {
							// A loaded pack marks all of its maps as loaded; the whole-country pack marks everything
							String where = null;
							String[] whereArgs = null;
							// A null where clause updates every row, so loading this pack marks
							// the whole table loaded.
							if (region.equalsIgnoreCase("All New Zealand")) {
								where = null;
							} else {
								where = "area LIKE ?";
								whereArgs = new String[] { region };
							}
							ContentValues val2 = new ContentValues();
							val2.put("status", STATUS_LOADED);
							mp.update(MediaProvider.URI_FILES_MAP, val2, where, whereArgs);
						} else {
							// For a single map, its siblings are the rows sharing its area, that
							// is, the maps of the same pack.
							Cursor packMapsCursor = mp.query(MediaProvider.URI_FILES_MAP, new String[] { "_id", "region", "status" }, "area LIKE ?", new String[] { area }, "region");
							if ((packMapsCursor != null) && (packMapsCursor.getCount() > 0)) {
								int countMaps = packMapsCursor.getCount();
								int countLoadedMaps = 0;

								// Counts a row as loaded when its status is LOADED or it is this
								// map's own row. The loop stops at the first other row that is not
								// loaded, so the counts match only when every sibling is loaded.
								// Example: a pack with maps A, B and C, where B and C are loaded
								// and A just finished, gives 3 of 3.
								while (packMapsCursor.moveToNext()) {
									long mapId = packMapsCursor.getLong(0);
									if (packMapsCursor.getLong(2) == STATUS_LOADED) {
										countLoadedMaps++;
										continue;
									} else if (mapId == id) {
										countLoadedMaps++;
										continue;
									} else {
										break;
									}
								}
								if ((countMaps > 0) && (countMaps == countLoadedMaps)) {
									ContentValues val2 = new ContentValues();
									val2.put("status", STATUS_LOADED);
									// Marks the pack row whose region equals this map's area.
									mp.update(MediaProvider.URI_FILES_MAP, val2, "region LIKE ?", new String[] { area });
									boolean allPacksLoaded = true;
									// Then checks the other packs, skipping "All New Zealand" and
									// the pack just completed. When every remaining pack is
									// LOADED, all pack rows, including the whole-country one, are
									// marked loaded.
									Cursor packsCursor = mp.query(MediaProvider.URI_FILES_MAP, new String[] {"_id", "region", "status"}, "area LIKE '" + GROUP_PACKS_TITLE + "'", null, "region");
									if ((packsCursor != null) && (packsCursor.getCount() > 0)) {
										if (packsCursor.moveToFirst()) {
											do {
												String packRegion = packsCursor.getString(1);
												long packStatus = packsCursor.getLong(2);
												if (packRegion.equalsIgnoreCase("All New Zealand")) {
													continue;
												} else if (packRegion.equalsIgnoreCase(area)) {
													continue;
												} else if (packStatus == STATUS_LOADED) {
													continue;
												} else {
													allPacksLoaded = false;
												}
											} while (packsCursor.moveToNext());
										}
									}
									if ((packsCursor != null) && !packsCursor.isClosed()) {
										packsCursor.close();
									}
									if (allPacksLoaded) {
										ContentValues val3 = new ContentValues();
										val3.put("status", STATUS_LOADED);
										mp.update(MediaProvider.URI_FILES_MAP, val3, "area LIKE '" + GROUP_PACKS_TITLE + "'", null);
									}
								}
							}
							if ((packMapsCursor != null) && !packMapsCursor.isClosed()) {
								packMapsCursor.close();
							}
						}

						// Notifies only after all status updates, so observers see the final pack
						// state.
						notifyOfflineMapsChanged();

						finish(id);
					}
                } else {
                    // A failed transfer after a cancel leaves the row PAUSED and keeps the
                    // Downloader in the map. An ordinary failure resets the row and releases the
                    // entry.
                    if (isCancelled) {
						ContentValues val1 = new ContentValues();
						val1.put("status", STATUS_PAUSED);
						mp.update(MediaProvider.URI_FILES_MAP, val1, "_id=" + id, null);
                    } else {
						ContentValues val1 = new ContentValues();
						val1.put("status", STATUS_NOT_LOADED);
						mp.update(MediaProvider.URI_FILES_MAP, val1, "_id=" + id, null);
						finish(id);
					}
                }
			}
		}

	}

    /**
     * Posts the provider change notification on the handler's thread one second later. m_handler
     * is always set by then, because download creates it before it calls this and before
     * submitting any Downloader.
     */
    private void notifyOfflineMapsChanged() {
        m_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                App.getContext().getContentResolver().notifyChange(MediaProvider.URI_OFFLINE_MAPS_CHANGED, null);
            }
        }, 1000);
    }

    /**
     * Keys read from the bundled JSON list: a top-level "regions" array of objects with region,
     * area, url and size.
     */
    private interface JSONS {
		public static final String REGIONS = "regions";
		public static final String REGION = "region";
		public static final String AREA = "area";
		public static final String URL = "url";
		public static final String SIZE = "size";
	}

	/**
	 * Returns true only when the whole list parsed. The try-with-resources closes the stream
	 * either way, and exceptions are printed and reported as false.
	 */
	public boolean updateFilesInformation() {
		boolean rv = false;
		InputStream in = getFileWithDefinition();
		if (in != null) {
			try (in) {
				parseMapList(in);
				rv = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return rv;
	}

	private File getMapFile(String region) {
		return new File(App.getMapFilesDir(), region);
	}

	/**
	 * Deletes every row before parsing, so a parse error part-way leaves only the rows inserted so
	 * far. Each entry needs region, url and size to be inserted; area may be absent and is then
	 * stored as null. Null values and unknown keys are skipped. Example:
	 * {"regions":[{"region":"X","area":"Packs","url":"u","size":120}]} inserts one pack row X with
	 * size_full 120.
	 */
	private void parseMapList(InputStream in) throws Exception {
		App.AbsMediaResolver mp = App.getMediaResolver();
		mp.delete(MediaProvider.URI_FILES_MAP, null, null);

		String key = null;
		String region = null;
		String area = null;
		String url = null;
		Long size = null;
		String param = null;
		JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
		reader.beginObject();
		if (reader.hasNext()) {
			while (reader.hasNext()) {
				key = reader.nextName();
				if (reader.peek() == JsonToken.NULL) {
					reader.skipValue();
				} else {
					if (JSONS.REGIONS.equals(key)) {
						reader.beginArray();
						// An empty regions array ends parsing right away, leaving the table empty.
						if (!reader.hasNext()) {
							reader.endArray();
							return;
						}
						while (reader.hasNext()) {
							// Fields are reset for each entry so values from the previous entry
							// never carry over.
							region = null;
							url = null;
							size = null;
							area = null;
							reader.beginObject();
							while(reader.hasNext()) {
								param = reader.nextName();
								if (reader.peek() == JsonToken.NULL) {
									reader.skipValue();
								} else {
									if (JSONS.REGION.equals(param)) {
										region = reader.nextString();
									} else if (JSONS.AREA.equals(param)) {
										area = reader.nextString();
									} else if (JSONS.URL.equals(param)) {
										url = reader.nextString();
									} else if (JSONS.SIZE.equals(param)) {
										size = reader.nextLong();
									} else {
										reader.skipValue();
									}
								}
							}
							reader.endObject();
							if ((region != null) && (size != null) && (url != null)) {
								ContentValues values = new ContentValues();
								values.put("region", region);
								values.put("area", area);
								values.put("url", url);
								values.put("size_full", size);
								mp.insert(MediaProvider.URI_FILES_MAP, values);
							}
						}
						reader.endArray();
					} else {
						reader.skipValue();
					}
				}
			}
			reader.endObject();
		}
	}

	/**
	 * Opens the map list bundled as a raw resource.
	 */
	private InputStream getFileWithDefinition() {
		return App.getContext().getResources().openRawResource(R.raw.map_list);
	}
}
