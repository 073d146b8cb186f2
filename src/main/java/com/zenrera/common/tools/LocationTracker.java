/*
 * Keeps one process-wide snapshot of GPS position, satellite count and GSM signal strength in
 * nullable fields, where null means unknown. Three system listeners (telephony signal strength,
 * GPS location updates and GPS status events) write the snapshot, and synchronized getters read
 * it. getInstance creates the object from the application context, seeds it from the last known
 * GPS location, and then registers the listeners. stop unregisters them and start registers fresh
 * ones. Listener callbacks and getters share the mDataLocker lock, while registering and
 * unregistering lock on the instance itself.
 */
package com.zenrera.common.tools;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.util.Iterator;

public class LocationTracker {

  /**
   * Created lazily by getInstance and never reset, so every caller shares the same listeners and
   * data.
   */
  private static LocationTracker sLocationTrackerInstance = null;

  /**
   * Number of satellites in the latest GPS status report: 0 right after GPS starts, null after it
   * stops.
   */
  private Integer              mGps          = null;
  private Integer              mGlonass      = null;
  /**
   * Raw GSM signal strength from the last telephony callback, or null when the platform reports it
   * as unknown.
   */
  private Integer              mGsm          = null;
  /**
   * Course holds the bearing, speed is in km/h, and time is the fix time in milliseconds as given
   * by Location.getTime.
   */
  private Float                mCourse       = null;
  private Float                mSpeed        = null;
  private Double               mAltitude     = null;
  private Double               mLatitude     = null;
  private Double               mLongitude    = null;
  private Long                 mTime         = null;

  private Context              mContext      = null;

  private PhoneStateListener    mPhoneStateListener = null;

  private LocationListener     mLocationListener = null;
  private GpsStatus.Listener mGpsStatusListener  = null;


  /**
   * A distinct object created with new Integer, used only as the lock for the snapshot fields, so
   * readers never see a half-written fix.
   */
  private Integer mDataLocker = new Integer(0);
  
  private LocationTracker( Context context ) {
    mContext = context;
  }
  
  /**
   * Static synchronization lets concurrent first calls build only one instance. Later calls ignore
   * their context argument.
   */
  public static synchronized LocationTracker getInstance( Context context ) {
    if (sLocationTrackerInstance == null) {
      // Stores the application context rather than the caller's, so the singleton does not hold on
      // to an activity passed in.
      sLocationTrackerInstance = new LocationTracker(context.getApplicationContext());
      // Seeding before start lets the getters return the cached fix before the first live update
      // arrives.
      sLocationTrackerInstance.getLastKnownLocation();
      sLocationTrackerInstance.start();      
    }

    return sLocationTrackerInstance;
  }
  
  /**
   * Calling start twice does not register twice, because installListener skips any listener
   * already present.
   */
  public void start() {
    installListener();
  }
  
  public void stop() {
    deinstallListener();
  }
  
  public Integer getGps() {
    synchronized(mDataLocker) {
      return mGps;
    }
  }

  public Integer getGlonass() {
    synchronized(mDataLocker) {
      return mGlonass;
    }
  }

  public Integer getGsm() {
    synchronized(mDataLocker) {
      return mGsm;
    }
  }

  public Float getCourse() {
    synchronized(mDataLocker) {
      return mCourse;
    }
  }

  public Float getSpeed() {
    synchronized(mDataLocker) {
      return mSpeed;
    }
  }

  public Double getAltitude() {
    synchronized(mDataLocker) {
      return mAltitude;
    }
  }

  public Double getLatitude() {
    synchronized(mDataLocker) {
      return mLatitude;
    }
  }

  public Double getLongitude() {
    synchronized(mDataLocker) {
      return mLongitude;
    }
  }

  public Long getTime() {
    synchronized(mDataLocker) {
      return mTime;
    }
  }


  /**
   * The caller must hold mDataLocker. mGps and mGsm are left unchanged because they come from
   * other sources than a position fix.
   */
  private void clear() {
    mGlonass   = null;
    mAltitude  = null;
    mLatitude  = null;
    mLongitude = null;
    mTime      = null;
    mCourse    = null;
    mSpeed     = null;
  }

