/*
 * Runs the main campsite map: a Google map view inside a container, zoom, locate and map-mode
 * buttons, and two info windows shown over a tap-catching overlay when a marker is tapped. Once
 * RestrictedMapView reports its map through onMapInitialized, the map goes to MarkersManager and
 * LocationsManager, an offline tile overlay fed by osmdroid MBTiles archives is added, and the
 * mode in the static RestrictedMapView.isMapOnline flag is applied. Show requests made before that
 * point are parked in fields and replayed then. Camera and device location are saved on pause and
 * before a rebuild, and restored on the next initialization.
 */
package nz.co.brivonix.freecampingnz;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.concurrent.CountDownLatch;

import nz.co.brivonix.freecampingnz.support.CustomDialog;
import nz.co.brivonix.freecampingnz.support.LocationsManager;
import nz.co.brivonix.freecampingnz.util.Utils;
import nz.co.brivonix.freecampingnz.view.MapClusterInfoWindow;
import nz.co.brivonix.freecampingnz.view.MapMarkerInfoWindow;
import nz.co.brivonix.freecampingnz.view.RestrictedMapView;
import nz.co.brivonix.freecampingnz.work.FilesMapManager;
import nz.co.brivonix.freecampingnz.work.PrefsManager;
import nz.co.brivonix.freecampingnz.work.UpdateManager;
import nz.co.brivonix.freecampingnz.work.map.MarkersManager;
import nz.co.brivonix.offlineapi.UrlCache;

import org.json.JSONArray;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.IMapTileProviderCallback;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MBTilesFileArchive;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;

public class MapFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, RestrictedMapView.MapEventListener {

    ///
    /// PRIVATE MEMBERS
    ///

    private static final String TAG = MapFragment.class.getSimpleName(); ///< Log tag
    /**
     * Root view inflated in onCreateView; setupUi finds the buttons and info windows through this
     * field rather than its parameter, so it is assigned before setupUi runs.
     */
    View mView                                = null;                 ///< Fragment's main view
    /**
     * Set in setupUi, replaced by recreateMapView and nulled in onDestroyView; delayed runnables
     * check it for null because they may run after teardown.
     */
    private RestrictedMapView   mMapView      = null;                 ///< Pointer to RestrictedMapView
    private ImageView           m_rankersLogo   = null;
    /**
     * Target of the latest showLocation or showObject call; deferred camera moves read it when
     * they run, so a later call overrides one still waiting.
     */
    private LatLng              m_directLocation = null;
    /**
     * True while a show request is pending; onMapInitialized consumes and clears it. The
     * already-initialized branches also set it, so the request is replayed on the next
     * initialization, such as after recreateMapView.
     */
    private boolean             m_shouldShowDirecLocation = false;
    /**
     * Campground id of the pending request, or null when only a location was given;
     * showOnMapObject does nothing for null.
     */
    private Long m_shouldShowObjectId;
    private TextView            m_osmCredits         = null;
    private TextView            m_currentRegionView  = null;
    private Button              mButtonPlus           = null; ///< Pointer to plus button
    private Button              mButtonMinus          = null; ///< Pointer to minus button
    private Button              mButtonWhereAmI   = null; ///< Pointer to location button
    private Button              mButtonMapMode        = null; ///< Pointer to map mode button
    /**
     * Becomes true on the first onMapInitialized and is never reset; it decides whether phone show
     * requests move the camera now or wait.
     */
    private boolean             m_mapInitialized  = false;
    private FrameLayout m_mapViewContainer = null;
    private FrameLayout m_controlsLayout = null;
    /**
     * Full-screen layer shown together with either info window and hidden with them; a tap on it
     * outside the windows closes all three.
     */
    private FrameLayout m_infoWindowsOverlay = null;
    private MapMarkerInfoWindow m_markerInfoWindow = null;
    private MapClusterInfoWindow m_clusterInfoWindow = null;
    /**
     * Google map taken from mMapView in onMapInitialized; null until then, and the button and show
     * handlers return early while it is null.
     */
    private GoogleMap m_map = null;

    /**
     * Kept in a field so detail requests from the marker info window reach showCampgroundDetails
     * with the deals flag.
     */
    private MapMarkerInfoWindow.MapMarkerInfoWindowListener mListener = null;

