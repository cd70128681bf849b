/*
 * Stores car data fetched from the backend in one SharedPreferences store and user settings in
 * another, and rebuilds typed values from them. updateMyCars keeps the raw car_ids array, which
 * the readers treat as [id, name] pairs, and getCurrentCar falls back to the first id.
 * updateCurrentCarData copies one car's fields, including a trips array that getTrips turns into
 * Trip and Trace objects.
 */
package se.welrenex.myev.util;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceWrapper {
	private final SharedPreferences pref;
	private final SharedPreferences settingsPref;
	
	public PreferenceWrapper(SharedPreferences pref, SharedPreferences settingsPref) {
		this.pref = pref;
		this.settingsPref = settingsPref;
	}
	
	public int getCurrentCar() {
		int carId = -1;
		// An explicitly chosen car wins. Otherwise the first id in my_cars is saved as current, so
		// later calls return the same car. With neither key, or with an empty or unreadable list,
		// it returns -1 and writes nothing.
		if(pref.contains("current_car")) {
			carId = pref.getInt("current_car",-1);
		} else if(pref.contains("my_cars")) {
			int[] cars = getCarsArray(pref.getString("my_cars", ""));
			if(cars != null && cars.length>0) {
				SharedPreferences.Editor edit = pref.edit();
				edit.putInt("current_car", cars[0]);
				edit.commit();
				carId = cars[0];
			} 
		}
		return carId;	
	}

	public CharSequence getCurrentCarIdentifier() {
		return pref.getString("identifier", "");
	}
	
	public void updateMyCars(String json) {
		try {
			// A missing or malformed car_ids throws here, so the previous list and count stay
			// unchanged and only a debug log is written.
			JSONObject jObject = new JSONObject(json);
			JSONArray carIds = jObject.getJSONArray("car_ids");
			String carStr = carIds.toString();
			int length = carIds.length();
			SharedPreferences.Editor edit = pref.edit();
			edit.putString("my_cars", carStr);
			edit.putInt("total_cars", length);	
			edit.commit();
		} catch (JSONException e) {
			Log.d("HTTP", e.getMessage());
		}
	}
	
	public void updateCurrentCarData(String json) {
		try {
			JSONObject jObject = new JSONObject(json);
			// Every key below is required. A missing one throws before commit, so this editor is
			// dropped and none of its values are saved.
			SharedPreferences.Editor edit = pref.edit();

			
			String i4mId = jObject.getString("i4m_id");
			edit.putString("i4m_id", i4mId);

			String identifier = jObject.getString("identifier");
			edit.putString("identifier", identifier);
			
			// Scaled to E6 to match the map's integer points. Stored as a float, it keeps 24 bits,
			// so values between about 33.5 and 67.1 million round to multiples of 4.
			double lat = jObject.getDouble("lat")*1E6; //saved in e6 format
			edit.putFloat("lat", (float)lat);
			double lng = jObject.getDouble("lng")*1E6;
			edit.putFloat("lng", (float)lng);

			boolean locked = jObject.getBoolean("locked");
			edit.putBoolean("locked", locked);
			int amps = jObject.getInt("charging_setting");
			edit.putInt("charging_setting", amps);
			double battLevel = jObject.getDouble("battery_level");
			edit.putFloat("battery_level", (float)battLevel);
			double distToEmpty = jObject.getDouble("distance_to_empty");
			edit.putFloat("distance_to_empty", (float)distToEmpty);
			double ttfc = jObject.getDouble("ttfc");
			edit.putFloat("ttfc", (float)ttfc);
			double totDist = jObject.getDouble("total_distance_ever");
			edit.putFloat("total_distance_ever", (float)totDist);
			
			double lastWeekDist = jObject.getDouble("last_week_distance");
			edit.putFloat("last_week_distance", (float) lastWeekDist);
			double aveWeekDist = jObject.getDouble("average_distance_per_week");
			edit.putFloat("average_distance_per_week", (float) aveWeekDist);
			
			String tripsJson = jObject.getJSONArray("trips").toString();
			edit.putString("trips_arr_json", tripsJson);
			
			int alarmMode = jObject.getInt("alarm_mode");
			edit.putInt("alarm_mode", alarmMode);
			double ambientTemp = jObject.getDouble("ambient_temp");
			edit.putFloat("ambient_temp", (float)ambientTemp);
			
			double inCarTemp = jObject.getDouble("in_car_temp");
			edit.putFloat("in_car_temp", (float)inCarTemp);
			
			long lastUpdated = jObject.getLong("realtime_updated_at");
			edit.putLong("last_updated", lastUpdated);

			
			int chargeMode = jObject.getInt("charge_mode");
			edit.putInt("charge_mode", chargeMode);
			
			edit.commit();
			
			/* Update user settings to same values as are in the backend */
			edit = settingsPref.edit();
			// The settings are written only after the car data was committed, so a missing
			// energy_price or currency leaves new car data with old settings. The price is stored
			// as text, so 1.5 becomes "1.5".
			double energyPrice = jObject.getDouble("energy_price");
			edit.putString("ratepref", "" + energyPrice);
			String currency = jObject.getString("currency");
			edit.putString("currencypref", currency);
			edit.commit();
			
		} catch (JSONException e) {
			Util.logE("JSON error updateCurrentCarData json = " + json, e);
		}
	}
		
	public void setCurrentCar(int carId) {
		SharedPreferences.Editor edit = pref.edit();
		edit.putInt("current_car", carId);
		edit.commit();
	}

	public ArrayList<Trip> getTrips() {
		String json = pref.getString("trips_arr_json", "");
		ArrayList<Trip> trips = new ArrayList<Trip>(0);
		// An empty string, the default when no trips were stored, yields an empty list.
		if(json.length() != 0) {			
			try {
				JSONArray tripsArray = new JSONArray(json);
				for(int i = 0; i< tripsArray.length(); i++) {
					JSONObject object = tripsArray.getJSONObject(i);
					String start = object.getString("start");
					String stop = object.getString("stop");
					double energy = object.getDouble("energy");
					double deltaSoc = object.getDouble("delta_soc");
					double distance = object.getDouble("distance");
					ArrayList<Trace> traces = new ArrayList<Trace>(0);
					JSONArray traceArray = object.getJSONArray("trace");
					for(int j=0; j<traceArray.length(); j++) {
						JSONArray array = traceArray.getJSONArray(j);
						// Each trace entry is an array of timestamp, latitude, longitude and
						// energy, with the coordinates scaled to E6 like the car position.
						traces.add(new Trace(array.getDouble(0),array.getDouble(1)*1E6,array.getDouble(2)*1E6,array.getDouble(3)));
					}					
					Trip trip = new Trip(start,stop,energy,deltaSoc,distance,traces);
					trips.add(trip);				
				}			
			} catch (JSONException e) {
				// A parse failure keeps the trips already built and drops the rest.
				Util.logE("JSON error getTrips", e);
			}
		}
		return trips;
	}

	/**
	 * Takes element 0 of each pair as the id. Returns null when the string is not a JSON array;
	 * after a bad element, the allocated array comes back with its remaining slots set to 0.
	 */
	private int[] getCarsArray(String jsonArray) {
		int[] ans = null;
		try {
			JSONArray arr = new JSONArray(jsonArray);
			ans = new int[arr.length()]; 
			for(int i = 0; i<arr.length(); i++) {
				ans[i] = arr.getJSONArray(i).getInt(0);
			}
		} catch (JSONException e) {
			Util.logE("JSON error getCarsArray", e);
		}
		return ans;
	}
	
	/**
	 * Same walk as getCarsArray, but takes element 1 of each pair. On failure it returns an empty
	 * array, or one holding null for entries not yet read.
	 */
	private String[] getCarNamesArray(String jsonArray) {
		String[] ans = new String[0];
		try {
			JSONArray arr = new JSONArray(jsonArray);
			ans = new String[arr.length()]; 
			for(int i = 0; i<arr.length(); i++) {
				JSONArray pair = arr.getJSONArray(i);
				ans[i] = pair.getString(1);
			}
		} catch (JSONException e) {
			Util.logE("JSON error getCarsArray", e);
		}
		return ans;
	}
	
	public CharSequence[] getMyCars() {
		String[] ans = new String[0];
		if(pref.contains("my_cars")) {
			ans = getCarNamesArray(pref.getString("my_cars", ""));
		}
		return ans;
	}
	
	public int[] getMyCarIDs() {
		int[] cars = new int[0];
		if(pref.contains("my_cars")){
			cars = getCarsArray(pref.getString("my_cars", ""));
		}
		return cars;
	}
	
	public void storeKeys(String keyStr){
		// The accepted length is the sum of the slices below: two of 256 and five of 128
		// characters.
		if(keyStr.length() != 1152) {
			// TODO: Do Something here...
			Util.log("TODO: Do Something here...");
		} else {
			SharedPreferences.Editor edit = pref.edit();
			edit.putString("MOD", keyStr.substring(0, 256));
			edit.putString("PRIV_EXP", keyStr.substring(256, 512));
			edit.putString("P", keyStr.substring(512, 640));
			edit.putString("Q", keyStr.substring(640, 768));
			edit.putString("P_EXP", keyStr.substring(768, 896));
			edit.putString("Q_EXP", keyStr.substring(896, 1024));
			edit.putString("Q_INV", keyStr.substring(1024));
			edit.commit();
		}
	}
	
	public boolean isDeviceRegisteredInS2p() {
		return pref.contains("MOD");
	}
}
