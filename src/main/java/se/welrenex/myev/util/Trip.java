/*
 * Describes one trip and derives its display values once, in the constructor: month and day of the
 * start, start and stop as hours and minutes, duration in whole minutes and energy per 100
 * distance units. When either timestamp fails to parse, these fall back to "?", and the setters
 * never recompute them.
 */
package se.welrenex.myev.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Trip {
	private String start;
	private String stop;
	private double distance;
	private double energy;
	private double deltaSoc;
	
	private static final String[] MONTHS = new String[] {"jan", "feb", "mar", "apr", "may", "jun","jul", "aug", "sep", "oct", "nov", "dec"};	
	/**
	 * Both formatters use the default time zone, so start times are read and shown in the same
	 * zone.
	 */
	private static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	private static SimpleDateFormat outDf =  new SimpleDateFormat("HH:mm");
	private String month;
	private String day;
	/**
	 * The time between start and stop
	 */
	private long deltaTime;
	private int formattedDeltaTime; 
	/** A string in the format HH:mm */
	private String formattedStart;
	/** A string in the format HH:mm */
	private String formattedStop;
	private ArrayList<Trace> traces;
	/**
	 * Energy divided by hundreds of distance units, so 12 over 80 gives 15. It stays null when
	 * parsing fails, and a zero distance gives Infinity or NaN rather than an exception.
	 */
	private Double enerPerDist;

	
	public Trip(String start, String stop, double energy, double deltaSoc, double distance,
			ArrayList<Trace> traces) {
		super();
		this.start = start;
		this.stop = stop;
		this.energy = energy;
		this.deltaSoc = deltaSoc;
		this.distance = distance;
		this.traces = traces;
		Calendar cal = Calendar.getInstance();
		try {
			Date strt = df.parse(start);
			Date stp = df.parse(stop);
			cal.setTime(strt);
			// Calendar months count from 0, which matches the MONTHS index, so January gives
			// "jan".
			month = MONTHS[cal.get(Calendar.MONTH)];
			day = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
			formattedStart = outDf.format(strt);
			formattedStop = outDf.format(stp);
			//This is in milliseconds
			deltaTime = stp.getTime()-strt.getTime();
			// Division truncates: from 14:07:00 to 14:52:30 is 2,730,000 ms, shown as 45 minutes.
			formattedDeltaTime = (int)(deltaTime/(60*1000));
			//energy spent per 100 km
			enerPerDist = energy/(distance/100);
		} catch (ParseException e) {
			// formattedDeltaTime stays 0 and enerPerDist stays null here, so callers of
			// getEnerPerDist must allow for null.
			month = "?";
			day = "?";
			formattedStart = "?";
			formattedStop = "?";
			deltaTime = 0;
		}
	}
	
	public int getFormattedDeltaTime() {
		return formattedDeltaTime;
	}

	public String getFormattedStart() {
		return formattedStart;
	}

	public String getFormattedStop() {
		return formattedStop;
	}

	public Double getEnerPerDist() {
		return enerPerDist;
	}

	public String getStart() {
		return start;
	}
	public void setStart(String start) {
		this.start = start;
	}
	public String getStop() {
		return stop;
	}
	public void setStop(String stop) {
		this.stop = stop;
	}	
	public double getDistance() {
		return distance;
	}
	public void setDistance(double distance) {
		this.distance = distance;
	}
	public double getEnergy() {
		return energy;
	}
	public void setEnergy(double energy) {
		this.energy = energy;
	}
	public double getDeltaSoc() {
		return deltaSoc;
	}
	public void setDeltaSoc(double deltaSoc) {
		this.deltaSoc = deltaSoc;
	}
	
	public ArrayList<Trace> getTraces() {
		return traces;
	}

	public String getMonth() {
		return month;
	}

	public String getDay() {
		return day;
	}

	@Override
	public String toString() {
		return "Trip [distance=" + distance + ", energy=" + energy
				+ ", deltaSoc=" + deltaSoc + ", start=" + start + ", stop="
				+ stop + "]";
	}

}
