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
 * Creates the heating/cooling week program configuration parameters.
 */
public class HeatingCoolingCalendarConfigurationParameterFactory extends AbstractConfigurationParameterFactory implements IGeneratedParameterFactory<ConfigurationParameter> {

  /** The generic logger.*/
  private static IEQ3Logger log = EQ3LoggerFactory.getLogger(HeatingCoolingCalendarConfigurationParameterFactory.class);

  /** The list containing all generated calendar parameter paramsets. */
  private static List<HashMap<ParameterMapKey, ConfigurationParameter>> paramsets = new ArrayList<HashMap<ParameterMapKey, ConfigurationParameter>>(6);

  /**
   * Get the Map containing all the configuration parameters.
   *
   * @param calendarConfigrationParameterSetcount - Count of configuration parameters to create is calculated as count * number of parameters, i.e. count * 182
   *
   * @return The map containing all the configuration parameters.
   */
  private static HashMap<ParameterMapKey, ConfigurationParameter> getCalendarConfigurationParameters(int calendarConfigrationParameterSetcount) {

    HashMap<ParameterMapKey, ConfigurationParameter> result = new HashMap<ParameterMapKey, ConfigurationParameter>();

    // The parameter sets are cached in the static list and only ever grow. A request for more sets
    // than exist creates the missing ones, and a smaller count reuses the first ones unchanged.
    if (calendarConfigrationParameterSetcount > paramsets.size()) {
      try {
        // Week programs are numbered from 1, so list position i holds program i + 1.
        for (int i = paramsets.size(); i < calendarConfigrationParameterSetcount; i++) {
          HashMap<ParameterMapKey, ConfigurationParameter> map = createWeekProgram(i + 1);
          paramsets.add(map);
        }
      } catch (NoSuchTypeConverterException e) {
        if (log.isTraceEnabled()) {
          log.trace("Caught exception while creating configuration parameters.", e);
        }
      }
    }
    // Merges programs 1 to count, and a count of zero or less yields an empty map. If creation
    // stopped early above, get throws IndexOutOfBoundsException here, which the public callers
    // turn into an empty result.
    for (int i = 0; i < calendarConfigrationParameterSetcount; i++) {
      result.putAll(paramsets.get(i));
    }

    return result;
  }

  /**
   * Create the list of configuration parameters for the given weekProgram number.
   *
   * @param nr - Number of the WeekProgram, starting at 1
   * @return the HashMap containing a weekProgram parameters
   * @throws NoSuchTypeConverterException
   */
  private static HashMap<ParameterMapKey, ConfigurationParameter> createWeekProgram(final int nr) throws NoSuchTypeConverterException {

    HashMap<ParameterMapKey, ConfigurationParameter> params = new HashMap<ParameterMapKey, ConfigurationParameter>();
    List<String> weekProgramParameterNames = createWeekProgramParameterNames(nr);
    // Names come in pairs, with temperature at even and end time at odd positions, so each step
    // consumes one pair. 182 names give 91 pairs per program, and the index + 1 check skips a
    // trailing unpaired name.
    for (int index = 0; index + 1 < weekProgramParameterNames.size(); index += 2) {

      // Defaults are looked up by the temperature name, and the end time of the same slot shares
      // them.
      ClimateCalendarDefaultValuePair defaultValues = getDefaultValues(nr, weekProgramParameterNames.get(index));

      // Names carry the P<nr> prefix, so keys from different week programs never collide when the
      // sets are merged.
      ParameterMapKey paramMapKeyTemperature = new ParameterMapKey(weekProgramParameterNames.get(index), "heating_cooling");
      ParameterMapKey paramMapKeyEndTime = new ParameterMapKey(weekProgramParameterNames.get(index + 1), "heating_cooling");

      // create the temperature and end time parameters with their default values
      ConfigurationParameter configParamTemperature = new ConfigurationParameter(weekProgramParameterNames.get(index), LogicalType.FLOAT, PhysicalType.INTEGER, new IOOperations(
              RW), new DoubleToInteger(2.0, 0.0), nr + 3, index + 1, 1, 0, 6, defaultValues.getTemperature(), 5.0, 30.0);

      // End times are minutes of the day, bounded to 5..1440 with 1440 as midnight. Both
      // parameters of a pair get the same nr + 3 and index + 1, e.g. program 1, second pair gives
      // 4 and 3.
      ConfigurationParameter configParamEndTime = new ConfigurationParameter(weekProgramParameterNames.get(index + 1), LogicalType.INTEGER, PhysicalType.INTEGER, new IOOperations(RW),
              new IntegerToInteger(0.2, 0.0), nr + 3, index + 1, 0, 1, 1, defaultValues.getEndTime(), 5, 1440);

      params.put(paramMapKeyTemperature, configParamTemperature);
      params.put(paramMapKeyEndTime, configParamEndTime);

    }

    return params;
  }

