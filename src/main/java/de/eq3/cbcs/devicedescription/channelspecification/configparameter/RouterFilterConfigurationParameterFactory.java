/*
 * Builds, caches and hands out router filter configuration parameters, one set of five parameters
 * per filter number. Both public lookups read an Integer "count" from the given params and call
 * getRoutingConfigurationParameters, which extends the shared static paramsets list up to count
 * sets before merging the first count of them into a new map. fillParameterList copies whatever
 * sets exist at that moment into a caller map, so it sees only sets created by an earlier count
 * request. The cache is static, so every instance shares the same sets.
 */
package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.IOOperations;
import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicedescription.PhysicalType;
import de.eq3.cbcs.devicedescription.channelspecification.IGeneratedParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;
import de.eq3.cbcs.devicedescription.typeconversion.converter.StringEnumToInteger;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates the router filter configuration parameters.
 */
public class RouterFilterConfigurationParameterFactory extends AbstractConfigurationParameterFactory implements IGeneratedParameterFactory<ConfigurationParameter> {

  /** The generic logger.*/
  private static IEQ3Logger log = EQ3LoggerFactory.getLogger(RouterFilterConfigurationParameterFactory.class);

  /** The list containing all generated paramsets. */
  private static List<HashMap<ParameterMapKey, ConfigurationParameter>> paramsets = new ArrayList<HashMap<ParameterMapKey, ConfigurationParameter>>(3);


  @Override
  public HashMap<ParameterMapKey, ConfigurationParameter> getParameterMap(Map<String, Object> params) {
    // Without a "count" key no parameters are built and an empty map is returned.
    if (params.containsKey("count")) {
      try {
        // A value that is not an Integer throws ClassCastException and a null value throws
        // NullPointerException; the catch below turns both into the empty map.
        int count = ((Integer) params.get("count")).intValue();
        return getRoutingConfigurationParameters(count);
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
        // Same count handling as getParameterMap: a missing, null or non-Integer count ends in an
        // empty list.
        int count = ((Integer) params.get("count")).intValue();
        // note : will initialize the parameterSets if not already done
        HashMap<ParameterMapKey, ConfigurationParameter> map = getRoutingConfigurationParameters(count);
        // The keys are copied into a new list, so the caller gets a list rather than a view backed
        // by the merged map.
        return new ArrayList<ParameterMapKey>(map.keySet());
      } catch (Exception ex) {
        log.error("Caught exception while creating configuration parameters.", ex);
        // fall through to the empty list
      }
    }

    return new ArrayList<ParameterMapKey>(0);
  }

  /**
   * Copies every cached set into the given map in creation order; with an empty cache it logs the
   * debug message and leaves the map unchanged.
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


  /**
   * Example: with one cached set and setCount 3, the loop runs for i = 1 and 2, creates filters 2
   * and 3, appends them, and then merges sets 0 to 2. A setCount of zero or less creates nothing
   * and returns an empty map.
   */
  private static HashMap<ParameterMapKey, ConfigurationParameter> getRoutingConfigurationParameters(int setCount) {

    HashMap<ParameterMapKey, ConfigurationParameter> result = new HashMap<ParameterMapKey, ConfigurationParameter>();

    // Sets already in the cache are reused as they are and never rebuilt.
    if (setCount > paramsets.size()) {
      try {
        for (int i = paramsets.size(); i < setCount; i++) {
          HashMap<ParameterMapKey, ConfigurationParameter> map = createRouterSettings(i + 1); // filter numbers start at 1
          paramsets.add(map);
        }
      } catch (NoSuchTypeConverterException e) {
        if (log.isTraceEnabled()) {
          log.trace("Caught exception while creating configuration parameters.", e);
        }
      }
    }
    // Each parameter name ends with its filter number, so merging several sets keeps every entry.
    for (int i = 0; i < setCount; i++) {
      result.putAll(paramsets.get(i));
    }



    return result;
  }

