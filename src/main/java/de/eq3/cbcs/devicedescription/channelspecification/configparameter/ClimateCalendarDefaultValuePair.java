package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

/**
 * Default temperature and end time (minutes since midnight) of a switching point of a week program.
 */
public class ClimateCalendarDefaultValuePair {

	private final double temperature;

	private final int endTime;

	public ClimateCalendarDefaultValuePair(double temperature, int endTime) {
		this.temperature = temperature;
		this.endTime = endTime;
	}

	public double getTemperature() {
		return temperature;
	}

	public int getEndTime() {
		return endTime;
	}
}
