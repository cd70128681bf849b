/*
 * Shows the car's stored position, and the device's own location, on a map. The car position comes
 * from "lat"/"lng" floats in microdegrees in the "SPMyEV" preferences, and the overlay also
 * receives "distance_to_empty". When either coordinate key changes, a short thread posts updateMap
 * to a handler so the overlay moves on the main thread. onResume turns on location tracking and
 * requests updates only when GPS is enabled, otherwise it shows a dialog that leads to location
 * settings or back to the home tab. onPause and onStop remove the updates again.
 */
package se.welrenex.myev;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TabHost;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import java.util.List;

import se.welrenex.myev.util.CarLocationOverlay;

/**
 * This is the map tab of the application. It shows the car's last known
 * position on a map and also displays the estimated coverage of the car based
 * on last known battery level.
 * 
 * 
 */
public class MapTab extends MapActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private SharedPreferences sharedPref;

    private MapView myMapView;
    private MapController mapController;

    private ImageButton findMe, findCar;

    private String provider;
    private Criteria criteria;
    private CarLocationOverlay carOverlay;

    private LocationManager locationManager;

    private MyLocationOverlay myLocationOverlay;


    /**
     * The id passed to showDialog and matched in onCreateDialog.
     */
    private static final int DIALOG_GPS_INACTIVE = 4;

    public void onBackPressed() {
        TabHost tabHost = (TabHost) this.getParent().findViewById(android.R.id.tabhost);
        tabHost.setCurrentTabByTag("home");
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maptab);
        Log.d("MapTab","onCreate");

        sharedPref =  this.getSharedPreferences("SPMyEV", Context.MODE_PRIVATE);
        sharedPref.registerOnSharedPreferenceChangeListener(this);
        myMapView = (MapView) findViewById(R.id.mapview);
        mapController = myMapView.getController();
        myMapView.setSatellite(false);
        myMapView.setStreetView(false);
        myMapView.setBuiltInZoomControls(true);
        mapController.setZoom(15);

        List<Overlay> overlays = myMapView.getOverlays();
        // The range value is read only here; updateMap later changes only the car position, not
        // the range.
        carOverlay = new CarLocationOverlay(
                getResources().getDrawable(R.drawable.map_marker),
                getCarPosFromSharedPref(),
                sharedPref.getFloat("distance_to_empty", 0));

        overlays.add(carOverlay);

        myLocationOverlay = new MyLocationOverlay(this, myMapView);
        overlays.add(myLocationOverlay);
        
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_LOW);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        findMe = (ImageButton) findViewById(R.id.ImageButtonFindMe);
        findMe.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // provider is assigned in onResume and can be null when getBestProvider finds no
                // enabled provider, so the button then does nothing.
                if(provider != null) scrollToMe();
                
            }
        });

        findCar = (ImageButton) findViewById(R.id.ImageButtonFindCar);
        findCar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                myMapView.getController().animateTo(carOverlay.getCarLocation());
            }
        });

    }

    protected void onPause() {
        super.onPause();
        Log.d("MapTab","onPause");
        // Stops location updates and my-location tracking while the tab is hidden; onResume turns
        // both back on.
        locationManager.removeUpdates(locationListener);
        myLocationOverlay.disableMyLocation();
    }

    protected void onResume() {
        super.onResume();
        Log.d("MapTab","onResume");
        myLocationOverlay.enableMyLocation();

        try {
            // Getting the best location provider available
            provider = locationManager.getBestProvider(criteria, true);

            // The check is on GPS specifically, not on the chosen provider, so with GPS off the
            // dialog appears and no updates are requested.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                showDialog(DIALOG_GPS_INACTIVE);

            } else {
                // Updates arrive at most every 1000 ms or 10 m; the listener only redraws, while
                // scrollToMe centres the map once on the last known fix.
                locationManager.requestLocationUpdates(provider, 1000, 10, locationListener);
                scrollToMe();
            }
        } catch (Exception e) {
            // Any failure while choosing a provider or registering for updates is logged, and the
            // tab stays without live updates.
            Log.e("MapTab",e.getMessage());
        }        
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("MapTab","onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        locationManager.removeUpdates(locationListener);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("MapTab","onDestroy");
        sharedPref.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d("MapTab","onRestart");
    }
    
    /**
     * Coordinates are stored in microdegrees and truncated to int, so a stored 57700000.0 gives
     * 57700000; missing keys give the point 0, 0.
     */
    private GeoPoint getCarPosFromSharedPref() {
        float latE6 = sharedPref.getFloat("lat", 0);
        float lngE6 = sharedPref.getFloat("lng", 0);
        return new GeoPoint((int) latE6, (int) lngE6);

    }

    protected boolean isRouteDisplayed() {
        return false;
    }

    private void scrollToMe() {
        // If the provider has no last known fix, the map is left where it is.
        Location location = locationManager.getLastKnownLocation(provider);
        if (location != null) {
            myMapView.invalidate();
            // Degrees are converted to microdegrees, e.g. 59.33 becomes 59330000.0 and intValue
            // gives 59330000.
            Double geoLat = location.getLatitude() * 1E6;
            Double geoLng = location.getLongitude() * 1E6;
            GeoPoint point = new GeoPoint(geoLat.intValue(), geoLng.intValue());
            mapController.animateTo(point);
        }
    }

    /**
     * This listener redraws the map view whenever a location update comes.
     * 
     */
    private final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            if (location != null) {
                myMapView.invalidate();
            }
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    
    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    final Handler mHandler = new Handler();

    // Create runnable for posting
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
            updateMap();
        }
    };

    public void onSharedPreferenceChanged(SharedPreferences sp,String key) {
        // Only coordinate keys trigger a refresh; changing both lat and lng causes two posted
        // updates.
        if (key.equals("lat") || key.equals("lng")) {
            Thread t = new Thread() {
                public void run() {
                    mHandler.post(mUpdateResults);
                }
            };
            t.start();
        }
    }
    
    private void updateMap() {
        // Both coordinates are re-read, so a refresh after only one key changes can pair the new
        // latitude with the old longitude until the second change arrives.
        carOverlay.setCarLocation(getCarPosFromSharedPref());
        myMapView.invalidate();
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alert = null;
        switch (id) {
        case DIALOG_GPS_INACTIVE:
            builder.setTitle(R.string.dialog_gps);
            builder.setMessage(R.string.dialog_msg);
            builder.setIcon(getResources().getDrawable(R.drawable.icon));
            // Not cancelable, so the user must choose one of the two buttons.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.button_ok,new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int whichButton) {
                    dialog.dismiss();
                    Intent settingsIntent = new Intent(
                            Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // After returning from the location settings, onResume runs again and checks
                    // GPS once more.
                    startActivityForResult(settingsIntent, 0);
                }
            });
            
            /* User clicked cancel, go back to the home tab */
            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int whichButton) {
                    // Cancelling reuses the back behaviour, which switches to the home tab.
                    onBackPressed();
                }
            });
            alert = builder.create();

            break;
        default:
            break;
        }
        // An unrecognised id returns null, so no dialog is created for it.
        return alert;
    }

}
