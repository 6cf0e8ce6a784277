/*
 * Builds ConfigurationParameter descriptors for calendar-style channels, each read-write and bound
 * to a list number and a position within that list, with its own converter and value range.
 * fillBasicAstroParameter lays out one block of consecutive positions, registers the weekday,
 * fixed hour, fixed minute and target channel entries in the caller's map under a key of name plus
 * subtype, and returns the next free position so blocks can be chained. The remaining protected
 * methods let subclasses build level, time base, time factor and output behaviour entries.
 */
package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.IOOperations;
import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicedescription.PhysicalType;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;
import de.eq3.cbcs.devicedescription.typeconversion.converter.DoubleToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.IntegerToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.StringEnumToInteger;

import java.util.Map;

public class CalendarConfigurationParameterFactory extends AbstractConfigurationParameterFactory {

	/**
	 * Consumes seven positions starting at listIndex. For a start of 10: weekday goes to 10, hour
	 * to 11, minute to 12, position 13 is skipped without an entry, target channels go to 14, and
	 * 17 is returned. An entry already in parameters with the same name and subtype is replaced.
	 */
	protected static int fillBasicAstroParameter(int number, int listIndex, int list, Map<ParameterMapKey, ConfigurationParameter> parameters, String subtype)
			throws NoSuchTypeConverterException {

		/*
		 * weekday
		 */
		String parameterName = getParameterName(number, WP_WEEKDAY);
		parameters.put(new ParameterMapKey(parameterName, subtype),
				createWeekdayParameter(parameterName, list, listIndex));
		listIndex++;

		/*
		 * fixed hour
		 */
		parameterName = getParameterName(number, WP_FIXED_HOUR);
		parameters.put(new ParameterMapKey(parameterName, subtype),
				createFixedHourParameter(parameterName, list, listIndex));
		listIndex++;

		/*
		 * fixed minute
		 */
		parameterName = getParameterName(number, WP_FIXED_MINUTE);
		parameters.put(new ParameterMapKey(parameterName, subtype),
				createFixedMinuteParameter(parameterName, list, listIndex));
		listIndex++;

		/*
		 * output behaviour (not registered)
		 */
		listIndex++;

		/*
		 * target channels
		 */
		parameterName = getParameterName(number, WP_TARGET_CHANNELS);
		parameters.put(new ParameterMapKey(parameterName, subtype),
				createTargetChannelsParameter(parameterName, list, listIndex));
		listIndex++;

		// Leaves the two positions after target channels unregistered, so the returned index
		// points past the whole block.
		listIndex += 2;

		return listIndex;
	}

	/**
	 * The last three arguments here and below sit where createTimeBase passes
	 * TIME_BASE[defaultIndex], TIME_BASE[0] and the last entry, that is, default, lowest and
	 * highest value. The weekday entry thus has no converter, default 0 and range 0 to 127.
	 */
	private static ConfigurationParameter createWeekdayParameter(String parameterName, int list, int listIndex)
			throws NoSuchTypeConverterException {
		return new ConfigurationParameter(parameterName, LogicalType.INTEGER, PhysicalType.INTEGER, new IOOperations(
				RW), null, list, listIndex, 0, 0, 7, 0, 0, 127);
	}

	/**
	 * Hour range 0 to 23, and 0 to 59 for the minute entry below, both with default 0.
	 */
	private static ConfigurationParameter createFixedHourParameter(String parameterName, int list, int listIndex)
			throws NoSuchTypeConverterException {
		return new ConfigurationParameter(parameterName, LogicalType.INTEGER, PhysicalType.INTEGER, new IOOperations(
				RW), null, list, listIndex, 0, 0, 5, 0, 0, 23);
	}

	private static ConfigurationParameter createFixedMinuteParameter(String parameterName, int list, int listIndex)
			throws NoSuchTypeConverterException {
		return new ConfigurationParameter(parameterName, LogicalType.INTEGER, PhysicalType.INTEGER, new IOOperations(
				RW), null, list, listIndex, 0, 0, 6, 0, 0, 59);
	}

	/**
	 * The upper bound 16777215 is the largest value that fits in 24 bits.
	 */
	private static ConfigurationParameter createTargetChannelsParameter(String parameterName, int list, int listIndex)
			throws NoSuchTypeConverterException {
		return new ConfigurationParameter(parameterName, LogicalType.INTEGER, PhysicalType.INTEGER, new IOOperations(
				RW), null, list, listIndex, 0, 3, 0, 0, 0, 16777215);
	}

	/**
	 * Float level from 0.0 to 1.01, converted with factor 200.0. create16BitLevelParameter differs
	 * only in factor 50000.0 and in passing 2 instead of 1 before the default.
	 */
	protected static ConfigurationParameter createLevelParameter(String parameterName, int list, int listIndex)
			throws NoSuchTypeConverterException {
		return new ConfigurationParameter(parameterName, LogicalType.FLOAT, PhysicalType.INTEGER, new IOOperations(RW),
				new DoubleToInteger(200.0, 0.0), list, listIndex, 0, 1, 0, 0.0, 0.0, 1.01);
	}

	protected static ConfigurationParameter create16BitLevelParameter(String parameterName, int list, int listIndex)
			throws NoSuchTypeConverterException {
		return new ConfigurationParameter(parameterName, LogicalType.FLOAT, PhysicalType.INTEGER, new IOOperations(RW),
				new DoubleToInteger(50000.0, 0.0), list, listIndex, 0, 2, 0, 0.0, 0.0, 1.01);
	}

	/**
	 * defaultIndex must lie within TIME_BASE, or the array access throws
	 * ArrayIndexOutOfBoundsException. StringEnumToInteger maps values over the same array.
	 */
	protected static ConfigurationParameter createTimeBase(String parameterName, int list, int listIndex,
			int defaultIndex) throws NoSuchTypeConverterException {
		return new ConfigurationParameter(parameterName, LogicalType.ENUM, PhysicalType.INTEGER, new IOOperations(RW),
				new StringEnumToInteger(TIME_BASE), list, listIndex, 5, 0, 3, TIME_BASE[defaultIndex], TIME_BASE[0],
				TIME_BASE[TIME_BASE.length - 1]);
	}

	/**
	 * Integer factor from 0 to 31 with a caller-chosen default; defaultValue is not checked
	 * against that range here.
	 */
	protected static ConfigurationParameter createTimeFactor(String parameterName, int list, int listIndex,
			int defaultValue) throws NoSuchTypeConverterException {
		return new ConfigurationParameter(parameterName, LogicalType.INTEGER, PhysicalType.INTEGER, new IOOperations(
				RW), new IntegerToInteger(), list, listIndex, 0, 0, 5, defaultValue, 0, 31);
	}

	/**
	 * fillBasicAstroParameter skips the output behaviour position rather than calling this method.
	 */
	protected static ConfigurationParameter createOutputBehaviourParameter(String parameterName, int list, int listIndex)
			throws NoSuchTypeConverterException {
		return new ConfigurationParameter(parameterName, LogicalType.INTEGER, PhysicalType.INTEGER, new IOOperations(
				RW), null, list, listIndex, 0, 1, 0, 0, 0, 255);
	}

}
