package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicedescription.PhysicalType;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;
import de.eq3.cbcs.devicedescription.typeconversion.converter.StringEnumToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.Utf8StringToInteger;

import java.util.HashMap;

/**
 * This factory is responsible for creating the configuration parameters of tile channels: base image, control
 * interpretation, control representation, main text and sub text.
 */
public class TileConfigurationParameterFactory extends AbstractConfigurationParameterFactory {
    /**
     * Control interpretation indicator for CCU related logic.
     */
    public static final String CCU_LOGIC = "CCU_LOGIC";

    /**
     * Control interpretation indicator for cloud logic
     */
    public static final String CLOUD_LOGIC = "CLOUD_LOGIC";

    /**
     * Adds all defined parameters for this channel type to the given parameter map.
     *
     * @param configurationParameterList The map to add the parameters to.
     * @throws de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException if a required type converter
     *         is not available
     */
    public static void fillParameterList(HashMap<ParameterMapKey, ConfigurationParameter> configurationParameterList)
        throws
        NoSuchTypeConverterException {
        // BASE_IMAGE takes 2 bytes at position 1. Its max 65535 is 2^16 - 1.
        configurationParameterList.put(
                new ParameterMapKey("BASE_IMAGE"), create16bitInteger("BASE_IMAGE", 1, 0, 0, 65535));

        // This array is paired by position with the values: CLOUD_LOGIC is 0 and CCU_LOGIC is 1.
        // Default index 0 selects CLOUD_LOGIC.
        String[] controlLogicEnumString = new String[]{CLOUD_LOGIC, CCU_LOGIC};
        int[] controlLogicEnumValues = new int[]{0, 1};
        // This is one bit at bit 4 of position 3. It shares that byte with CONTROL_REPRESENTATION
        // in bits 0..3.
        configurationParameterList.put(
                new ParameterMapKey("CONTROL_INTERPRETATION"),
                createEnumeration("CONTROL_INTERPRETATION", 3, 4, 1,
                        controlLogicEnumString,
                        controlLogicEnumValues, 0));

        // Values 0..3 need only 2 of the 4 bits reserved at bits 0..3 of position 3.
        String[] controlRepresentationEnumString = new String[]{"NONE", "DIMMER", "SHUTTER", "SWITCH"};
        int[] controlRepresentationEnumValues = new int[]{0, 1, 2, 3};
        configurationParameterList.put(
                new ParameterMapKey("CONTROL_REPRESENTATION"),
                createEnumeration("CONTROL_REPRESENTATION", 3, 0, 4,
                        controlRepresentationEnumString,
                        controlRepresentationEnumValues, 0));
        // Each text takes 16 bytes, so MAIN_TEXT covers 4..19 and SUB_TEXT starts right after it
        // at 20. Changing one index or length shifts the other.
        configurationParameterList.put(
                new ParameterMapKey("MAIN_TEXT"), createUTF8Text("MAIN_TEXT", 4, ""));
        configurationParameterList.put(
                new ParameterMapKey("SUB_TEXT"), createUTF8Text("SUB_TEXT", 20, ""));
    }


    /**
     * Creates a 16 bit integer configuration parameter.
     *
     * @param name         The parameters canonical name.
     * @param listIndex    The position of the parameter within the list.
     * @param defaultValue The parameters default value.
     * @param minValue     The parameters minimum value.
     * @param maxValue     The parameters maximum value.
     * @return The configuration parameter with the attributes.
     * @throws de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException if a required type converter
     *         is not available
     */
    private static ConfigurationParameter create16bitInteger(String name,
                                                             int listIndex,
                                                             int defaultValue,
                                                             int minValue,
                                                             int maxValue)
        throws
        NoSuchTypeConverterException {
        // Every tile parameter lives in list 36. This one is 2 whole bytes (2 bytes, 0 extra bits)
        // starting at bit 0.
        return new ConfigurationParameter(
                name,
                LogicalType.INTEGER,
                PhysicalType.INTEGER,
                getRWIOOperations(),
                null,
                36,
                listIndex,
                0,
                2,
                0,
                defaultValue,
                minValue,
                maxValue);
    }

    /**
     * Creates a variable length enumeration configuration parameter.
     *
     * @param parameterName      The parameters name.
     * @param listIndex          The position of the parameter within the list.
     * @param bitIndex           The bit index of the parameter within the parameter block.
     * @param bitLength          The bit length of the parameter.
     * @param enumStrings        The enumeration value strings.
     * @param enumValues         The numeric enumeration values matching the enumeration strings.
     * @param defaultValueIndex  The index of the default value within the enumeration sequence.
     * @return The corresponding configuration parameter object built from the given parameters.
     * @throws de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException if a required type converter
     *         is not available
     */
    private static ConfigurationParameter createEnumeration(String parameterName, int listIndex,
                                                            int bitIndex,
                                                            int bitLength,
                                                            String[] enumStrings,
                                                            int[] enumValues,
                                                            int defaultValueIndex)
        throws
        NoSuchTypeConverterException {
        // bitLength is split into whole bytes and leftover bits: 4 gives 0 and 4, and 12 gives 1
        // and 4. defaultValueIndex must be a valid index into enumStrings. Min and max are taken
        // as the first and last strings, so enumStrings must be ordered from lowest to highest.
        return new ConfigurationParameter(parameterName,
                LogicalType.ENUM,
                PhysicalType.INTEGER,
                getRWIOOperations(),
                new StringEnumToInteger(enumStrings, enumValues),
                36,
                listIndex,
                bitIndex,
                bitLength / 8,
                bitLength % 8,
                enumStrings[defaultValueIndex],
                enumStrings[0],
                enumStrings[enumStrings.length - 1]);
    }

    /**
     * Creates a text configuration parameter.
     *
     * @param parameterName   The parameters name.
     * @param listIndex       The position of the parameter within the list.
     * @param defaultValue    The parameters default value.
     * @return The requested configuration parameter.
     * @throws de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException if a required type converter
     *         is not available
     */
    private static ConfigurationParameter createUTF8Text(String parameterName, int listIndex, String defaultValue)
        throws
        NoSuchTypeConverterException {
        // Text is stored as 16 bytes through a 16-byte converter. The max slot holds a pattern
        // string rather than a number, and the min is the empty string.
        return new ConfigurationParameter(parameterName,
                LogicalType.STRING, PhysicalType.INTEGER, getRWIOOperations(),
                new Utf8StringToInteger(16), 36, listIndex,
                0, 16, 0,
                defaultValue, "", "[U+00-U+FF]{16}");
    }
}
