/*
 * Shows driving statistics and a list of recorded trips, read from the private preference store
 * named SPMyEV. onCreate binds the views, registers this activity as a preference listener and
 * fills the screen once through updateUI. Later changes to any of four watched keys post updateUI
 * back through mHandler. Tapping a row packs that trip's points and figures into an Intent that
 * starts TripMap.
 */
package se.welrenex.myev;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.welrenex.myev.util.PreferenceWrapper;
import se.welrenex.myev.util.Trace;
import se.welrenex.myev.util.Trip;

public class StatsTab extends ListActivity implements
		OnSharedPreferenceChangeListener {

	private TextView txtTotDist;
	private TextView txtLastWeek;
	private SharedPreferences sharedPref;
	/**
	 * Reads through both the SPMyEV store and the default preferences.
	 */
	private PreferenceWrapper pw;
	private DecimalFormat df;
	private ArrayList<Trip> trips;
	private TripAdapter adapter;

	/**
	 * Created with the activity, so runnables posted to it run on the thread that built the
	 * activity.
	 */
	final Handler mHandler = new Handler();
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			updateUI();
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.statstab);

		sharedPref = getSharedPreferences("SPMyEV",
				Context.MODE_PRIVATE);
		// Paired with the unregister call in onDestroy.
		sharedPref.registerOnSharedPreferenceChangeListener(this);
		pw = new PreferenceWrapper(sharedPref, PreferenceManager
				.getDefaultSharedPreferences(getBaseContext()));

		txtTotDist = (TextView) findViewById(R.id.textValTotDist);
		txtLastWeek = (TextView) findViewById(R.id.textValLastWeekDist);

		// Keeps at most two decimals and drops trailing zeros, e.g. 12.5 gives "12.5" and 3.0
		// gives "3".
		df = new DecimalFormat("#.##");

		trips = new ArrayList<Trip>();
		adapter = new TripAdapter(this, R.layout.trip_row, trips);
		setListAdapter(adapter);

		updateUI();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		sharedPref.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		// Only these four keys cause a refresh; any other key is ignored.
		if (key.equals("trips_arr_json")
				|| key.equals("total_distance_ever")
				|| key.equals("last_week_distance")
				|| key.equals("average_distance_per_week")) {
			// The worker thread only posts mUpdateResults, so updateUI itself runs through
			// mHandler.
			Thread t = new Thread() {
				public void run() {
					mHandler.post(mUpdateResults);
				}
			};
			t.start();
		}
	}

	@Override
	public void onBackPressed() {
		// Back switches the parent's TabHost to the tab tagged "home" instead of running the
		// default back action; this needs the activity to sit inside a parent that holds the
		// tabhost.
		TabHost host = (TabHost) this.getParent().findViewById(
				android.R.id.tabhost);
		host.setCurrentTabByTag("home");
	}

	private void updateUI() {
		txtTotDist.setText(df.format(sharedPref.getFloat("total_distance_ever",
				0)) + " km");
		txtLastWeek.setText(df.format(sharedPref.getFloat("last_week_distance",
				0)) + " km");

		// load trips array from SP
		trips = pw.getTrips();
		// Clears the list the adapter was built with, then refills it with each loaded trip.
		// Afterwards the adapter and the trips field hold the same trips in the same order, which
		// onListItemClick relies on when it indexes trips by position.
		adapter.clear();
		for (Trip tr : trips) {
			adapter.add(tr);
		}
		adapter.notifyDataSetChanged();

	}

	// If a list item is clicked - start the trip-details activity
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Intent i = new Intent(this, TripMap.class);

		Trip trip = trips.get(position);
		ArrayList<Trace> traces = trip.getTraces();

		// Each trace becomes an object with "lat" and "lon" keys; a trace that fails is logged and
		// left out.
		JSONArray json = new JSONArray();
		for (Trace t : traces) {
			try {
				JSONObject jObj = new JSONObject();
				jObj.put("lat", t.getLat());
				jObj.put("lon", t.getLon());
				json.put(jObj);
			} catch (JSONException e) {
				Log.e("MyPEV", "Can't add trace", e);
			}
		}

		i.putExtra("trace", json.toString());
		i.putExtra("start", trip.getFormattedStart());
		i.putExtra("stop", trip.getFormattedStop());
		i.putExtra("day", trip.getDay());
		i.putExtra("month", trip.getMonth());
		i.putExtra("delta", trip.getFormattedDeltaTime());
		i.putExtra("distance", trip.getDistance());
		i.putExtra("energy", trip.getEnergy());
		i.putExtra("enerPerDist", trip.getEnerPerDist());
		i.putExtra("pob", trip.getDeltaSoc());
		// Stays -1 when the rate preference is not a number.
		double cost = -1;
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			String rateStr = prefs.getString("ratepref", "1");
			// Accepts a comma as the decimal mark, e.g. " 1,5 " becomes 1.5, so cost is energy
			// times 1.5. The default "1" makes cost equal to energy.
			double rate = Double.parseDouble(rateStr.trim().replace(",", "."));
			cost = trip.getEnergy() * rate;
		} catch (NumberFormatException nfe) {}
		i.putExtra("cost", cost);
		startActivity(i);

	}

	/**
	 * Draws each trip as a row with its month, day and a distance bar scaled against 200 km.
	 */
	private class TripAdapter extends ArrayAdapter<Trip> {

		private ArrayList<Trip> items;

		public TripAdapter(Context context, int textViewResourceId,
				ArrayList<Trip> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Inflates a new row only when there is no recycled view to reuse.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.trip_row, null);
			}
			Trip tr = items.get(position);
			if (tr != null) {
				ImageView dist = (ImageView) v.findViewById(R.id.distancebar);
				TextView distDummy = (TextView) v
						.findViewById(R.id.distancedummy);
				TextView month = (TextView) v.findViewById(R.id.month);
				TextView day = (TextView) v.findViewById(R.id.day);
				TextView distTxt = (TextView) v.findViewById(R.id.distanceText);

				if (dist != null) {
					float max = 200; // max distance
					// E.g. 50 km gives 0.25; anything at or over 200 km is capped at 1.
					float value = Math.min(
							((float) tr.getDistance()) / max, 1);
					// The label is built from the capped value, so a 250 km trip shows "200 km".
					distTxt.setText(df.format(max * value) + " km");
					// The bar and the dummy get weights value and 1 - value, e.g. 0.25 and 0.75,
					// splitting the row's width between them.
					dist.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT, value));
					distDummy.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT, 1 - value));
				}
				if (month != null && day != null) {
					month.setText(tr.getMonth());
					day.setText(tr.getDay());
				}
			}
			return v;
		}
	}

}