  /**
   * Get the default-values for a config-parameter of a device
   * @param nr the week program number
   * @param paramName the name of the temperature parameter
   * @return the default temperature and end time
   */
  private static ClimateCalendarDefaultValuePair getDefaultValues(int nr, String paramName) {
    // set the standard-value for the configparameters
    double temperature = 17;
    // Default is 17 degrees until 1440 (24 * 60, end of day). Slots not named in the switch below,
    // and program numbers outside 1..6, keep these values.
    int endTime = 1440; // represents midnight

    // Programs 1 and 4 have the same schedule, as do 3 and 6, and programs 3 and 6 make no weekend
    // distinction. Programs 2 and 5 share their times but differ in temperature.
    switch (nr) {
      case 1:
        if (paramName.contains("SATURDAY") || paramName.contains("SUNDAY")) {
          // endsWith("_1") matches slot 1 only, since slots 10 to 13 end in two digits and no "_N"
          // suffix test hits them.
          if (paramName.endsWith("_1")) {
            endTime = 6 * 60;  //6 AM
          } else if (paramName.endsWith("_2")) {
            temperature = 21;
            endTime = 22 * 60; //10 PM
          }

        } else {
          if (paramName.endsWith("_1")) {
            endTime = 6 * 60;   //6 AM
          } else if (paramName.endsWith("_2")) {
            temperature = 21;
            endTime = 9 * 60;  //9 AM
          } else if (paramName.endsWith("_3")) {
            endTime = 17 * 60;  //5 PM
          } else if (paramName.endsWith("_4")) {
            temperature = 21;
            endTime = 22 * 60; //10 PM
          }
        }
        break;
      case 2:
        if (paramName.contains("SATURDAY") || paramName.contains("SUNDAY")) {
          if (paramName.endsWith("_1")) {
            temperature = 19;
            endTime = 6 * 60;  //6 AM
          } else if (paramName.endsWith("_2")) {
            temperature = 21;
            endTime = 23 * 60; //11 PM
          } else if (paramName.endsWith("_3")) {
            // The last slot changes only the temperature and keeps end time 1440, so it runs to
            // the end of the day.
            temperature = 19;
          }
        } else {
          if (paramName.endsWith("_1")) {
            temperature = 19;
            endTime = 5 * 60;   //5 AM
          } else if (paramName.endsWith("_2")) {
            temperature = 21;
            endTime = 8 * 60;  //8 AM
          } else if (paramName.endsWith("_3")) {
            temperature = 19;
            endTime = 15 * 60; //3 PM
          } else if (paramName.endsWith("_4")) {
            temperature = 21;
            endTime = 22 * 60; //10 PM
          } else if (paramName.endsWith("_5")) {
            temperature = 19;
          }
        }
        break;
      case 3:
        if (paramName.endsWith("_1")) {
          endTime = 6 * 60;  //6 AM
        } else if (paramName.endsWith("_2")) {
          temperature = 21;
          endTime = 22 * 60;//10PM
        }
        break;
      case 4:
        if (paramName.contains("SATURDAY") || paramName.contains("SUNDAY")) {
          if (paramName.endsWith("_1")) {
            endTime = 6 * 60;   //6 AM
          } else if (paramName.endsWith("_2")) {
            temperature = 21;
            endTime = 22 * 60; //10 PM
          }
        } else {
          if (paramName.endsWith("_1")) {
            endTime = 6 * 60;   //6 AM
          } else if (paramName.endsWith("_2")) {
            temperature = 21;
            endTime = 9 * 60;  //9 AM
          } else if (paramName.endsWith("_3")) {
            endTime = 17 * 60;  //5 PM
          } else if (paramName.endsWith("_4")) {
            temperature = 21;
            endTime = 22 * 60; //10 PM
          }
        }
        break;
      case 5:
        if (paramName.contains("SATURDAY") || paramName.contains("SUNDAY")) {
          if (paramName.endsWith("_1")) {
            temperature = 23;
            endTime = 6 * 60;  //6 AM
          } else if (paramName.endsWith("_2")) {
            temperature = 21;
            endTime = 23 * 60; //11 PM
          } else if (paramName.endsWith("_3")) {
            temperature = 23;
          }
        } else {
          if (paramName.endsWith("_1")) {
            temperature = 23;
            endTime = 5 * 60;   //5 AM
          } else if (paramName.endsWith("_2")) {
            temperature = 21;
            endTime = 8 * 60;  //8 AM
          } else if (paramName.endsWith("_3")) {
            temperature = 23;
            endTime = 15 * 60; //3 PM
          } else if (paramName.endsWith("_4")) {
            temperature = 21;
            endTime = 22 * 60; //10 PM
          } else if (paramName.endsWith("_5")) {
            temperature = 23;
          }
        }
        break;
      case 6:
        if (paramName.endsWith("_1")) {
          endTime = 6 * 60;   //6 AM
        } else if (paramName.endsWith("_2")) {
          temperature = 21;
          endTime = 22 * 60; //10 PM
        }
        break;
    }

    return new ClimateCalendarDefaultValuePair(temperature, endTime);
  }