    /**
     * Inflates the layout, wires it through setupUi and starts listening for offline map changes;
     * the observer registered here is removed again in onDestroyView, once per view instance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("MapFragment", "onCreateView()");
        mView = inflater.inflate(R.layout.fragment_tab_map, null, false);

        // setupUi reads the buttons through mView, so the inflate must come first.
        setupUi(mView, savedInstanceState);
        m_osmCredits = (TextView)mView.findViewById(R.id.osmCredits);
        m_rankersLogo   = (ImageView)mView.findViewById(R.id.rankersLogo);

        // notifyForDescendants is true, so changes under child URIs of the offline-maps URI also
        // reach mObserver and rebuild the offline overlay.
        App.getContext().getContentResolver().
                registerContentObserver(
                        MediaProvider.URI_OFFLINE_MAPS_CHANGED, true, mObserver);

        return mView;
    }

    /**
     * Wires every view the fragment uses and starts the asynchronous map setup; nothing here
     * touches m_map, which stays null until RestrictedMapView calls onMapInitialized back.
     */
    private void setupUi(View _v, Bundle savedInstanceState) {
        Log.d("MapFragment", "setupUi()");
        m_currentRegionView = (TextView)_v.findViewById(R.id.currentRegionView);
        m_currentRegionView.setVisibility(View.GONE);
        LocationsManager.sharedManager();

        mMapView                = (RestrictedMapView) _v.findViewById(R.id.mapview);
        // The saved state goes to the MapView as its lifecycle requires, and this fragment is
        // registered as listener before init starts the map setup.
        mMapView.onCreate(savedInstanceState);
        mMapView.setEventListener(this);
        mMapView.init(getActivity());

        m_mapViewContainer = (FrameLayout)_v.findViewById(R.id.mapviewContainer);

        m_controlsLayout = (FrameLayout)_v.findViewById(R.id.controls_layer);

        // BUTTONS
        mButtonPlus           = (Button) mView.findViewById(R.id.button_plus);
        mButtonMinus          = (Button) mView.findViewById(R.id.button_minus);
        mButtonWhereAmI   = (Button) mView.findViewById(R.id.button_gps);
        mButtonMapMode        = (Button) mView.findViewById(R.id.button_map_mode);
        mButtonPlus           .setOnClickListener(this);
        mButtonMinus          .setOnClickListener(this);
        mButtonWhereAmI   .setOnClickListener(this);
        mButtonMapMode        .setOnClickListener(this);

        // Multitouch devices can pinch to zoom, so the plus and minus buttons are redundant there.
        boolean isMultitouchSupported = getActivity().getPackageManager().
                hasSystemFeature("android.hardware.touchscreen.multitouch");

        // Hide 'plus' and 'minus' zoom buttons if multitouch is supported (except on emulators)
        if ( isMultitouchSupported && !Build.FINGERPRINT.startsWith("generic") ) {
            mButtonPlus             .setVisibility(View.GONE);
            mButtonMinus            .setVisibility(View.GONE);
        }

        // Marker info window
        m_markerInfoWindow = (MapMarkerInfoWindow)mView.findViewById(R.id.mapMarkerInfoWindow);
        // Both info windows start hidden and are made focusable so requestFocus can move focus
        // into them when shown.
        m_markerInfoWindow.setVisibility(View.GONE);
        m_markerInfoWindow.setFocusable(true);
        m_markerInfoWindow.setFocusableInTouchMode(true);
        mListener = new MapMarkerInfoWindow.MapMarkerInfoWindowListener() {
            @Override
            public void onShowCampgroundDetails(long campgroundId, boolean showDeals) {
                showCampgroundDetails(campgroundId, showDeals);
            }
        };
        m_markerInfoWindow.setListener(mListener);

        m_clusterInfoWindow = (MapClusterInfoWindow)mView.findViewById(R.id.mapClusterInfoWindow);
        m_clusterInfoWindow.setVisibility(View.GONE);
        m_clusterInfoWindow.setFocusable(true);
        m_clusterInfoWindow.setFocusableInTouchMode(true);
        m_clusterInfoWindow.setListener(new MapClusterInfoWindow.MapClusterInfoWindowListener() {
            @Override
            public void onZoomIn() {
                // Closes the cluster window and overlay first; with a known cluster location the
                // camera animates over 300 ms to ZOOM_IGNORE_CLUSTERS there, otherwise the view
                // zooms in one step.
                m_clusterInfoWindow.setVisibility(View.GONE);
                m_infoWindowsOverlay.setVisibility(View.GONE);
                LatLng location = m_clusterInfoWindow.getLocation();
                if (location != null) {
                    m_map.animateCamera(CameraUpdateFactory.newLatLngZoom(location, RestrictedMapView.ZOOM_IGNORE_CLUSTERS), 300, null);
                } else {
                    mMapView.zoomIn();
                }
            }

            @Override
            public void onShowCampgroundDetails(long campgroundId) {
                showCampgroundDetails(campgroundId);
            }
        });

        m_infoWindowsOverlay = (FrameLayout)mView.findViewById(R.id.mapInfoWindowsOverlay);
        m_infoWindowsOverlay.setVisibility(View.GONE);
        m_infoWindowsOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes a touch that lands inside a visible info window, so the
                // overlay's click listener below does not fire and the window stays open; any
                // other touch is left unconsumed, becomes a click and closes everything.
                return m_markerInfoWindow.getVisibility() == View.VISIBLE && isPointInsideView(event.getRawX(), event.getRawY(), m_markerInfoWindow) ||
                        m_clusterInfoWindow.getVisibility() == View.VISIBLE && isPointInsideView(event.getRawX(), event.getRawY(), m_clusterInfoWindow);
            }
        });
        m_infoWindowsOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides both windows and the overlay together, the same as hideInfoWindows.
                m_markerInfoWindow.setVisibility(View.GONE);
                m_clusterInfoWindow.setVisibility(View.GONE);
                m_infoWindowsOverlay.setVisibility(View.GONE);
            }
        });

        Log.d(TAG, "MESSAGE SEEN? " + PrefsManager.getInstance().getAucklandMessageSeen());
        Log.d(TAG, "INSIDE BOUNDS? " + currentLocationInsideAucklandBounds());
        // The notice appears only while the stored flag is still OFF, the date check passes and
        // the last known location lies inside the box; the flag is stored only from the positive
        // button, so a dialog closed another way appears again on the next setupUi.
        if (PrefsManager.getInstance().getAucklandMessageSeen() == PrefsManager.OFF && todayBeforeEndOfMarch2017() && currentLocationInsideAucklandBounds()) {
            showAucklandMessage();
        }
    }

    /**
     * Compares the current time with a fixed cutoff built from year, zero-based month and day.
     */
    private boolean todayBeforeEndOfMarch2017() {
        GregorianCalendar today = new GregorianCalendar();
        GregorianCalendar endOfMarch = new GregorianCalendar(2017, 2, 31);
        Log.d(TAG, "BEFORE END OF MARCH: " + today.before(endOfMarch));
        return today.before(endOfMarch);
    }

    private boolean currentLocationInsideAucklandBounds() {
        LocationManager locationManager = (LocationManager)App.getContext().
                getSystemService(Context.LOCATION_SERVICE);
        // The passive provider returns the last fix any provider produced without requesting a new
        // one, so the result may be null or stale; null counts as outside.
        Location location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        Log.d(TAG, "LOCATION: " + location);
        // Strict box test: latitude between -37.0 and -36.0, longitude between 174.3 and 175.3.
        // For example latitude -36.85 with longitude 174.76 is inside, while latitude exactly
        // -36.0 is outside.
        return location != null && location.getLatitude() < -36.0 && location.getLatitude() > -37.0 && location.getLongitude() > 174.3 && location.getLongitude() < 175.3;
    }

    private void showAucklandMessage() {
        // Plain platform dialog; only the positive button records that the message was seen.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("New Freedom Campsites in Auckland");
        builder.setMessage("Kia Ora!\n\n" +
        "Auckland Council has recently opened up 27 new Freedom Camping locations that are on trial until the end of March." + "\n\n"+
        "It\u2019s a great opportunity to Freedom camp in a new location, and we\u2019d love to hear your feedback about it :)" + "\n\n" +
        "See the New Freedom Sites' filter within this app. Or look for the 'Free' sites in the Auckland area." + "\n\n" +
        "Happy travels and go well." + "\n\n" +
        "The Campfinder team and Auckland Council");
        builder.setPositiveButton("Got it!", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                Log.d(TAG, "Storing Preference");
                PrefsManager.getInstance().setAucklandMessageSeen(PrefsManager.ON);
            }
        });
        AlertDialog dialog = builder.show();
        dialog.show();
    }

    private void showCampgroundDetails(long campgroundId) {
        showCampgroundDetails(campgroundId, false);
    }

    /**
     * Tablets show details as an untitled dialog fragment over the map, with arguments under the
     * fragment's key constants; phones start ExperienceActivity with the literal extras
     * "campgroundId" and "showDeals", which that activity must read by those names.
     */
    private void showCampgroundDetails(long campgroundId, boolean showDeals) {
        if (App.isTabletDevice()) {
            CampgroundDetailsFragment f = new CampgroundDetailsFragment();
            Bundle args = new Bundle();
            args.putLong(CampgroundDetailsFragment.CAMPGROUND_ID_ATTRIBUTE_KEY, campgroundId);
            args.putBoolean(CampgroundDetailsFragment.CAMPGROUND_SHOULD_SHOW_DEALS, showDeals);
            f.setArguments(args);
            f.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            f.show(getFragmentManager(), "details");
        } else {
            Intent intent = new Intent(getActivity(), ExperienceActivity.class);
            intent.putExtra("campgroundId", campgroundId);
            intent.putExtra("showDeals", showDeals);
            startActivity(intent);
        }
    }

    /**
     * Takes raw screen coordinates, as from getRawX and getRawY, and compares them with the view's
     * on-screen position. Bounds are strict, so edges count as outside: a view at (100, 200) sized
     * 300 by 150 contains (250, 260) but not (100, 260).
     */
    private boolean isPointInsideView(float x, float y, View view){
        int location[] = new int[2];
        view.getLocationOnScreen(location);
        int viewX = location[0];
        int viewY = location[1];
        return (x > viewX && x < (viewX + view.getWidth())) &&
                (y > viewY && y < (viewY + view.getHeight()));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Enables each zoom button only while the map view can still zoom that way.
     */
    private void updateButtons() {
        mButtonMinus            .setEnabled(mMapView.canZoomOut());
        mButtonPlus             .setEnabled(mMapView.canZoomIn());
    }

    /**
     * Hides any open info window, then centres on the map's last known device fix. With no fix and
     * location services off it shows an error; otherwise a known fix is stored in LocationsManager
     * and, when the location lies outside the map's allowed area, the user is offered a jump to a
     * fixed default coordinate instead.
     */
    private void whereAmI() {
        Log.d("MapFragment", "whereAmI()");
        hideInfoWindows();
        if (m_map != null) {
            // Fix from the map's my-location layer; null when none is known yet.
            Location loc = m_map.getMyLocation();
            // No known location and location services disabled - show error
            if (loc == null && !LocationsManager.sharedManager().isLocationsServiceEnabled()) {
                Dialog dlg = CustomDialog.getAlertDialog(
                        MainActivity.getInstance(),
                        getResources().getString(R.string.map_get_current_location_error_dialog_text),
                        R.string.load_maps_no_internet_dialog_button_close,
                        new CustomDialog.OnDialogResultListener() {
                            @Override
                            public void rejected() {
                            }
                            @Override
                            public void accepted() {
                            }
                        },
                        null
                );
                dlg.show();
            } else {
                // Save current device location
                if (loc != null) {
                    LocationsManager.sharedManager().saveCurrentDeviceLocation(new LatLng(loc.getLatitude(), loc.getLongitude()));
                }

                // Move map to location or show error
                if (mMapView != null) {
                    // When location is out of map's bounds - offer to move to default location
                    if (!mMapView.isLocationOnMap(loc)) {
                        MainActivity.getInstance().showDialog(
                                getResources().getString(R.string.map_current_location_error_dialog_text),
                                R.string.map_current_location_error_dialog_yes_button_title,
                                R.string.map_current_location_error_dialog_no_button_title,
                                new MainActivity.OnDialogResultListener() {
                                    @Override
                                    public void rejected() {
                                    }

                                    @Override
                                    public void accepted() {
                                        // Fixed fallback coordinate used when the device is
                                        // outside the map's bounds.
                                        mMapView.moveToLocation(new LatLng(-41.28664, 174.77557));
                                    }
                                },
                                null
                        );
                    } else {
                        mMapView.moveToLocation(loc);
                    }
                }
            }
        }
    }


    @Override
    public void onResume() {
        Log.d("MapFragment", "onResume");
        super.onResume();

        // Check for google maps service and if it is available
        MainActivity.getInstance().checkGooglePlayServicesAvailable();

        // Make resume to show/hide map
        mMapView.onResume();
        // The view is resumed first and then hidden when MainActivity reports Google Play services
        // unavailable.
        if (!MainActivity.getInstance().isGooglePlayServicesAvailable()) {
            mMapView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The custom teardown runs before the MapView's own onPause.
        mMapView.deinit();
        mMapView.onPause();

        // Saves the camera target and zoom, which onMapInitialized restores the next time the map
        // is created, plus the device fix when one is known.
        if (m_map != null) {
            // Save current map location
            LatLng currentPositon = m_map.getCameraPosition().target;
            float zoom = m_map.getCameraPosition().zoom;
            LocationsManager.sharedManager().saveCurrentMapLocation(currentPositon, zoom);

            // Save current device location
            Location loc = m_map.getMyLocation();
            if (loc != null) {
                LocationsManager.sharedManager().saveCurrentDeviceLocation(new LatLng(loc.getLatitude(), loc.getLongitude()));
            }
        }

    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");

        super.onDestroy();

        // The tile provider is released here or when an overlay is rebuilt; detach releases the
        // osmdroid archive provider behind it.
        if (mOsmTileProvider != null) {
            mOsmTileProvider.detach();
            mOsmTileProvider = null;
        }
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView()");

        super.onDestroyView();

        // Undoes the registration made in onCreateView, so a recreated view does not leave a
        // second observer behind.
        App.getContext().getContentResolver().unregisterContentObserver(mObserver);

        // The MapView is destroyed with the view and the field nulled, so delayed runnables that
        // check mMapView skip their work afterwards.
        mMapView.onDestroy();
        mMapView = null;
    }

    /**
     * Button taps are ignored until the map has initialized.
     */
    @Override
    public void onClick(View v) {
        // Check for map initialization
        if (m_map != null) {
            switch (v.getId()) {
                case R.id.button_gps:       whereAmI();             break;
                case R.id.button_map_mode:
                    Log.d("MapFragment", "onClick: MAP MODE");
                    // Flips the shared static mode flag; updateMapMode then applies it, and the
                    // dialogs it can show may flip it back.
                    RestrictedMapView.isMapOnline = !RestrictedMapView.isMapOnline;
                    updateMapMode();
                    break;

                case R.id.button_plus:      mMapView.zoomIn();      break;
                case R.id.button_minus:     mMapView.zoomOut();     break;
                default:                                            break;
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        // Consumes no touch, so events continue to other handlers.
        return false;
    }

    ///
    /// MapEventListener
    ///

    @Override
    public void onMapInitialized(RestrictedMapView mapView) {
        // Runs once RestrictedMapView has its GoogleMap. Reveals the map after 400 ms and hides
        // the loading overlay after 800 ms, installs the marker tap handler, hands the map view to
        // MarkersManager and LocationsManager, builds the offline overlay and applies the mode,
        // then either replays a pending show request or restores the last saved camera.
        m_mapInitialized = true;

        m_map = mMapView.getMap();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (mMapView != null) {
                    mMapView.setVisibility(View.VISIBLE);
                }
            }
        }, 400);

        // Posting the hide later than the reveal keeps the loading overlay up for a further 400 ms
        // after the map becomes visible.
        updateLoadingMapLayerState(false, 800L);

        // Marker titles carry one campground id or several joined by ";". A tap moves the camera
        // so the marker sits lower on screen, then opens the single or the cluster info window;
        // returning true suppresses the map's default marker behaviour.
        m_map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                                           @Override
                                           public boolean onMarkerClick(final Marker marker) {
                                               final String markerIds = marker.getTitle();

                                               m_markerInfoWindow.setVisibility(View.GONE);
                                               m_clusterInfoWindow.setVisibility(View.GONE);

                                               LatLng currentPositon = m_map.getCameraPosition().target;
                                               LatLng markerLocation = marker.getPosition();

                                               Projection projection = m_map.getProjection();
                                               Point displaySize = getDisplaySize();

                                               // The point a quarter down the screen, at mid-width,
                                               // is converted to map coordinates and its offset
                                               // from the camera target is added to the marker
                                               // position. Centring on that sum leaves the marker
                                               // the same distance below centre, three quarters
                                               // down the screen: if the quarter point lies 0.02
                                               // degrees north of the target, a marker at latitude
                                               // -41.00 gives a new centre of -40.98.
                                               LatLng positionWithOffset = projection.fromScreenLocation(new Point(displaySize.x / 2, displaySize.y / 4));
                                               // Utils.norm is applied to both longitudes before
                                               // subtracting; because the sample point is at
                                               // mid-width this offset is normally close to zero.
                                               final double longtitudeOffset = Utils.norm(positionWithOffset.longitude) - Utils.norm(currentPositon.longitude);
                                               double latitudeOffset = positionWithOffset.latitude - currentPositon.latitude;

                                               final LatLng centerWithOffsetLocation = new LatLng(markerLocation.latitude + latitudeOffset, markerLocation.longitude + longtitudeOffset);

                                               // Compares coordinate magnitudes to decide whether
                                               // the camera already sits on the target.
                                               double latDiff = Math.abs(Math.abs(currentPositon.latitude) - Math.abs(centerWithOffsetLocation.latitude));
                                               double lonDiff = Math.abs(Math.abs(currentPositon.longitude) - Math.abs(centerWithOffsetLocation.longitude));

                                               // Within 0.001 degrees latitude and 0.01 degrees
                                               // longitude the window opens at once; otherwise the
                                               // camera animates for 300 ms and the window opens in
                                               // onFinish, and a cancelled animation opens nothing.
                                               if (latDiff <= 0.001 && lonDiff <= 0.01) {
                                                   m_infoWindowsOverlay.setVisibility(View.VISIBLE);
                                                   // More than one id means a cluster marker; a single
                                                   // id is parsed as a Long, which throws
                                                   // NumberFormatException if the title is not numeric.
                                                   final String[] separated = markerIds.split(";");
                                                   if (separated.length > 1) {
                                                       m_markerInfoWindow.setVisibility(View.GONE);
                                                       m_clusterInfoWindow.setExperiencesIds(separated, markerLocation);
                                                       m_clusterInfoWindow.setVisibility(View.VISIBLE);
                                                   } else {
                                                       m_clusterInfoWindow.setVisibility(View.GONE);
                                                       m_markerInfoWindow.setExperienceId(Long.valueOf(separated[0]));
                                                       m_markerInfoWindow.setVisibility(View.VISIBLE);
                                                       m_markerInfoWindow.requestFocus();
                                                   }
                                               } else {
                                                   m_map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(centerWithOffsetLocation.latitude, centerWithOffsetLocation.longitude)), 300, new GoogleMap.CancelableCallback() {
                                                       @Override
                                                       public void onFinish() {
                                                           m_infoWindowsOverlay.setVisibility(View.VISIBLE);
                                                           final String[] separated = markerIds.split(";");
                                                           if (separated.length > 1) {
                                                               m_markerInfoWindow.setVisibility(View.GONE);
                                                               m_clusterInfoWindow.setExperiencesIds(separated, markerLocation);
                                                               m_clusterInfoWindow.setVisibility(View.VISIBLE);
                                                           } else {
                                                               m_clusterInfoWindow.setVisibility(View.GONE);
                                                               m_markerInfoWindow.setExperienceId(Long.valueOf(separated[0]));
                                                               m_markerInfoWindow.setVisibility(View.VISIBLE);
                                                               m_markerInfoWindow.requestFocus();
                                                           }
                                                       }

                                                       @Override
                                                       public void onCancel() {
                                                       }
                                                   });
                                               }
                                               return true;
                                           }
                                       }
        );

        // MarkersManager gets the map before the offline overlay exists; createOfflineOverlay must
        // run before updateMapMode below, which calls setVisible on mOfflineOverlay.
        MarkersManager.getInstance().onMapInitialized(mapView);

        // Create offline maps overlay
        createOfflineOverlay();
        updateMapMode();

        LocationsManager.sharedManager().onMapInitialized(mapView);

        // A request parked by showLocation or showObject wins over restoring the saved camera; it
        // is posted with zero delay so it runs after this callback returns, and the flag is
        // cleared so it runs once.
        if (m_shouldShowDirecLocation) {
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                public void run() {
                    if (m_map != null) {
                        showOnMapObject(m_shouldShowObjectId, m_directLocation);
                    }
                }
            }, 0);
            m_shouldShowDirecLocation = false;
        } else {
            // Restore previous map location
            final LatLng lastLocation = LocationsManager.sharedManager().getCurrentMapLocation();
            final float lastZoom = LocationsManager.sharedManager().getCurrentMapZoom();
            if (lastLocation != null) {
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    public void run() {
                        if (m_map != null) {
                            m_map.moveCamera(CameraUpdateFactory.newLatLngZoom(lastLocation, lastZoom));
                        }
                    }
                }, 0);
            }
        }
    }

    @Override
    public void onPositionChanged(RestrictedMapView mapView) {
        // Each camera change asks MarkersManager to refresh markers for the new view, then keeps
        // the region label hidden.
        updateMarkers();
        if (m_map != null) {
            LatLng currentPositon = m_map.getCameraPosition().target;
            Log.d("MapFragment", "Update>>>current location: lat= " + currentPositon.latitude + ", lon= " + currentPositon.longitude);
            if (LocationsManager.sharedManager().isReady()) {
            }
            m_currentRegionView.setVisibility(View.GONE);
        }
    }

    /**
     * Centres on a location at ZOOM_IGNORE_CLUSTERS with no object selected. Tablets move on the
     * next main-thread turn; phones move then if the map is ready, and otherwise park the request
     * for onMapInitialized.
     */
    public void showLocation(LatLng location) {
        m_directLocation = location;
        m_shouldShowObjectId = null;
        hideInfoWindows();
        if (App.isTabletDevice()) {
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                public void run() {
                    if (m_map != null) {
                        m_map.moveCamera(CameraUpdateFactory.newLatLngZoom(m_directLocation, RestrictedMapView.ZOOM_IGNORE_CLUSTERS));
                    }
                }
            }, 0);
        } else {
            if (m_mapInitialized) {
                m_shouldShowDirecLocation = true;
                Log.d("MapFragment", "Map already initialized");
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    public void run() {
                        if (m_map != null) {
                            m_map.moveCamera(CameraUpdateFactory.newLatLngZoom(m_directLocation, RestrictedMapView.ZOOM_IGNORE_CLUSTERS));
                        }
                    }
                }, 0);
            } else {
                m_shouldShowDirecLocation = true;
                Log.d("MapFragment", "Map not initialized");
            }
        }
    }

    /**
     * Stores the target and object id, then on tablets or an initialized phone map runs
     * showOnMapObject on the next main-thread turn; before initialization the request waits for
     * onMapInitialized. Calls made before onCreateView are ignored because mView is still null.
     */
    public void showObject(long objectId, LatLng location) {
        if (mView != null) {

            m_directLocation = location;
            m_shouldShowObjectId = objectId;

            hideInfoWindows();

            if (App.isTabletDevice()) {
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    public void run() {
                        if (m_map != null) {
                            showOnMapObject(m_shouldShowObjectId, m_directLocation);
                        }
                    }
                }, 0);
            } else {
                if (m_mapInitialized) {
                    m_shouldShowDirecLocation = true;
                    Log.d("MapFragment", "Map already initialized");
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        public void run() {
                            if (m_map != null) {
                                showOnMapObject(m_shouldShowObjectId, m_directLocation);
                            }
                        }
                    }, 0);
                } else {
                    m_shouldShowDirecLocation = true;
                    Log.d("MapFragment", "Map not initialized");
                }
            }
        }
    }

    ///
    /// MARKER PROVIDER
    ///

    public void updateMarkers() {
        // Delegates marker refresh for the current view to MarkersManager.
        MarkersManager.getInstance().refreshMarkers();
    }

    public void updateMarkersFromUrl() {
        // Reads the "url" extra from the host activity's intent and loads it through UrlCache with
        // the app's user agent; any failure, including a null response or an unreadable body, is
        // logged and leaves the markers unchanged.
        Log.d(TAG, "updateMarkersFromUrl");
        Intent intent = getActivity().getIntent();
        UrlCache urlCache = new UrlCache(getActivity(), CommonDefs.USER_AGENT);
        Log.d("MapActivity", "Downloading JSON from URL: " + intent.getStringExtra("url"));
        WebResourceResponse experiencesJsonResponse = urlCache.load(intent.getStringExtra("url"));
        try {
            String json = getStringFromInputStream(experiencesJsonResponse.getData());
            loadJSON(json);
        } catch(Exception e) {
            Log.e(TAG, "Error updateMarkersFromURL");
            e.printStackTrace();
        }

    }

    // convert InputStream to String

    public String getStringFromInputStream(InputStream stream) throws IOException {
        // Copies the whole stream in 4 KB chunks until read returns -1, then decodes the bytes
        // with the platform default charset.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024 * 4];
        int n;
        while ((n = stream.read(buffer)) >= 0) baos.write(buffer, 0, n);
        return new String(baos.toByteArray());
    }

    /**
     * Expects a JSON array of objects each holding an integer "id" and passes only those ids on,
     * so [{"id":5},{"id":9}] refreshes markers for 5 and 9. An unparsable string returns early
     * without touching markers.
     */
    private void loadJSON(String json) {
        Log.d(TAG, "JSON received: " + json);
        JSONArray experiences = null;
        try {
            experiences = new JSONArray(json);
        } catch(Exception e) {
            Log.e(TAG, "ERROR LOADING JSON: " + e.getMessage());
            return;
        }

        // If an entry lacks an integer id, the list is dropped as a whole, as an unreadable one
        // is above, rather than passing on a partial array padded with 0.
        int[] experienceIds = new int[experiences.length()];
        try {
            for (int i=0; i<experiences.length(); i++) {
                experienceIds[i] = experiences.getJSONObject(i).getInt("id");
            }
        } catch(Exception e) {
            Log.e(TAG, "Error getting experience id: " + e.toString());
            e.printStackTrace();
            return;
        }

        // An empty array also reaches here, as a zero-length id list.
        MarkersManager.getInstance().refreshMarkers(experienceIds);

    }

    ///
    /// CONTROLS
    ///

    public Point getShowLocationButtonLocation() {
        // Screen coordinates of the locate button's centre; a 120 by 120 button at (900, 1500)
        // gives (960, 1560).
        int[] location = new int[2];
        mButtonWhereAmI.getLocationOnScreen(location);

        return new Point(location[0] + mButtonWhereAmI.getWidth() / 2, location[1] + mButtonWhereAmI.getHeight() / 2);
    }

    /**
     * Requests focus for the zoom out button on map
     */
    public void requestFocusButtonZoom() {
        mButtonMinus.requestFocus();
    }

    /**
     * Redraws the layouts above map by hiding the controls and showing them again after a delay
     */
    public void redrawLayouts() {
        // Hides the controls layer and shows it again 500 ms later so it is drawn afresh above the
        // map.
        m_controlsLayout.setVisibility(View.GONE);
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                m_controlsLayout.setVisibility(View.VISIBLE);
            }
        }, 500);
    }

    /**
     * Overlay for offline tiles, created hidden by createOfflineOverlay and rebuilt by
     * updateOfflineOverlay; updateMapMode toggles its visibility and expects it to exist.
     */
    private TileOverlay mOfflineOverlay = null;

    /**
     * Adapts osmdroid's MBTiles archive provider to the Google Maps TileProvider interface, so
     * offline tiles draw as a Google tile overlay. The archive set is fixed at construction, so
     * picking up new files needs a new instance.
     */
    class OsmTileProvider implements TileProvider {
        MapTileModuleProviderBase mOsmModuleProvider;
        OsmTileProvider() {
            // Set up IArchiveFile implementations
            final XYTileSource MBTILESRENDER = new XYTileSource("mbtiles", ResourceProxy.string.offline_mode, 1, 20, 256, ".png", new String[] { "http://example.org/" });
            ResourceProxy resourceProxy = new DefaultResourceProxyImpl(MapFragment.this.getActivity().getApplicationContext());
            SimpleRegisterReceiver simpleReceiver = new SimpleRegisterReceiver(MapFragment.this.getActivity());

            FilesMapManager fm = FilesMapManager.getInstance();
            File[] list = new File[0];
            // When UpdateManager.processMerge returns true no archives are opened and the overlay
            // has no tiles; otherwise each file from FilesMapManager is opened as an MBTiles
            // archive.
            if(!UpdateManager.getInstance().processMerge()) {
                list = fm.getFileList();
            }
            Log.d("Map", "Loaded " + list.length + " offline maps");
            ArrayList<IArchiveFile> archList = new ArrayList<IArchiveFile>();
            for (File aList : list) {
                IArchiveFile archFile = MBTilesFileArchive.getDatabaseFileArchive(aList);
                archList.add(archFile);
            }
            IArchiveFile[] archArray = archList.toArray(new IArchiveFile[archList.size()]);
            mOsmModuleProvider = new MapTileFileArchiveProvider(simpleReceiver, MBTILESRENDER, archArray);
        }

        /**
         * Releases the osmdroid provider; callers drop their reference afterwards and build a new
         * instance rather than reusing this one.
         */
        public void detach() {
            if (mOsmModuleProvider != null) {
                mOsmModuleProvider.detach();
            }
        }

        /**
         * The Maps SDK calls this for each tile it needs; it blocks the calling thread until
         * osmdroid answers, then re-encodes the bitmap as PNG bytes. A failed or expired response
         * returns NO_TILE.
         */
        @Override
        public Tile getTile(int x, int y, int scale){
            final MapTileModuleProviderBase[] providers = { mOsmModuleProvider };
            final TileStruct result = new TileStruct(x, y, scale);
            // Turns the asynchronous osmdroid request into a blocking call: each of the three
            // callbacks counts the latch down once, and await waits for that.
            final CountDownLatch latch = new CountDownLatch(1);
            IMapTileProviderCallback callback = new IMapTileProviderCallback() {
                @Override
                public boolean useDataConnection() { return false; }

                @Override
                public void mapTileRequestFailed(MapTileRequestState request) {
                    latch.countDown();
                }

                @Override
                public void mapTileRequestExpiredTile(MapTileRequestState request, Drawable res) {
                    latch.countDown();
                }

                @Override
                public void mapTileRequestCompleted(MapTileRequestState request, Drawable res) {
                    Bitmap bmp = ((BitmapDrawable)res).getBitmap();
                    int size = bmp.getWidth() * bmp.getHeight();
                    // The pixel count only sizes the initial buffer; PNG is lossless, so the
                    // quality argument 100 has no effect.
                    ByteArrayOutputStream out = new ByteArrayOutputStream(size);
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                    result.bytes = out.toByteArray();
                    latch.countDown();
                }
            };
            final MapTile mapTile = new MapTile(scale, x, y);
            MapTileRequestState r = new MapTileRequestState(mapTile, providers, callback);
            mOsmModuleProvider.loadMapTileAsync(r);

            // An interrupt ends the wait early; if no bytes have arrived the method returns
            // NO_TILE.
            try { latch.await(); }
            catch (InterruptedException e) { e.printStackTrace(); }

            // Wraps the bytes as a 256 by 256 tile, matching the source's tile size.
            if (result.bytes != null)
                result.tile = new Tile(256, 256, result.bytes);

            return result.tile;
        }
    }

    /**
     * Mutable holder the callback writes into, since the anonymous class cannot assign the
     * method's locals; tile starts as NO_TILE, which tells the Maps SDK there is no tile at that
     * position.
     */
    private class TileStruct
    {
        Tile tile = TileProvider.NO_TILE;
        int x = 0;
        int y = 0;
        int scale = 0;
        byte[] bytes = null;
        public TileStruct(int x, int y, int scale)
        {
            this.x = x;
            this.y = y;
            this.scale = scale;
        }
    }

    /**
     * Created with the offline overlay and detached when the overlay is rebuilt or the fragment is
     * destroyed.
     */
    private OsmTileProvider mOsmTileProvider = null;

    /**
     * (Re)creates offline map overlay
     */
    private void createOfflineOverlay() {
        // Needs the map; replaces any previous provider and adds a new overlay that stays hidden
        // until updateMapMode selects offline mode.
        if (m_map != null) {
            if (mOsmTileProvider != null) {
                mOsmTileProvider.detach();
                mOsmTileProvider = null;
            }

            mOsmTileProvider = new OsmTileProvider();

            mOfflineOverlay = m_map.addTileOverlay(new TileOverlayOptions().tileProvider(mOsmTileProvider));
            mOfflineOverlay.setVisible(false);
        }
    }

    ///
    /// Restart MapView
    ///

    /**
     * Destroys the current map view and replaces it with a freshly created one.
     */
    private void recreateMapView() {
        // Save current map location
        if (m_map != null) {
            // Saves the camera before teardown so onMapInitialized for the new view restores the
            // same place.
            LatLng currentPositon = m_map.getCameraPosition().target;
            float zoom = m_map.getCameraPosition().zoom;
            LocationsManager.sharedManager().saveCurrentMapLocation(currentPositon, zoom);
        }

        // The loading overlay is shown at once and stays until the new map initializes and hides
        // it. The old view is paused, destroyed and removed before a fresh RestrictedMapView with
        // zoom controls disabled is built to fill the container.
        if (mMapView != null) {

            // Show loading animation
            updateLoadingMapLayerState(true, 0L);

            // Pause & destroy map view
            mMapView.onPause();
            mMapView.onDestroy();

            // Remove from the container
            m_mapViewContainer.removeView(mMapView);

            // Detach
            mMapView = null;

            GoogleMapOptions mapOptions = new GoogleMapOptions();
            mapOptions.zoomControlsEnabled(false);
            RestrictedMapView mapView = new RestrictedMapView(getActivity(), mapOptions);

            // Set layout params
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mapView.setLayoutParams(layoutParams);
            mMapView = mapView;

            // Add to the container
            m_mapViewContainer.addView(mMapView);

            // The new view goes through the same setup as in setupUi, without saved state, and is
            // resumed at once because the fragment is already running.
            mMapView.onCreate(null);
            mMapView.setEventListener(this);
            mMapView.init(getActivity());
            mMapView.onResume();

            // Visibility follows Play services availability here; onMapInitialized also reveals
            // the view after 400 ms.
            if (MainActivity.getInstance().isGooglePlayServicesAvailable()) {
                mMapView.setVisibility(View.VISIBLE);
            } else {
                mMapView.setVisibility(View.GONE);
            }
        } else {
            // With no map view to rebuild, only the current mode is reapplied.
            updateMapMode();
        }
    }

    /**
     * Screen size in pixels; getSize exists from API 13, and older platforms use the separate
     * width and height getters.
     */
    private Point getDisplaySize() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point s = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            s = new Point();
            display.getSize(s);
        } else {
            s = new Point();
            s.x = display.getWidth();
            s.y = display.getHeight();
        }
        return s;
    }

    /**
     * First step of showing an object: when the zoom is already within 1.0 of ZOOM_IGNORE_CLUSTERS
     * it focuses directly, otherwise it first animates over 300 ms to that zoom at the location. A
     * zoom 0.5 below the constant, for example, skips the zoom animation.
     */
    private void centerCameraOnMapObject(final Long objectId, final LatLng location) {
        if (objectId != null) {

            float zoom = m_map.getCameraPosition().zoom;
            if (Math.abs(zoom - RestrictedMapView.ZOOM_IGNORE_CLUSTERS) < 1.0) {
                // The focus step reads the pending fields rather than this method's arguments, so
                // a newer show request made during the animation is the one focused.
                focusCameraOnMapObject(m_shouldShowObjectId, m_directLocation);
            } else {
                m_map.animateCamera(CameraUpdateFactory.newLatLngZoom(location, RestrictedMapView.ZOOM_IGNORE_CLUSTERS), 300, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        focusCameraOnMapObject(m_shouldShowObjectId, m_directLocation);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }


        }
    }

    /**
     * Places the object with the same offset logic as a marker tap, but with thresholds ten times
     * tighter (0.0001 degrees latitude, 0.001 longitude), and anchors the info window at the given
     * location rather than at a marker.
     */
    private void focusCameraOnMapObject(Long objectId, LatLng location) {
        if (objectId != null) {

            // The id is turned into the string form a marker title uses, so the shared split logic
            // below applies.
            final String markerIds = String.valueOf(objectId);

            m_markerInfoWindow.setVisibility(View.GONE);
            m_clusterInfoWindow.setVisibility(View.GONE);

            LatLng currentPositon = m_map.getCameraPosition().target;
            LatLng markerLocation = location;

            Projection projection = m_map.getProjection();
            Point displaySize = getDisplaySize();

            LatLng positionWithOffset = projection.fromScreenLocation(new Point(displaySize.x / 2, displaySize.y / 4));
            final double longtitudeOffset = Utils.norm(positionWithOffset.longitude) - Utils.norm(currentPositon.longitude);
            double latitudeOffset = positionWithOffset.latitude - currentPositon.latitude;

            final LatLng centerWithOffsetLocation = new LatLng(markerLocation.latitude + latitudeOffset, markerLocation.longitude + longtitudeOffset);

            double latDiff = Math.abs(Math.abs(currentPositon.latitude) - Math.abs(centerWithOffsetLocation.latitude));
            double lonDiff = Math.abs(Math.abs(currentPositon.longitude) - Math.abs(centerWithOffsetLocation.longitude));

            if (latDiff <= 0.0001 && lonDiff <= 0.001) {
                m_infoWindowsOverlay.setVisibility(View.VISIBLE);
                final String[] separated = markerIds.split(";");
                if (separated.length > 1) {
                    m_markerInfoWindow.setVisibility(View.GONE);
                    m_clusterInfoWindow.setExperiencesIds(separated, markerLocation);
                    m_clusterInfoWindow.setVisibility(View.VISIBLE);
                } else {
                    m_clusterInfoWindow.setVisibility(View.GONE);
                    m_markerInfoWindow.setExperienceId(Long.valueOf(separated[0]));
                    m_markerInfoWindow.setVisibility(View.VISIBLE);
                    m_markerInfoWindow.requestFocus();
                }
            } else {
                m_map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(centerWithOffsetLocation.latitude, centerWithOffsetLocation.longitude)), 300, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        m_infoWindowsOverlay.setVisibility(View.VISIBLE);
                        final String[] separated = markerIds.split(";");
                        if (separated.length > 1) {
                            m_markerInfoWindow.setVisibility(View.GONE);
                            m_clusterInfoWindow.setExperiencesIds(separated, markerLocation);
                            m_clusterInfoWindow.setVisibility(View.VISIBLE);
                        } else {
                            m_clusterInfoWindow.setVisibility(View.GONE);
                            m_markerInfoWindow.setExperienceId(Long.valueOf(separated[0]));
                            m_markerInfoWindow.setVisibility(View.VISIBLE);
                            m_markerInfoWindow.requestFocus();
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        }
    }

    private void showOnMapObject(Long objectId, LatLng location) {
        if (objectId != null) {
            centerCameraOnMapObject(objectId, location);
        }
    }

    /**
     * Shows or hides the loading overlay now, or after the delay when it is positive; the delayed
     * path looks the view up when it runs and skips the change if the layout has none.
     */
    private void updateLoadingMapLayerState(final boolean visible, long delay) {
        if (delay > 0) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    View loadingOverlay = mView.findViewById(R.id.mapLoadingOverlay);
                    if (loadingOverlay != null) {
                        loadingOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                }
            }, delay);
        } else {
            View loadingOverlay = mView.findViewById(R.id.mapLoadingOverlay);
            if (loadingOverlay != null) {
                loadingOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Rebuilds the offline overlay whenever the offline-maps URI reports a change; registered only
     * while the view exists.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            updateOfflineOverlay();
        }
    };

    /**
     * Public entry point that rebuilds the whole map view through recreateMapView.
     */
    public void recreateForOffline() {
        recreateMapView();
    }

    /**
     * Updates the currently selected map mode (offline or online)
     */
    public void updateMapMode() {

        // Applies the static flag. Online hides the offline overlay and OSM credits, uses the
        // normal map type and offers offline maps when no network is available. Offline prompts
        // for a download when no map files exist, shows the overlay and credits, and sets the map
        // type to none so only offline tiles are drawn. Needs mOfflineOverlay to be set.
        Log.d("MapFragment", "updateMapMode()");

        if ( m_map != null ) {
            if (RestrictedMapView.isMapOnline) {

                mOfflineOverlay.setVisible(false);
                m_osmCredits.setVisibility(View.INVISIBLE);

                // Bring logo images to front
                m_rankersLogo.bringToFront();

                // Re-asserting the flag keeps it in step with the mode being drawn.
                RestrictedMapView.isMapOnline = true;

                m_map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                mButtonMapMode.setBackgroundDrawable(getResources().getDrawable(R.drawable.map_online));

                // If there's no internet connection (wifi or mobile)
                NetworkAvailabliltyCheck networkAvailabliltyCheck
                        = new NetworkAvailabliltyCheck(getActivity());
                if (!networkAvailabliltyCheck.getNetworkAvailable()) {
                    showOfflineMapsHint();
                }

            } else {

                Log.d(TAG, "Tiles: " + FilesMapManager.getInstance().getFileList().length);

                // With no files the prompt appears, but the switch to offline still goes ahead
                // below; rejecting the prompt flips back to online.
                if (FilesMapManager.getInstance().getFileList().length < 1) {
                    showOfflineMapsDownloadPrompt();
                }


                mOfflineOverlay.setVisible(true);
                m_osmCredits.setVisibility(View.VISIBLE);

                // Bring logo images to front
                m_osmCredits.bringToFront();
                m_rankersLogo.bringToFront();

                // Re-asserting the flag keeps it in step with the mode being drawn.
                RestrictedMapView.isMapOnline = false;

                m_map.setMapType(GoogleMap.MAP_TYPE_NONE);

                mButtonMapMode.setBackgroundDrawable(getResources().getDrawable(R.drawable.map_offline));
            }
        }
    }

    /**
     * Offered when online mode finds no network; accepting switches the shared flag to offline and
     * reapplies the mode, rejecting leaves it online.
     */
    private void showOfflineMapsHint() {
        Log.d(TAG, "SHOWING OFFLINE MAPS HINT");
        Dialog dlg = CustomDialog.getDialog(
                getActivity(),
                getResources().getString(R.string.load_maps_offline_use_offline_map_question),
                R.string.load_maps_offline_use_offline_map_positive_answer,
                R.string.load_maps_offline_use_offline_map_negative_answer,
                new CustomDialog.OnDialogResultListener() {
                    @Override
                    public void rejected() {
                        Log.d(TAG, "KEEP ONLINE SELECTED");
                    }
                    @Override
                    public void accepted() {
                        Log.d(TAG, "SWITCHING TO OFFLINE MAP");
                        RestrictedMapView.isMapOnline = false;
                        updateMapMode();
                    }
                },
                null
        );
        dlg.show();
    }

    /**
     * Offered when offline mode has no map files; rejecting returns to online mode, accepting
     * opens the offline maps screen in the drawer.
     */
    private void showOfflineMapsDownloadPrompt() {
        Log.d(TAG, "showOfflineMapsDownloadPrompt");
        Dialog dlg = CustomDialog.getDialog(
                getActivity(),
                getResources().getString(R.string.load_maps_no_downloads_made),
                R.string.load_maps_no_downloads_made_positive_answer,
                R.string.load_maps_no_downloads_made_negative_answer,
                new CustomDialog.OnDialogResultListener() {
                    @Override
                    public void rejected() {
                        Log.d(TAG, "REJECTED, switching back to online map mode");
                        RestrictedMapView.isMapOnline = true;
                        updateMapMode();
                    }
                    @Override
                    public void accepted() {
                        Log.d(TAG, "ACCEPTED, opening offline maps fragment");
                        showOfflineMapsFragment();
                    }
                },
                null
        );
        dlg.show();
    }

    /**
     * Opens the navigation drawer and pushes LoadFragment into it on the back stack, titling the
     * action bar and turning the drawer indicator off while it is shown.
     */
    public void showOfflineMapsFragment() {
        Log.d(TAG, "showOfflineMapsFragment");
        DrawerLayout drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        drawerLayout.openDrawer(Gravity.START);

        FragmentTransaction ft = getFragmentManager().beginTransaction();

        ActionBar actionBar = getActivity().getActionBar();

        ft.add(R.id.left_drawer, new LoadFragment());
        ft.addToBackStack("offline_maps");
        actionBar.setTitle("Offline Maps");
        ((MainActivity)getActivity()).getmDrawerToggle().setDrawerIndicatorEnabled(false);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }

    /**
     * Runs on each offline-maps change: removes the old overlay, detaches its provider, builds a
     * provider over the current archive files and a new overlay, then lets updateMapMode set the
     * overlay's visibility. Does nothing before the map exists.
     */
    public void updateOfflineOverlay() {
        if (m_map != null) {
            if (mOfflineOverlay != null) {
                mOfflineOverlay.remove();
            }
            if (mOsmTileProvider != null) {
                mOsmTileProvider.detach();
                mOsmTileProvider = null;
            }

            mOsmTileProvider = new OsmTileProvider();
            mOfflineOverlay = m_map.addTileOverlay(new TileOverlayOptions().tileProvider(mOsmTileProvider));
            updateMapMode();
        }
    }

    /**
     * Hides both info windows and the overlay behind them.
     */
    public void hideInfoWindows() {
        m_markerInfoWindow.setVisibility(View.GONE);
        m_clusterInfoWindow.setVisibility(View.GONE);
        m_infoWindowsOverlay.setVisibility(View.GONE);
    }
}