  /**
   * Creates the router filter parameters for the given filter number.
   *
   * @param nr the filter number, starting at 1
   * @return the HashMap containing the filter parameters
   * @throws NoSuchTypeConverterException
   */
  private static HashMap<ParameterMapKey, ConfigurationParameter> createRouterSettings(int nr) throws NoSuchTypeConverterException {

    HashMap<ParameterMapKey, ConfigurationParameter> params = new HashMap<ParameterMapKey, ConfigurationParameter>();

    // Example: nr 1 gives offset 0 and nr 3 gives 0x16 (22). Filter 1 uses indices 0x0A to 0x14,
    // and filter 2 starts at 0x15, directly after it.
    int numberOffset = (0x000B * (nr - 1));  // each filter occupies 11 indices

    // The value and name arrays are linked by position, as the listing below shows, so both must
    // keep the same length and order.
    int[] contentTypeEnumValues = {0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0F};
    String[] contentTypeEnumStrings = {"HM_IP_APPLICATION", "HM_IP_NETWORK_MANAGEMENT", "COMPRESSED_ICMP", "HM_IP_ROUTE_MANAGEMENT",
                                       "HM_IP_MAC_CONTROL", "EMPTY_STRING", "GENERAL_ICMP", "GENERAL_UDP_COMPRESSED", "GENERAL_TCP_COMPRESSED",
                                       "GENERAL_IP", "ANY"};

    // FILTER_DST
    String configParamsDstName = String.format("ROUTER_FILTER_DST_%d", nr);
    // DST, SRC and SENTTO share the same shape: no converter, a range of 0 to 0xFFFFFF, a default
    // of 0, and base indices 3 apart (0x0A, 0x0D, 0x10).
    ConfigurationParameter configParamDst = new ConfigurationParameter(configParamsDstName, LogicalType.INTEGER, PhysicalType.INTEGER, new IOOperations(RW),
            null, 0x0a, (0x000A + numberOffset), 0, 3, 0, 0, 0, 0xFFFFFF);
    params.put(new ParameterMapKey(configParamsDstName), configParamDst);


    // FILTER_SRC
    String configParamsSrcName = String.format("ROUTER_FILTER_SRC_%d", nr);
    ConfigurationParameter configParamSrc = new ConfigurationParameter(configParamsSrcName, LogicalType.INTEGER, PhysicalType.INTEGER, new IOOperations(RW),
            null, 0x0a, (0x000D + numberOffset), 0, 3, 0, 0, 0, 0xFFFFFF);
    params.put(new ParameterMapKey(configParamsSrcName), configParamSrc);


    // FILTER_SENTTO
    String configParamsSenttoName = String.format("ROUTER_FILTER_SENTTO_%d", nr);
    ConfigurationParameter configParamSentto = new ConfigurationParameter(configParamsSenttoName, LogicalType.INTEGER, PhysicalType.INTEGER, new IOOperations(RW),
            null, 0x0a, (0x0010 + numberOffset), 0, 3, 0, 0, 0, 0xFFFFFF);
    params.put(new ParameterMapKey(configParamsSenttoName), configParamSentto);


    // FILTER_MHC_FRAME_CONTENT_TYPE
    //             HM_IP_APPLICATION = 0x00,
    //             HM_IP_NETWORK_MANAGEMENT = 0x01,
    //             COMPRESSED_ICMP = 0x02,
    //             HM_IP_ROUTE_MANAGEMENT = 0x03,
    //             HM_IP_MAC_CONTROL = 0x04,
    //             EMPTY_STRING = 0x05,
    //             GENERAL_ICMP = 0x06,
    //             GENERAL_UDP_COMPRESSED = 0x07,
    //             GENERAL_TCP_COMPRESSED = 0x08,
    //             GENERAL_IP = 0x09,
    //             ANY = 0x0F

    String configParamsContentTypeName = String.format("ROUTER_FILTER_MHC_FRAME_CONTENT_TYPE_%d", nr);
    // The default and maximum are the last name, "ANY", and the minimum is the first name, so
    // appending an entry after "ANY" would change both the default and the range.
    ConfigurationParameter configParamContentType = new ConfigurationParameter(configParamsContentTypeName, LogicalType.ENUM, PhysicalType.INTEGER, new IOOperations(RW),
            new StringEnumToInteger(contentTypeEnumStrings, contentTypeEnumValues), 0x0a, (0x0013 + numberOffset), 0, 0, 4, contentTypeEnumStrings[contentTypeEnumStrings.length - 1],
            contentTypeEnumStrings[0], contentTypeEnumStrings[contentTypeEnumStrings.length - 1]);
    params.put(new ParameterMapKey(configParamsContentTypeName), configParamContentType);


    // FILTER_APP_FRAME_TYPE
    //          CONFIGURATION = 0x01,
    //          ANSWER = 0x02,
    //          STATUS = 0x05,
    //          DIRECT_EXECUTION_COMMAND = 0x06,
    //          UNCONDITIONAL_SWITCH_COMMAND = 0x08,
    //          CONDITIONAL_SWITCH_COMMAND = 0x09,
    //          LEVEL_COMMAND = 0x0A,
    //          HEATING_CONTROLLER_MODE = 0x0E,
    //          SERVICE = 0x20,
    //          STATUS_REQUEST = 0x21,
    //          SIMULATION = 0x22,
    //          TIME_INFO = 0x23,
    //          OTAU_COMMAND = 0x3F,
    //          ANY = 0xFF

    int[] appFrameTypeEnumValues = {0x01, 0x02, 0x05, 0x06, 0x08, 0x09, 0x0A, 0x0E, 0x20, 0x21, 0x22, 0x23, 0x3F, 0xFF};
    // These 14 names pair by position with the 14 values above, so "ANY" maps to 0xFF.
    String[] appFrameTypeEnumStrings = {"CONFIGURATION", "ANSWER", "STATUS", "DIRECT_EXECUTION_COMMAND", "UNCONDITIONAL_SWITCH_COMMAND", "CONDITIONAL_SWITCH_COMMAND",
                                        "LEVEL_COMMAND", "HEATING_CONTROLLER_MODE", "SERVICE", "STATUS_REQUEST", "SIMULATION", "TIME_INFO", "OTAU_COMMAND", "ANY"};
    String configParamsAppFrameTypeName = String.format("ROUTER_FILTER_APP_FRAME_TYPE_%d", nr);
    // Index 0x14 directly follows the content type at 0x13. The default and maximum are "ANY" and
    // the minimum is "CONFIGURATION", taken from the array ends.
    ConfigurationParameter configParamAppFrameType = new ConfigurationParameter(configParamsAppFrameTypeName, LogicalType.ENUM, PhysicalType.INTEGER, new IOOperations(RW),
            new StringEnumToInteger(appFrameTypeEnumStrings, appFrameTypeEnumValues), 0x0a, (0x0014 + numberOffset), 0, 1, 0, appFrameTypeEnumStrings[appFrameTypeEnumStrings.length - 1],
            appFrameTypeEnumStrings[0], appFrameTypeEnumStrings[appFrameTypeEnumStrings.length - 1]);
    params.put(new ParameterMapKey(configParamsAppFrameTypeName), configParamAppFrameType);

    return params;
  }
}
