/*
 * Shows one trip on a map together with its time, distance, energy, cost and a few derived
 * figures. Every value comes from the launching intent's extras and is formatted into the text
 * views in onCreate. The optional "trace" extra is parsed from JSON into map points and drawn as
 * an overlay, and the map pans to the first point. The car identifier in the top bar comes from a
 * preference wrapper that combines the private "SPMyEV" file with the default preferences, and the
 * currency label comes from the default preferences.
 */
package se.welrenex.myev;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.welrenex.myev.util.PreferenceWrapper;
import se.welrenex.myev.util.TraceOverlay;

/**
 * 
 * Map activity showing trip route on map with additional trip info such as energy consumption.
 *
 */
public class TripMap extends MapActivity {

	/**
	 * The controller sets the initial zoom and later pans to the start of the trace.
	 */
	private MapView myMapView;
	private MapController mapController;

	private TextView regNr;
	private TextView tripTime;
	private TextView day;
	private TextView month;
	private TextView distVal;
	private TextView enerVal;
	private TextView enerPerDist;
	private TextView pob;
	private TextView cost;
	private TextView labelCost;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tripmap);
		
		regNr = (TextView) findViewById(R.id.regNrTopBar);
		SharedPreferences sharedPref = getSharedPreferences("SPMyEV", Context.MODE_PRIVATE);
		// The wrapper gets both the private "SPMyEV" preferences and the default ones, and only
		// the car identifier is read from it here.
		PreferenceWrapper pw = new PreferenceWrapper(sharedPref, PreferenceManager.getDefaultSharedPreferences(getBaseContext()));
		regNr.setText(pw.getCurrentCarIdentifier());

		tripTime = (TextView) findViewById(R.id.tripTime);
		day = (TextView) findViewById(R.id.day);
		month = (TextView) findViewById(R.id.month);
		distVal = (TextView) findViewById(R.id.distanceValue);
		enerVal = (TextView) findViewById(R.id.energyValue);
		enerPerDist = (TextView) findViewById(R.id.enerPerDist);
		pob = (TextView) findViewById(R.id.pob);
		cost = (TextView) findViewById(R.id.cost);
		// The asset typeface is applied to the three unit and cost labels only; the value views
		// keep the layout's font.
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/VolvoBroad.ttf");
		TextView labelKwhKm = (TextView) findViewById(R.id.labelkwhkm);
		labelKwhKm.setTypeface(tf);
		TextView labelPob = (TextView) findViewById(R.id.labelpob);
		labelPob.setTypeface(tf);
		labelCost = (TextView) findViewById(R.id.labelcost);
		labelCost.setTypeface(tf);

		myMapView = (MapView) findViewById(R.id.tripmapview);
		mapController = myMapView.getController();
		myMapView.setSatellite(false);
		myMapView.setStreetView(false);
		myMapView.setBuiltInZoomControls(true);
		// The zoom is set once here; animateTo below only pans and keeps this zoom level.
		mapController.setZoom(15);

		// The intent must carry extras: getExtras returns null when there are none, and the
		// getString calls below would then throw.
		Bundle extras = getIntent().getExtras();

		DecimalFormat df0 = new DecimalFormat("0");
		DecimalFormat df1 = new DecimalFormat("0.0");
		DecimalFormat df2 = new DecimalFormat("0.00");

		// With start "08:10", stop "08:35" and delta 25 this builds "08:10-08:35 (25 min)"; a
		// missing delta shows as 0.
		StringBuilder timeStr = new StringBuilder();
		timeStr.append(extras.getString("start"));
		timeStr.append("-");
		timeStr.append(extras.getString("stop"));
		timeStr.append(" (");
		timeStr.append(extras.getInt("delta", 0));
		timeStr.append(" min)");
		
		
		tripTime.setText(timeStr.toString());
		
		day.setText(extras.getString("day"));
		month.setText(extras.getString("month"));
		// Distance is rounded to whole km, so 12.6 shows as "13 km", while energy keeps one
		// decimal.
		distVal.setText(df0.format(extras.getDouble("distance", 0)) + " km");
		enerVal.setText(df1.format(extras.getDouble("energy", 0)) + " kWh");
		enerPerDist.setText(df1.format(extras.getDouble("enerPerDist", 0)));
		// The stored value is scaled by 100 and shown with one decimal, so 0.853 becomes "85.3".
		pob.setText(df1.format(100 * extras.getDouble("pob")));
		
		// A missing cost reads as 0.0, and zero or negative cost shows "--"; a positive cost such
		// as 3.456 shows "3.46".
		double cc = extras.getDouble("cost");
		if (cc > 0) {
			cost.setText(df2.format(cc));
		} else {
			cost.setText("--");
		}
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The currency code is upper-cased for the label, so the default "eur" becomes "EUR".
		labelCost.setText(sp.getString("currencypref", "eur").toUpperCase());

		
		// The trace is a JSON array of objects with integer "lat" and "lon", which GeoPoint takes
		// as microdegrees; a missing trace leaves the list empty.
		String jsonString = extras.getString("trace");
		ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
		if (jsonString != null) {
			try {
				JSONArray jArr = new JSONArray(jsonString);
				for (int i = 0; i < jArr.length(); i++) {
					JSONObject jObj = jArr.getJSONObject(i);
					points.add(new GeoPoint(jObj.getInt("lat"), jObj.getInt("lon")));
				}
			}
			catch (JSONException e) {
				// On malformed JSON the error is logged and any points parsed before it are kept
				// and still drawn.
				Log.e("MyPEV", "TripMap decoding json", e);
			}
		}

		List<Overlay> overlays = myMapView.getOverlays();
		// With no points there is no overlay and no pan, so the map keeps its default position.
		if (!points.isEmpty()){
			overlays.add(new TraceOverlay(points));
			mapController.animateTo(points.get(0));
		}

	}

	/**
	 * MapActivity requires this; false reports that no route information is shown.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
}
