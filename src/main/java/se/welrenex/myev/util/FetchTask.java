package se.welrenex.myev.util;

import java.util.TimerTask;

/**
 * Timer job that refreshes the car list before the current car's data.
 */
public class FetchTask extends TimerTask {
	private PreferenceWrapper prefs;

	public FetchTask(PreferenceWrapper sharedPrefs) {
		prefs = sharedPrefs;
	}

	@Override
	public void run() {
		String cars = Util.getCars(); //GET /me
		//Update the preferences with all the cars
		prefs.updateMyCars(cars);			

		// Update the car data for current car
		//Get car ID
		int currentCarID = prefs.getCurrentCar();
		//Check that we have cars
		if(currentCarID>=0) {
			String json = Util.getCarData(currentCarID); //GET /cars/<id>

			// Update the preferences with the car data
			prefs.updateCurrentCarData(json);
		}
	}
}
