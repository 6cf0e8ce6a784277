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
 * This factory is responsible for creating parameter configuration entries for router static route channels.
 * <p>
 * Depending on the existence of a <code>count</code> information in the channel attributes it creates that many
 * static route parameter sets. If no <code>count</code> information can be found, the factory builds an empty
 * parameter map.
 * </p>
 */
public class RouterStaticRouteConfigurationParameterFactory extends AbstractConfigurationParameterFactory
        implements
        IGeneratedParameterFactory<ConfigurationParameter> {

    /**
     * class logger field
     */
    private static IEQ3Logger log =
            EQ3LoggerFactory.getLogger(RouterStaticRouteConfigurationParameterFactory.class);

    /**
     * parameter sets
     */
    private static List<HashMap<ParameterMapKey, ConfigurationParameter>> paramsets =
        new ArrayList<HashMap<ParameterMapKey, ConfigurationParameter>>(3);

    /**
     * Implementation of the interface IGeneratedParameterFactory<ConfigurationParameter>. This implementations builds a
     * factory specific definition of all parameters the channel type knows in conjunction with the extracted
     * attributes.
     *
     * @param attributes The information map for this channel type extracted from the parameter xml file extracted
     *                   from the whole <code>DeviceDefinition</code>.
     * @return HashMap<ParameterMapKey, ConfigurationParameter> A map that contains all configuration parameters
     *         accessible for this channel type.
     */
    @Override
    public HashMap<ParameterMapKey, ConfigurationParameter> getParameterMap(Map<String, Object> attributes) {
        // Without a count entry no route sets are built and an empty map is returned below.
        if (attributes.containsKey("count")) {
            try {
                // A count that is not an Integer throws ClassCastException, and a null value
                // throws NullPointerException on unboxing. Both are caught below, so the caller
                // gets an empty map.
                int count = (Integer) attributes.get("count");
                // A count of zero or less gives an empty map, because the copy loop in
                // getRoutingConfigurationParameters does not run.
                return getRoutingConfigurationParameters(count);
            } catch (Exception e) {
                log.error("Caught exception while creating configuration parameters.", e);
            }
        }
        // Reached when count is missing or building failed. It is a new map each time, so callers
        // may change it.
        return new HashMap<ParameterMapKey, ConfigurationParameter>(0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ParameterMapKey> getParameterMapKeys(Map<String, Object> attributes) {
        // This follows the same rules as getParameterMap, so the keys always match the map that
        // method would return for the same attributes.
        if (attributes.containsKey("count")) {
            try {
                int count = (Integer) attributes.get("count");
                HashMap<ParameterMapKey, ConfigurationParameter> map = getRoutingConfigurationParameters(count);
                // The keys are copied into a new list so the caller does not hold a view of the
                // temporary map.
                return new ArrayList<ParameterMapKey>(map.keySet());
            } catch (Exception e) {
                log.error("Caught exception while creating configuration parameters.", e);
            }
        }
        return new ArrayList<ParameterMapKey>(0);
    }

    /**
     * Adds all defined parameters for this channel type to the given parameter map.
     *
     * @param configurationParameterList The map to add the parameters to.
     */
    public static void fillParameterList(HashMap<ParameterMapKey, ConfigurationParameter> configurationParameterList) {
        // no parameter sets have been created yet
        if (paramsets.isEmpty() && log.isDebugEnabled()) {
            // This only logs. The loop below then adds nothing, and the given map stays unchanged.
            log.debug("Wrong initialization order. Channel types must be initialized before parameter creation.");
        }
        // This adds every set cached so far, which is as many as the largest count requested yet,
        // not the count of any one channel.
        for (HashMap<ParameterMapKey, ConfigurationParameter> map : paramsets) {
            configurationParameterList.putAll(map);
        }
    }

    /**
     * Creates the configuration parameter <code>HashMap</code> containing the given number of static route
     * parameter sets.
     *
     * @param setCount The number of static route parameter sets to put into the map.
     * @return The <code>HashMap</code> of static route configuration parameters to be added to the parameter list.
     */
    private static HashMap<ParameterMapKey, ConfigurationParameter> getRoutingConfigurationParameters(int setCount) {
        // result map
        HashMap<ParameterMapKey, ConfigurationParameter> result =
                new HashMap<ParameterMapKey, ConfigurationParameter>();

        // check if we have enough initialized sets in our local set cache
        if (setCount > paramsets.size()) {
            // The cache is static, grows only, and is shared by every channel of this type. Sets
            // already built are reused.
            try {
                // lazy initialization
                for (int i = paramsets.size(); i < setCount; i++) {
                    // Cache index i holds route number i + 1, because createRouterSettings counts
                    // from 1. Appending in order keeps that mapping.
                    HashMap<ParameterMapKey, ConfigurationParameter> map = createRouterSettings(i + 1);
                    // If a converter is missing, the loop stops here and the cache ends up shorter
                    // than setCount. The copy loop below needs at least setCount cached sets.
                    paramsets.add(map);
                }
            } catch (NoSuchTypeConverterException e) {
                // trace log path
                if (log.isTraceEnabled()) {
                    log.trace("Caught exception while creating configuration parameters.", e);
                }
            }
        }
        // copy sets to result map
        for (int i = 0; i < setCount; i++) {
            // Parameter names carry the route number, so the sets never share keys and putAll
            // never overwrites.
            result.putAll(paramsets.get(i));
        }

        // The result is a new map. The ConfigurationParameter objects inside it are the cached
        // ones.
        return result;
    }

    /**
     * Creates the configuration parameter <code>HashMap</code> describing a single static route entry.
     *
     * @param nr The 1-based number of the static route entry.
     * @return The <code>HashMap</code> of static route configuration parameters to be added to the parameter list.
     *
     * @throws NoSuchTypeConverterException if a required type converter is not available
     */
    private static HashMap<ParameterMapKey, ConfigurationParameter> createRouterSettings(int nr)
        throws
        NoSuchTypeConverterException {

        // parameter container
        HashMap<ParameterMapKey, ConfigurationParameter> params = new HashMap<ParameterMapKey, ConfigurationParameter>();

        // each static route entry occupies 8 bytes in the list
        int numberOffset = (nr - 1) * 8;
        // Router static route configuration parameter
        String configParamsHostName = String.format("STATIC_ROUTE_HOST_%d", nr);
        // Each route uses 8 list positions. With nr = 3 the offset is 16, so the host takes 3
        // bytes at 17..19, the next hop 3 bytes at 20..22, the flags and listener mode byte 23,
        // and the distance byte 24. The max 16777215 is 2^24 - 1, the largest 3-byte value.
        ConfigurationParameter configParamHost =
                new ConfigurationParameter(
                        configParamsHostName,
                        LogicalType.INTEGER,
                        PhysicalType.INTEGER,
                        new IOOperations(RW),
                        null,
                        11,
                        1 + numberOffset,
                        0,
                        3,
                        0,
                        0,
                        0,
                        16777215);
        params.put(new ParameterMapKey(configParamsHostName), configParamHost);

        // The host name above has no ROUTER_ prefix while this one does. Names are used exactly as
        // written.
        String configParamsNextHopName = String.format("ROUTER_STATIC_ROUTE_NEXT_HOP_%d", nr);
        // The next hop starts right after the 3 host bytes, at 4 + offset. Moving either field
        // means moving the other.
        ConfigurationParameter configParamNextHop =
                new ConfigurationParameter(
                        configParamsNextHopName,
                        LogicalType.INTEGER,
                        PhysicalType.INTEGER,
                        new IOOperations(RW),
                        null,
                        11,
                        4 + numberOffset,
                        0,
                        3,
                        0,
                        0,
                        0,
                        16777215);

        params.put(new ParameterMapKey(configParamsNextHopName), configParamNextHop);

        // operation mode flag: access controller
        String configParamsAccessControllerName = String.format("ROUTER_STATIC_ROUTE_OM_ACCESS_CONTROLLER_%d", nr);
        // Bits 7, 6 and 5 of byte 7 + offset are single-bit flags (0 bytes, 1 bit). They share the
        // byte with the 4-bit listener mode in bits 0..3, so the bit indexes must not overlap.
        ConfigurationParameter configParamAccessController =
                new ConfigurationParameter(
                        configParamsAccessControllerName,
                        LogicalType.BOOLEAN,
                        PhysicalType.INTEGER,
                        new IOOperations(RW),
                        null,
                        11,
                        7 + numberOffset,
                        7, 0, 1,
                        false, false, true);

        params.put(new ParameterMapKey(configParamsAccessControllerName), configParamAccessController);

        // operation mode flag: router
        String configParamsRouterName = String.format("ROUTER_STATIC_ROUTE_OM_ROUTER_%d", nr);
        ConfigurationParameter configParamRouter =
                new ConfigurationParameter(
                        configParamsRouterName,
                        LogicalType.BOOLEAN,
                        PhysicalType.INTEGER,
                        new IOOperations(RW),
                        null,
                        11,
                        7 + numberOffset,
                        6, 0, 1,
                        false, false, true);

        params.put(new ParameterMapKey(configParamsRouterName), configParamRouter);

        // operation mode flag: portable device
        String configParamsPortableDeviceName = String.format("ROUTER_STATIC_ROUTE_OM_PORTABLE_DEVICE_%d", nr);
        ConfigurationParameter configParamPortableDevice =
                new ConfigurationParameter(
                        configParamsPortableDeviceName,
                        LogicalType.BOOLEAN,
                        PhysicalType.INTEGER,
                        new IOOperations(RW),
                        null,
                        11,
                        7 + numberOffset,
                        5, 0, 1,
                        false, false, true);

        params.put(new ParameterMapKey(configParamsPortableDeviceName), configParamPortableDevice);

        // Configuration constants for Listener Mode Attributes in the enumeration
        int[] listenerModeEnumValues =
                {
                        0,
                        1,
                        3,
                        4,
                        5,
                        8,
                        9,
                        11,
                        12
                };

        // These strings are paired by position with listenerModeEnumValues, so both arrays must
        // keep the same length and order. The values skip some numbers, but the largest, 12, still
        // fits in the 4 bits below.
        String[] listenerModeEnumStrings =
                {
                        "PERMANENT_LISTENER",
                        "SINGLE_BURST_LISTENER",
                        "TRIPLE_BURST_LISTENER",
                        "EVENT_LISTENER",
                        "EVENT_LISTENER_WITH_POWER_SAVE",
                        "CYCLIC_LISTENER",
                        "CYCLIC_AND_SINGLE_BURST_LISTENER",
                        "CYCLIC_AND_TRIPLE_BURST_LISTENER",
                        "PERMANENT_LISTENER_WIRED"
                };

        String configParamsListenerModeName = String.format("ROUTER_STATIC_ROUTE_OM_LISTENER_MODE_%d", nr);
        // The default and min are the first string and the max is the last, so
        // PERMANENT_LISTENER_WIRED must stay last.
        ConfigurationParameter configParamListenerMod =
                new ConfigurationParameter(
                        configParamsListenerModeName,
                        LogicalType.ENUM,
                        PhysicalType.INTEGER,
                        new IOOperations(RW),
                        new StringEnumToInteger(listenerModeEnumStrings, listenerModeEnumValues),
                        11,
                        7 + numberOffset,
                        0,
                        0,
                        4,
                        listenerModeEnumStrings[0],
                        listenerModeEnumStrings[0],
                        listenerModeEnumStrings[listenerModeEnumStrings.length - 1]);

        params.put(new ParameterMapKey(configParamsListenerModeName), configParamListenerMod);

        // distance parameter
        String configParamsDistanceName= String.format("ROUTER_STATIC_ROUTE_DISTANCE_%d", nr);
        // Distance takes the low 3 bits of byte 8 + offset. Its range 0..7 is the full 3-bit span,
        // and it defaults to the maximum, 7.
        ConfigurationParameter configParamDistance =
                new ConfigurationParameter(
                        configParamsDistanceName,
                        LogicalType.INTEGER,
                        PhysicalType.INTEGER,
                        new IOOperations(RW),
                        null,
                        11,
                        8 + numberOffset,
                        0,
                        0,
                        3,
                        7,
                        0,
                        7);
        params.put(new ParameterMapKey(configParamsDistanceName), configParamDistance);
        return params;
    }
}
