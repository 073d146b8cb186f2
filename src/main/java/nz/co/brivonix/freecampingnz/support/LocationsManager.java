/*
 * Process-wide holder for location state. The shared instance starts the device location tracker
 * and, on a background thread, builds one polygon per region from the coordinates of that region's
 * campsites in the t_objects table. Region lookups return null until that build has published a
 * non-empty list and set the ready flag, while testLocationInNorthland reads the Northland polygon
 * directly. It also keeps the last map position and zoom, and a cached device location, for
 * callers to read back.
 */
package nz.co.brivonix.freecampingnz.support;

import android.content.Context;
import android.database.Cursor;
import android.location.LocationManager;

import com.zenrera.common.polygon.Point;
import com.zenrera.common.polygon.Polygon;
import com.zenrera.common.tools.LocationTracker;
import com.zenrera.common.tools.Log;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import nz.co.brivonix.freecampingnz.App;
import nz.co.brivonix.freecampingnz.view.RestrictedMapView;
import nz.co.brivonix.freecampingnz.work.FilesMapManager;

public class LocationsManager {

	private static LocationsManager s_sharedLocationsManager;

    /**
     * One region's outline as built in launchInit, with its name and the region id from
     * FilesMapManager.
     */
    public class RegionPolygon
    {
        public Polygon polygon;
        public String title;
        public long id;
    }

	/**
	 * The first call constructs the manager, which starts the tracker, and then launches the
	 * polygon build; later calls return the same instance.
	 */
	public static LocationsManager sharedManager() {
		if (s_sharedLocationsManager == null) {
			s_sharedLocationsManager = new LocationsManager();
			s_sharedLocationsManager.launchInit();
		}

		return s_sharedLocationsManager;
	}

	/**
	 * The volatile fields are written by the build thread and read from callers' threads. Because
	 * m_regions is written before m_ready is set, a caller that sees m_ready true also sees the
	 * finished list.
	 */
	private volatile Polygon m_northlandPolygon;
	private volatile boolean m_ready;
	private volatile ArrayList<RegionPolygon> m_regions;
	private RestrictedMapView m_map;

	private LatLng m_savedCurrentMapLocation;
	private float m_savedCurrentMapZoom;
	private LatLng m_savedCurrentDeviceLocation;

    public LocationsManager() {

        LocationTracker.getInstance(App.getContext()).start();

	}
    
	/**
	 * Static: stops the tracker that the constructor started, without clearing the shared
	 * instance.
	 */
	public static void stop() {
        LocationTracker.getInstance(App.getContext()).stop();
	}

    /**
     * The result reflects only the GPS provider; the network provider's state is read only for the
     * log line. Each isProviderEnabled call is wrapped separately, so a failure on one still lets
     * the other be read.
     */
    public boolean isLocationsServiceEnabled()
    {
        LocationManager locationManager = (LocationManager) App.getContext().getSystemService(Context.LOCATION_SERVICE);

        boolean gps_enabled = false;
        boolean network_enabled = false;

        if (locationManager == null)
            return gps_enabled;

        try
        {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex)
        {
        }

        try
        {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex)
        {
        }

        Log.d("LocationsManager", "gps: " + gps_enabled + ". Network: " + network_enabled);

        return gps_enabled;
    }

	public void onMapInitialized(RestrictedMapView map) {
		m_map = map;
	}
    
	/**
	 * Throws until the background build has set m_northlandPolygon from Northland's campsites.
	 */
	public boolean testLocationInNorthland(LatLng latlng) {
		// Points use latitude as x and longitude as y, the same order as the vertices added in
		// launchInit.
		return m_northlandPolygon.contains(new Point((float) latlng.latitude,
                (float) latlng.longitude));
	}

	public boolean isReady() {
		return m_ready;
	}

	/**
	 * Returns the title of the first region, in build order, whose polygon contains the point.
	 * Returns null when no region does or the build has not finished.
	 */
	public String getRegionNameForLocation(LatLng latlng) {
		if (isReady())
        {
			for (RegionPolygon region : m_regions)
            {
				if (region.polygon.contains(new Point((float) latlng.latitude,
                        (float) latlng.longitude))) {
					return region.title;
				}
			}
		}

		return null;
	}

    /**
     * Same search as getRegionNameForLocation, but it returns the whole entry and also accepts a
     * null location.
     */
    public RegionPolygon getRegionPolygonForLocation(LatLng latlng)
    {
        if (latlng == null)
            return null;

        if (isReady())
        {
            for (RegionPolygon region : m_regions)
            {
                if (region.polygon.contains(new Point((float) latlng.latitude,
                        (float) latlng.longitude)))
                {
                    return region;
                }
            }
        }

        return null;
    }
    
	public void saveCurrentMapLocation(LatLng latlng, float zoom) {
		m_savedCurrentMapLocation = latlng;
		m_savedCurrentMapZoom = zoom;
	}

	public LatLng getCurrentMapLocation() {
		return m_savedCurrentMapLocation;
	}

