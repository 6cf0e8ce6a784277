/*
 * Builds the same seven-day, thirteen-slot heating programs as
 * ClimateCalendarConfigurationParameterFactory, but under the subtype
 * heating_endtime_with_end_of_day and with its own static cache. The two factories therefore never
 * share entries. Each slot's end time may reach 1440 minutes, except slot 1, whose upper bound is
 * 1445. Callers pass an Integer "count" through getParameterMap or getParameterMapKeys, which
 * create any missing programs and merge the first count into a new map. fillParameterList then
 * copies whatever has been cached.
 */
package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.IOOperations;
import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicedescription.PhysicalType;
import de.eq3.cbcs.devicedescription.channelspecification.IGeneratedParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;
import de.eq3.cbcs.devicedescription.typeconversion.converter.DoubleToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.IntegerToInteger;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This configuration parameters are only for climate calendar
 *
 */
public class ClimateCalendarWithEndofDayTimeConfigurationParameterFactory extends
		AbstractConfigurationParameterFactory implements IGeneratedParameterFactory<ConfigurationParameter> {

	private static final String PARAMETER_SUBTYPE = "heating_endtime_with_end_of_day";

	private static IEQ3Logger log = EQ3LoggerFactory
			.getLogger(ClimateCalendarWithEndofDayTimeConfigurationParameterFactory.class);

	/**
	 * Entry i holds the parameters of program i+1. The list only grows, and only
	 * getCalendarConfigurationParameters adds to it.
	 */
	private static List<HashMap<ParameterMapKey, ConfigurationParameter>> paramsets = new ArrayList<HashMap<ParameterMapKey, ConfigurationParameter>>(
			3);

	private static HashMap<ParameterMapKey, ConfigurationParameter> getCalendarConfigurationParameters(
			int calendarConfigrationParameterSetcount) {
		HashMap<ParameterMapKey, ConfigurationParameter> result = new HashMap<ParameterMapKey, ConfigurationParameter>();
		// A count of 0 or less skips creation and returns an empty map; a count already covered by
		// the cache just merges the existing programs.
		if (calendarConfigrationParameterSetcount > paramsets.size()) {
			try {
				for (int i = paramsets.size(); i < calendarConfigrationParameterSetcount; i++) {
					HashMap<ParameterMapKey, ConfigurationParameter> map = createWeekProgram(i + 1);
					paramsets.add(map);
				}
			} catch (NoSuchTypeConverterException e) {
				if (log.isTraceEnabled())
					log.trace("Caught exception while creating configuration parameters.", e);
			}
		}

		// After a NoSuchTypeConverterException stops creation early, get(i) throws
		// IndexOutOfBoundsException for the missing programs. getParameterMap and
		// getParameterMapKeys catch it and return an empty result, while the programs built so far
		// stay cached.
		for (int i = 0; i < calendarConfigrationParameterSetcount; i++) {
			result.putAll(paramsets.get(i));
		}

		return result;
	}

    /**
     * Walks the 182 generated names two at a time, giving 91 temperature and end-time pairs that
     * share list nr+3 and position index+1. For example, program 2 writes to list 5 at positions
     * 1, 3, 5 and so on up to 181.
     */
    private static HashMap<ParameterMapKey, ConfigurationParameter> createWeekProgram(int nr) throws NoSuchTypeConverterException {
        HashMap<ParameterMapKey, ConfigurationParameter> params = new HashMap<ParameterMapKey, ConfigurationParameter>();

        List<String> weekProgramParameterNames = createWeekProgramParameterNames(nr);
        for (int index = 0; index + 1 < weekProgramParameterNames.size(); index += 2) {
            ClimateCalendarDefaultValuePair defaultValues =
                    getDefaultValues(nr, weekProgramParameterNames.get(index));

            ParameterMapKey paramMapKeyTemperature = new ParameterMapKey(
                    weekProgramParameterNames.get(index),PARAMETER_SUBTYPE);
            ParameterMapKey paramMapKeyEndTime = new ParameterMapKey(
                    weekProgramParameterNames.get(index + 1), PARAMETER_SUBTYPE);

            // The default upper bound for end times is the whole day in minutes.
            int maximumEndTime = 24 * 60;

            // Checks the end-time name: P1_ENDTIME_MONDAY_1 gets 1445, while P1_ENDTIME_MONDAY_11
            // keeps 1440 because endsWith compares the last two characters.
            if (paramMapKeyEndTime.getParameterID().endsWith("_1")) {
                // The first end time may lie up to 5 minutes past midnight.
                maximumEndTime = 24 * 60 + 5;
            }

            // Temperature is bounded from 5.0 to 30.0, with its default taken from
            // getDefaultValues.
            ConfigurationParameter configParamTemperature = new ConfigurationParameter(
                    weekProgramParameterNames.get(index),
                    LogicalType.FLOAT,
                    PhysicalType.INTEGER,
                    new IOOperations(RW),
                    new DoubleToInteger(2.0, 0.0),  // Warning: magic number: temperatures are stored as 2*°C
                    // in recipient list
                    nr + 3,
                    // on position
                    index + 1,
                    1,
                    0,
                    6,
                    defaultValues.getTemperature(),
                    5.0,
                    30.0);
            // The lower bound of 5 applies to every slot; only the upper bound varies.
            ConfigurationParameter configParamEndTime = new ConfigurationParameter(
                    weekProgramParameterNames.get(index + 1),
                    LogicalType.INTEGER,
                    PhysicalType.INTEGER,
                    new IOOperations(RW),
                    new IntegerToInteger(0.2, 0.0),  // Warning: magic number: end times are stored as 5 * end time
                    // in recipient list
                    nr + 3,
                    // on position
                    index + 1,
                    0,
                    1,
                    1,
                    defaultValues.getEndTime(),
                    5,
                    maximumEndTime);

            params.put(paramMapKeyTemperature, configParamTemperature);
            params.put(paramMapKeyEndTime, configParamEndTime);
        }

        return params;
    }

	/**
	 * Unlisted slots default to 17.0 degrees until 1440. Saturday and Sunday of any program, and
	 * every day of programs 2 and 3, run 17.0 until 360, then 21.0 until 1320. Other weekdays run
	 * 17.0 until 360, 21.0 until 540, 17.0 until 1020 and 21.0 until 1320.
	 */
	private static ClimateCalendarDefaultValuePair getDefaultValues(int nr, String paramName) {
		int endTime = 24 * 60;
		double temperature = 17.0;

		if (paramName.contains("SATURDAY") || paramName.contains("SUNDAY") || nr == 2 || nr == 3) {
			if (paramName.endsWith("_1")) {
				endTime = 360;
			} else if (paramName.endsWith("_2")) {
				temperature = 21.0;
				endTime = 1320;
			}
		} else {
			if (paramName.endsWith("_1")) {
				endTime = 360; // 6*60
			} else if (paramName.endsWith("_2")) {
				temperature = 21.0;
				endTime = 540; // 9*60
			} else if (paramName.endsWith("_3")) {
				endTime = 1020; // 17*60
			} else if (paramName.endsWith("_4")) {
				temperature = 21.0;
				endTime = 1320; // 22*60
			}
		}

		return new ClimateCalendarDefaultValuePair(temperature, endTime);
	}

	/**
	 * Seven days times 13 slots times two types gives 182 names, Saturday first. Each TEMPERATURE
	 * name comes directly before its ENDTIME name, which createWeekProgram's pairing depends on.
	 */
	private static List<String> createWeekProgramParameterNames(int weekProgramNumber) {
		ArrayList<String> weekProgramNames = new ArrayList<String>();

		final String[] weekDays = { "SATURDAY", "SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY" };
		final String[] parameterTypeNames = { "TEMPERATURE", "ENDTIME" };

		for (String weekDay : weekDays) {
			for (int switchingTimeNumber = 1; switchingTimeNumber <= 13; ++switchingTimeNumber) {
				for (String parameterTypeName : parameterTypeNames) {
					// 27 covers the longest one-digit-program name, P1_TEMPERATURE_WEDNESDAY_13;
					// the builder grows for longer ones.
					StringBuilder stringBuilderParameterName = new StringBuilder(27);
					stringBuilderParameterName.append("P");
					stringBuilderParameterName.append(weekProgramNumber);
					stringBuilderParameterName.append('_');
					stringBuilderParameterName.append(parameterTypeName);
					stringBuilderParameterName.append('_');
					stringBuilderParameterName.append(weekDay);
					stringBuilderParameterName.append('_');
					stringBuilderParameterName.append(switchingTimeNumber);
					weekProgramNames.add(stringBuilderParameterName.toString());
				}
			}
		}

		return weekProgramNames;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public HashMap<ParameterMapKey, ConfigurationParameter> getParameterMap(Map<String, Object> params) {

		// Without "count" the result is empty. A non-Integer or null value fails the cast or the
		// unboxing, is logged as an error, and also yields an empty map.
		if (params.containsKey("count")) {
			try {
				int count = (Integer) params.get("count");
				return getCalendarConfigurationParameters(count);

			} catch (Exception e) {
				log.error("Caught exception while creating configuration parameters.", e);
			}
		}

		return new HashMap<ParameterMapKey, ConfigurationParameter>(0);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<ParameterMapKey> getParameterMapKeys(Map<String, Object> params) {

		// Building the full map just to read its keys also fills the cache that fillParameterList
		// reads.
		if (params.containsKey("count")) {
			try {
				int count = (Integer) params.get("count");
				HashMap<ParameterMapKey, ConfigurationParameter> map = getCalendarConfigurationParameters(count);

				return new ArrayList<ParameterMapKey>(map.keySet());
			} catch (Exception e) {
				log.error("Caught exception while creating configuration parameters.", e);
			}
		}

		return new ArrayList<ParameterMapKey>(0);
	}

	/**
	 * Copies all weekly climate program parameters with end of day created so far into the given map.
	 *
	 */
	public static void fillParameterList(HashMap<ParameterMapKey, ConfigurationParameter> configurationParameterList) {

		// An empty cache is only reported at debug level; the caller's map then stays as it was.
		if (paramsets.isEmpty()) {
			if (log.isDebugEnabled())
				log.debug("Wrong initialization order. Channel types must be initialized before parameter creation.");
		}
		for (HashMap<ParameterMapKey, ConfigurationParameter> map : paramsets) {
			configurationParameterList.putAll(map);
		}
	}
}