  /**
   * Generates the parameter names for the given week program.
   *
   * @param weekProgramNumber
   *          the week program number, starting at 1
   * @return the parameter names, alternating temperature and end time
   */
  private static List<String> createWeekProgramParameterNames(int weekProgramNumber) {

    ArrayList<String> weekProgramNames = new ArrayList<String>();

    // Saturday comes first, which fixes the index, and so index + 1, of every slot: Saturday takes
    // positions 0..25 and Sunday 26..51.
    final String[] WEEKDAYS = {"SATURDAY", "SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY"};
    // Temperature must precede end time, because createWeekProgram reads even positions as
    // temperature and odd ones as end time. 7 days * 13 slots * 2 types = 182 names.
    final String[] PARAMETERTYPES = {"TEMPERATURE", "ENDTIME"};

    // iterate all weekdays
    for (final String weekDay : WEEKDAYS) {
      // iterate all switching times
      for (int switchingTimeNumber = 1; switchingTimeNumber <= 13; switchingTimeNumber++) {
        // iterate all parameter types
        for (final String parameterTypeName : PARAMETERTYPES) {
          // generate names by concatenating all parameters as string
          StringBuilder stringBuilderParameterName = new StringBuilder(27);
          // The capacity of 27 fits the longest name, "P6_TEMPERATURE_WEDNESDAY_13". Program 1,
          // Saturday slot 1 gives "P1_TEMPERATURE_SATURDAY_1".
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

  @Override
  public HashMap<ParameterMapKey, ConfigurationParameter> getParameterMap(Map<String, Object> params) {
    // Without "count" the result is empty. A count that is null or not an Integer throws inside
    // the try and also ends in the empty map.
    if (params.containsKey("count")) {
      try {
        int count = ((Integer) params.get("count")).intValue();
        return getCalendarConfigurationParameters(count);
      } catch (Exception ex) {
        log.error("Caught exception while creating configuration parameters.", ex);
        // fall through to the empty map
      }
    }

    return new HashMap<ParameterMapKey, ConfigurationParameter>(0);
  }

  /**
   * note : current implementation is like a lazy-init, the parameter sets are created on first request.
   */
  @Override
  public List<ParameterMapKey> getParameterMapKeys(Map<String, Object> params) {
    if (params.containsKey("count")) {
      try {
        int count = ((Integer) params.get("count")).intValue();
        // note : will initialize the parameterSets if not already done
        HashMap<ParameterMapKey, ConfigurationParameter> map = getCalendarConfigurationParameters(count);
        // The keys come from a HashMap, so their order is unspecified.
        return new ArrayList<ParameterMapKey>(map.keySet());
      } catch (Exception ex) {
        log.error("Caught exception while creating configuration parameters.", ex);
        // fall through to the empty list
      }
    }

    return new ArrayList<ParameterMapKey>(0);
  }

  /**
   * Copies every set created so far, regardless of any count requested. Before the first
   * getParameterMap or getParameterMapKeys call the list is empty and nothing is added, which is
   * only logged at debug level.
   */
  public static void fillParameterList(HashMap<ParameterMapKey, ConfigurationParameter> configurationParameterList) {
    if (paramsets.isEmpty()) {
      if (log.isDebugEnabled()) {
        log.debug("Wrong initialization order. Channel types must be initialized before parameter creation.");
      }
    }
    for (HashMap<ParameterMapKey, ConfigurationParameter> map : paramsets) {
      configurationParameterList.putAll(map);
    }
  }

}