  /**
   * Each call returns a new listener that writes mGsm under the shared lock.
   */
  public PhoneStateListener newPhoneStateListener() {
    return new PhoneStateListener() {
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
              super.onSignalStrengthsChanged(signalStrength);
              synchronized(mDataLocker) {
                mGsm = null;
                mGsm = signalStrength.getGsmSignalStrength();
                // 99 means the signal strength is unknown
                if( mGsm.equals(99) ) {
                  mGsm = null;
                }
              }
            }
    };
  };

  public LocationListener newLocationListener() {
    return new LocationListener() {
    
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

                // Any status change, enabling or disabling of a provider discards the current fix
                // until a new location arrives.
                synchronized(mDataLocker) { clear(); }
             
            }
            
            @Override
            public void onProviderEnabled(String provider) {
                synchronized(mDataLocker) { clear(); }
            }
            
            @Override
            public void onProviderDisabled(String provider) {
                synchronized(mDataLocker) { clear(); }
            }
            
            @Override
            public void onLocationChanged(Location location) {
            
              synchronized(mDataLocker) {
            
                // Clearing first keeps speed, altitude or bearing from an older fix from surviving
                // when the new fix lacks them. For example, 10 m/s is stored as 36 km/h.
                clear();
                
                if (location != null) {
                  mLatitude  = Double.valueOf(location.getLatitude());
                  mLongitude = Double.valueOf(location.getLongitude());
                  mTime      = Long.valueOf(location.getTime());

                  // m/s to km/h
                  if (location.hasSpeed())
                    mSpeed    = Float.valueOf(location.getSpeed()) * 3.6f;
              
                  if (location.hasAltitude())
                    mAltitude = Double.valueOf(location.getAltitude());
                 
                  if (location.hasBearing()) {
                    mCourse   = Float.valueOf(location.getBearing());
                  }
                }
              }
            
            }
          };
  };

  public GpsStatus.Listener newGpsStatusListener() {
    return new GpsStatus.Listener() {

      @Override
      public void onGpsStatusChanged(int event) {
        synchronized(mDataLocker){
          switch (event) {
          case GpsStatus.GPS_EVENT_STARTED:
            mGps = 0;
            break;
            
          case GpsStatus.GPS_EVENT_STOPPED:
            mGps = null;
            break;
            
          // Reads the current GpsStatus again and counts every reported satellite into mGps and
          // those used in the fix into used. For example, 8 satellites with 0 used sets mGps to 8
          // and clears the position.
          case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
            mGps = null;
            
            LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            GpsStatus gs = locationManager.getGpsStatus(null);
            
            Iterator<GpsSatellite> ss = gs.getSatellites().iterator();
            mGps = 0;
            int used = 0;
            while(ss.hasNext()) {
              GpsSatellite satellite = ss.next();
              if (satellite.usedInFix())
                used++;
              mGps++;
            }
            
            // With no fix yet (mTime null), dt is the whole epoch time, far above 30 s, so the
            // position is cleared.
            long dt = System.currentTimeMillis() - (mTime == null ? 0 : mTime.longValue());
            
            // drop the position when no satellite is used or the fix is older than 30 s
            if ( used == 0 || dt > 30000L ) {
              clear();
            }
            break;
          default:
          break;
          }
        }
      }
    };
  }

  /**
   * Synchronized on the instance. Each listener is created and registered only when its field is
   * null. GPS updates are requested with zero minimum time and distance, so every update is
   * delivered.
   */
  private synchronized void installListener() {

    if( mPhoneStateListener == null ) {
      mPhoneStateListener = newPhoneStateListener();
      
      TelephonyManager tm = (TelephonyManager) mContext.getSystemService( Context.TELEPHONY_SERVICE );
      tm.listen( mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS );
    }

    LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

    if( mLocationListener == null ) {
      mLocationListener = newLocationListener();
      
      try {
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
      } catch (IllegalArgumentException e) {

      } catch (Exception e) {
        
      }
    }
    
    if( mGpsStatusListener == null ) {
      mGpsStatusListener = newGpsStatusListener();
      
      try {
        locationManager.addGpsStatusListener(  mGpsStatusListener );
      } catch (Exception e) {
        // Resetting the field on failure lets a later start try to add the status listener again.
        mGpsStatusListener = null;
      }
    }
  }
  
  /**
   * Unregisters each listener that is present and nulls every field, so the next start registers
   * new ones. The snapshot fields are not cleared, so the getters keep returning the last values
   * after stop.
   */
  private synchronized void deinstallListener() {
    TelephonyManager tm = (TelephonyManager) mContext.getSystemService( Context.TELEPHONY_SERVICE );
    
    if( mPhoneStateListener != null ) {
      tm.listen( mPhoneStateListener, PhoneStateListener.LISTEN_NONE );
   }
   mPhoneStateListener = null;

    LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    
    if( mLocationListener != null ) {
      locationManager.removeUpdates(mLocationListener);
    }
    
    if( mGpsStatusListener != null ) {
      locationManager.removeGpsStatusListener(mGpsStatusListener);
    }
    
    mLocationListener   = null;
    mGpsStatusListener  = null;
    
  }

  /**
   * Resets every field, including mGps and mGsm, and then fills the position from the GPS
   * provider's cached location. If none is cached or the lookup throws, all values stay null.
   * Speed is converted from m/s to km/h, as in the location listener.
   */
  private void getLastKnownLocation() {
    synchronized(mDataLocker) {
        mGps        = null;
        mGlonass    = null;
        mAltitude   = null;
        mLatitude   = null;
        mLongitude  = null;
        mTime       = null;
        mCourse     = null;
        mSpeed      = null;

        mGsm        = null;
    
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Location loc = null;
        try {
          loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (IllegalArgumentException e) {

        } catch ( Exception e) {
          
        }
        
        if(loc != null) {
          mLatitude  = loc.getLatitude();
          mLongitude = loc.getLongitude();
          mTime      = loc.getTime();
          
          if (loc.hasSpeed())
            mSpeed    = loc.getSpeed() * 3.6f;
      
          if (loc.hasAltitude())
            mAltitude = loc.getAltitude();
          
          if (loc.hasBearing())
            mCourse = loc.getBearing();
        
        }
    }
  }

}
