/*
 * Holds one point of a trip trace; getTrips passes latitude and longitude already multiplied by
 * 1E6, and each getter returns its field unchanged.
 */
package se.welrenex.myev.util;

public class Trace {
	double timeStamp;
	double lat;
	double lon;
	double energy;
	public Trace(double timeStamp, double lat, double lon, double energy) {
		this.timeStamp = timeStamp;
		this.lat = lat;
		this.lon = lon;
		this.energy = energy;
	}
	public double getTimeStamp() {
		return timeStamp;
	}
	public double getEnergy() {
		return energy;
	}
	public double getLat() {
		return lat;
	}
	public double getLon() {
		return lon;
	}
	
	
}
