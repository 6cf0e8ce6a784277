package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.channelspecification.IGeneratedParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This factory is responsible for creating the week profile configuration parameters of universal light channels.
 * <p>
 * The parameters do not depend on the channel attributes; the complete week profile is created once and reused.
 * </p>
 */
public class UniversalLightCalendarConfigurationParameterFactory extends AstroCalendarConfigurationParameterFactory
        implements
        IGeneratedParameterFactory<ConfigurationParameter> {

    /**
     * The number of list numbers for week profile - configuration parameters
     */
    private static final int LIST_NUMBERS = 5;

    /**
     * The first list number for week profile - configuration parameters
     */
    private static final int FIRST_LIST_NUMBER = 28;

    /**
     * The number of entries per list for week profile - configuration parameters
     */
    private static final int ENTRIES_PER_LIST = 15;

    /**
     * The subtype for universal light actuators
     */
    private static final String SUBTYPE = "universal_light_wp";

    /**
     * Get the maximum number of calendar periods handled by this device
     *
     * @return the maximum number of calendar periods
     */
    public static int getMaxPeriods() {
        // 5 lists with 15 entries each give 75 periods. This must stay in step with the loops in
        // createWeekProfile.
        return (LIST_NUMBERS * ENTRIES_PER_LIST);
    }

    /**
     * class logger field
     */
    private static IEQ3Logger log =
            EQ3LoggerFactory.getLogger(UniversalLightCalendarConfigurationParameterFactory.class);

    /**
     * parameter set cache
     */
    private static HashMap<ParameterMapKey, ConfigurationParameter> paramset =
            new HashMap<ParameterMapKey, ConfigurationParameter>();

    /**
     * Method implements the interface IGeneratedParameterFactory<ConfigurationParameter>. Builds a factory specific
     * definition of all parameters the channel type knows in conjunction with the extracted attributes.
     * Calendar parameters are not dependent of count.
     *
     * @param attributes The information map for this channel type extracted from the parameter xml file extracted
     *                   from the whole <code>DeviceDefinition</code>.
     * @return HashMap<ParameterMapKey, ConfigurationParameter> A map that contains all configuration parameters
     *         accessible for this channel type.
     */
    @Override
    public HashMap<ParameterMapKey, ConfigurationParameter> getParameterMap(Map<String, Object> attributes) {
        // Any exception is dropped without logging, and the caller gets an empty map.
        try {
            return getCalendarConfigurationParameters();
        } catch (Exception e) {
        }
        return new HashMap<ParameterMapKey, ConfigurationParameter>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ParameterMapKey> getParameterMapKeys(Map<String, Object> attributes) {
        // This follows the same rules as getParameterMap, so the keys always match that map.
        try {
            HashMap<ParameterMapKey, ConfigurationParameter> map = getCalendarConfigurationParameters();
            return new ArrayList<ParameterMapKey>(map.keySet());
        } catch (Exception e) {
        }
        return new ArrayList<ParameterMapKey>(0);
    }


    /**
     * Adds all defined parameters for this channel type to the given parameter map.
     *
     * @param configurationParameterList The map to add the parameters to.
     */
    public static void fillParameterList(HashMap<ParameterMapKey, ConfigurationParameter> configurationParameterList) {
        // the week profile has not been created yet
        if (paramset.isEmpty() && log.isDebugEnabled()) {
            // This only logs. putAll below then adds nothing.
            log.debug("Wrong initialization order. Channel types must be initialized before parameter creation.");
        }
        // This copies the shared cache entries into the caller's map, so the parameter objects are
        // not copied.
        configurationParameterList.putAll(paramset);
    }

    /**
     * Creates the configuration parameter <code>HashMap</code> describing the week profile of a universal light
     * channel.
     *
     * @return The <code>HashMap</code> of calendar configuration parameters to be added to the parameter list.
     */
    private static HashMap<ParameterMapKey, ConfigurationParameter> getCalendarConfigurationParameters() {
        // result map
        HashMap<ParameterMapKey, ConfigurationParameter> result =
                new HashMap<ParameterMapKey, ConfigurationParameter>();

        // create the week profile once
        if (paramset.size() == 0) {
            // paramset is replaced only after createWeekProfile succeeds. On a missing converter
            // it stays empty, and the next call tries again.
            try {
                // lazy initialization
                paramset = createWeekProfile();
            } catch (NoSuchTypeConverterException e) {
                // trace log path
                if (log.isTraceEnabled()) {
                    log.trace("Caught exception while creating configuration parameters.", e);
                }
            }
        }
        // copy sets to result map
        result.putAll(paramset);
        // The caller gets a new map, so adding to it or removing from it leaves the cache
        // unchanged.
        return result;
    }

    /**
     * Creates the configuration parameters of all week profile entries of a universal light channel.
     *
     * @return The <code>HashMap</code> of calendar configuration parameters to be added to the parameter list.
     *
     * @throws de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException if a required type converter
     *         is not available
     */
    private static HashMap<ParameterMapKey, ConfigurationParameter> createWeekProfile()
        throws
        NoSuchTypeConverterException {

        // parameter container
        HashMap<ParameterMapKey, ConfigurationParameter> params = new HashMap<ParameterMapKey, ConfigurationParameter>();

        // running number of the week profile entry
        int parameterNumber = 1;
        // iterate lists
        for (int i = 0; i < LIST_NUMBERS; i++) {
            // index within a single configuration list
            int listIndex = 1;
            // current configuration parameter list
            int list = FIRST_LIST_NUMBER + i;
            // iterate entries within a single configuration list
            for (int j = 0; j < ENTRIES_PER_LIST; j++) {
                // add the basic astro parameters of the entry
                listIndex = fillBasicAstroParameter(parameterNumber, listIndex, list, params, SUBTYPE, true);

                // build configuration parameters per week profile entry
                String parameterName = getParameterName(parameterNumber, WP_HUE_SATURATION_COLOR_TEMPERATURE_EFFECT_TYPE);
                // The keys carry SUBTYPE as well as the name. The effect type and the effect value
                // below start at the same list index.
                params.put(new ParameterMapKey(parameterName, SUBTYPE),
                        createHueSaturationColorTemperatureEffectTypeParameter(parameterName, list, listIndex));
                parameterName = getParameterName(parameterNumber, WP_HUE_SATURATION_COLOR_TEMPERATURE_EFFECT_VALUE);
                params.put(new ParameterMapKey(parameterName, SUBTYPE),
                        createHueSaturationColorTemperatureEffectValueParameter(parameterName, list, listIndex));
                // The hue, saturation, color temperature and effect fields span three positions,
                // so the level sits three positions after them.
                listIndex++;
                listIndex++;
                listIndex++;
                parameterName = getParameterName(parameterNumber, WP_LEVEL);
                params.put(new ParameterMapKey(parameterName, SUBTYPE),
                        createLevelParameter(parameterName, list, listIndex));
                listIndex++;
                // Duration base and factor share one list index. The base defaults to the last
                // TIME_BASE entry and the factor to 31.
                parameterName = getParameterName(parameterNumber, WP_DURATION_BASE);
                params.put(new ParameterMapKey(parameterName, SUBTYPE),
                        createTimeBase(parameterName, list, listIndex, TIME_BASE.length - 1));
                parameterName = getParameterName(parameterNumber, WP_DURATION_FACTOR);
                params.put(new ParameterMapKey(parameterName, SUBTYPE),
                        createTimeFactor(parameterName, list, listIndex, 31));
                listIndex++;
                // The ramp time base and factor share the next index and both default to 0.
                parameterName = getParameterName(parameterNumber, WP_RAMP_TIME_BASE);
                params.put(new ParameterMapKey(parameterName, SUBTYPE),
                        createTimeBase(parameterName, list, listIndex, 0));
                parameterName = getParameterName(parameterNumber, WP_RAMP_TIME_FACTOR);
                params.put(new ParameterMapKey(parameterName, SUBTYPE),
                        createTimeFactor(parameterName, list, listIndex, 0));
                // Each entry's own fields take six positions after its astro fields. The next
                // entry starts at the index reached here, and listIndex restarts at 1 for each of
                // lists 28..32.
                listIndex++;
                // increase parameter number
                parameterNumber++;
            }
        }
        // parameterNumber runs from 1 to 75 across all lists, so names do not repeat between
        // lists.
        return params;
    }

}