	public float getCurrentMapZoom() {
		return m_savedCurrentMapZoom;
	}

	public void saveCurrentDeviceLocation(LatLng latlng) {
		m_savedCurrentDeviceLocation = latlng;
	}

	/**
	 * Asks the tracker only while nothing is cached; once a location is stored, it is returned
	 * unchanged until saveCurrentDeviceLocation replaces it. Returns null while the tracker has no
	 * latitude or longitude.
	 */
	public LatLng getCurrentDeviceLocation() {

		 if (m_savedCurrentDeviceLocation == null) {

             Double lat = LocationTracker.getInstance(App.getContext()).getLatitude();
             Double lon = LocationTracker.getInstance(App.getContext()).getLongitude();

             if (lat != null && lon != null)
             {
                 m_savedCurrentDeviceLocation = new LatLng(lat.doubleValue(),
                         lon.doubleValue());
             } else
             {
                 return null;
             }
         }
		return m_savedCurrentDeviceLocation;
	}

    private void launchInit()
    {
        new Thread() {
            @Override
            public void run()
            {
                // Each run starts unready, so lookups stay off for the whole build.
                m_ready = false;

                // Priority 4 is one step below Thread.NORM_PRIORITY (5), so threads at normal
                // priority are favoured while the build runs.
                Thread.currentThread().setPriority(4);

                ArrayList<RegionPolygon> regions = new ArrayList<RegionPolygon>();
                ArrayList<FilesMapManager.Region> innerRegions = FilesMapManager.getInstance().getRegions();

                // Builds one polygon per region from the locations of its campsites
                for (FilesMapManager.Region innerRegion : innerRegions)
                {
                    String regionName = innerRegion.name;

                    App.AbsMediaResolver mr = App.getMediaResolver();

                    Cursor cursor = null;
                    // Doubling single quotes keeps a name containing an apostrophe inside the SQL
                    // string literal. A null name is concatenated as the text null.
                    String escapedName = regionName != null ? regionName.replace("'", "''") : null;
                    // LIKE with % on both sides matches any campsite whose region text contains
                    // the name, so one campsite can feed several regions whose names overlap.
                    String sql = "SELECT t_objects.region,t_objects.latitude,t_objects.longitude,t_objects._id FROM t_objects WHERE region LIKE '%" + escapedName + "%'";

                    ArrayList<LatLng> latLngs = new ArrayList<LatLng>();

                    cursor = mr.rawQuery(sql, null);

                    if (cursor != null && cursor.getCount() > 0)
                    {
                        if (cursor.moveToFirst())
                        {
                            do
                            {
                                // Column indexes follow the SELECT list: 1 is latitude and 2 is
                                // longitude.
                                double latitude = cursor.getDouble(1);
                                double longtitude = cursor.getDouble(2);

                                latLngs.add(new LatLng(latitude, longtitude));
                            } while (cursor.moveToNext());
                        }
                    }

                    // Closes the cursor once the rows are read, so a region's query does not leave
                    // it open for the next region.
                    if (cursor != null)
                    {
                        if (!cursor.isClosed())
                            cursor.close();

                        cursor = null;
                    }

                    if (latLngs.size() > 0)
                    {
                        // Vertices go round the campsites' centre by angle, so the outline does
                        // not cross itself whatever order the query returns them in.
                        double latSum = 0, lonSum = 0;
                        for (LatLng loc : latLngs)
                        {
                            latSum += loc.latitude;
                            lonSum += loc.longitude;
                        }
                        final double centerLat = latSum / latLngs.size(), centerLon = lonSum / latLngs.size();
                        // Example around centre (0,0): points (0,-1), (1,0), (0,1) and (-1,0) have
                        // angles -π/2, 0, π/2 and π, so they come out in that order.
                        Collections.sort(latLngs, new Comparator<LatLng>() {
                            @Override
                            public int compare(LatLng a, LatLng b)
                            {
                                return Double.compare(Math.atan2(a.longitude - centerLon, a.latitude - centerLat),
                                        Math.atan2(b.longitude - centerLon, b.latitude - centerLat));
                            }
                        });

                        Polygon.Builder polygonBuilder = new Polygon.Builder();

                        for (LatLng loc : latLngs)
                            polygonBuilder.addVertex(new Point((float) loc.latitude, (float) loc.longitude));

                        Polygon p = polygonBuilder.build();

                        RegionPolygon newRegion = new RegionPolygon();
                        newRegion.title = regionName;
                        newRegion.polygon = p;
                        newRegion.id = innerRegion.id;

                        regions.add(newRegion);

                        // Northland's polygon is also kept separately for testLocationInNorthland.
                        // A region with no matching campsites gets no polygon.
                        if ("Northland".equals(regionName))
                            m_northlandPolygon = p;
                    }
                }

                // The list is published only when at least one region produced a polygon;
                // otherwise m_ready stays false and lookups keep returning null.
                if (regions.size() > 0)
                {
                    m_regions = regions;

                    m_ready = true;
                } else
                {
                    m_ready = false;
                }
            }
        }.start();
    }
}
