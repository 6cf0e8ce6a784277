/*
 * Builds the configuration parameters for one numbered astro/week-program entry and puts them into
 * a caller's map under keys made of name and subtype. fillBasicAstroParameter moves a byte index
 * through the list in a fixed order: the weekday mask, a byte shared by condition and fixed hour,
 * a byte shared by astro type and fixed minute, one byte of astro offset, and then 3 or 6 bytes of
 * target channels. It returns the index just past the last byte, so a caller can lay out further
 * fields there. The protected creators for level, time base and factor, output behaviour and
 * colour effect return a single parameter that the caller places at an index it chooses.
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
import de.eq3.cbcs.devicedescription.typeconversion.converter.IntegerToSignedInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.StringEnumToInteger;

import java.util.Map;

/**
 * All members are static, so the class keeps no state between calls.
 */
public class AstroCalendarConfigurationParameterFactory extends AbstractConfigurationParameterFactory {

    /**
     * Shorthand that uses the 3-byte target-channel field, which leaves the returned index 7 bytes
     * past the start.
     */
    protected static int fillBasicAstroParameter(int number, int listIndex, final int list,
                                                 Map<ParameterMapKey, ConfigurationParameter> parameters, String subtype
    )
            throws NoSuchTypeConverterException {
        return fillBasicAstroParameter(number, listIndex, list, parameters, subtype, false);
    }

    /**
     * Each put goes into the caller's map, which must therefore accept writes. An existing entry
     * with the same name and subtype is replaced. Any NoSuchTypeConverterException from a creator
     * passes straight to the caller, and parameters already put before it stay in the map.
     */
    protected static int fillBasicAstroParameter(int number, int listIndex, final int list,
                                                 Map<ParameterMapKey, ConfigurationParameter> parameters, String subtype,
                                                 boolean extendedTargetChannels
    )
            throws NoSuchTypeConverterException {

        // The weekday mask takes the byte at the starting index on its own.
        String parameterName = getParameterName(number, WP_WEEKDAY);
        parameters.put(new ParameterMapKey(parameterName, subtype), createWeekdayParameter(parameterName, list, listIndex));

        // one byte
        ++listIndex;

        // Condition and fixed hour share one byte: condition holds 3 bits starting at bit 5 (bits
        // 5 to 7), and the hour holds the low 5 bits, whose range 0 to 31 covers the maximum of
        // 23.
        parameterName = getParameterName(number, WP_CONDITION);
        parameters.put(new ParameterMapKey(parameterName, subtype), createConditionParameter(parameterName, list, listIndex));

        parameterName = getParameterName(number, WP_FIXED_HOUR);
        parameters.put(new ParameterMapKey(parameterName, subtype), createFixedHourParameter(parameterName, list, listIndex));

        // one byte
        ++listIndex;

        // Astro type is a single bit at bit 6. The minute holds the low 6 bits, whose range 0 to
        // 63 covers the maximum of 59.
        parameterName = getParameterName(number, WP_ASTRO_TYPE);
        parameters.put(new ParameterMapKey(parameterName, subtype), createAstroTypeParameter(parameterName, list, listIndex));

        parameterName = getParameterName(number, WP_FIXED_MINUTE);
        parameters.put(new ParameterMapKey(parameterName, subtype), createFixedMinuteParameter(parameterName, list, listIndex));

        // one byte
        ++listIndex;

        // The astro offset is a whole byte, read as a signed 8-bit value from -128 to 127.
        parameterName = getParameterName(number, WP_ASTRO_OFFSET);
        parameters.put(new ParameterMapKey(parameterName, subtype), createAstroOffsetParameter(parameterName, list, listIndex));

        // one byte
        ++listIndex;

        parameterName = getParameterName(number, WP_TARGET_CHANNELS);
        // The flag only chooses how wide the final field is. Starting at index 10, the channels
        // occupy 14 to 16 and 17 is returned; in extended mode they occupy 14 to 19 and 20 is
        // returned.
        if (extendedTargetChannels) {
            parameters.put(new ParameterMapKey(parameterName, subtype), createExtendedTargetChannelsParameter(parameterName, list, listIndex));
            // 6byte
            listIndex += 6;
        } else {
            parameters.put(new ParameterMapKey(parameterName, subtype), createTargetChannelsParameter(parameterName, list, listIndex));
            // 3byte
            listIndex += 3;
        }

        return listIndex;
    }

    /**
     * Creates the weekday parameter.
     */
    private static ConfigurationParameter createWeekdayParameter(String parameterName, int list, int listIndex)
            throws NoSuchTypeConverterException {
        // In every creator here, the three ints after listIndex line up with bit offset, byte
        // count and bit count, and the last three values with default, minimum and maximum. The
        // byte counts match how far fillBasicAstroParameter advances the index. The weekday uses 7
        // bits at offset 0, defaults to no day set and allows at most all seven WP_WEEKDAY bits
        // (127).
        return new ConfigurationParameter(
                parameterName,
                LogicalType.INTEGER,
                PhysicalType.INTEGER,
                new IOOperations(RW),
                null,
                list,
                listIndex,
                0,
                0b000,
                7,
                0,
                0,
                0b01111111);
    }

    /**
     * Creates the condition parameter.
     */
    private static ConfigurationParameter createConditionParameter(String parameterName, int list, int listIndex)
            throws NoSuchTypeConverterException {
        // The 3-bit field holds indices 0 to 7, with the first name as default and minimum and the
        // eighth name as maximum. If WP_CONDITION_ENUM has fewer than eight names, this call
        // throws ArrayIndexOutOfBoundsException.
        return new ConfigurationParameter(
                parameterName,
                LogicalType.ENUM,
                PhysicalType.INTEGER,
                new IOOperations(RW),
                new StringEnumToInteger(WP_CONDITION_ENUM),
                list,
                listIndex,
                5,
                0,
                3,
                WP_CONDITION_ENUM[0],
                WP_CONDITION_ENUM[0],
                WP_CONDITION_ENUM[7]);
    }

    /**
     * Creates the fixed hour parameter.
     */
    private static ConfigurationParameter createFixedHourParameter(String parameterName, int list, int listIndex)
            throws NoSuchTypeConverterException {
        return new ConfigurationParameter(
                parameterName,
                LogicalType.INTEGER,
                PhysicalType.INTEGER,
                new IOOperations(RW),
                null,
                list,
                listIndex,
                0,
                0,
                5,
                0,
                0,
                23);
    }

    /**
     * Creates the astro type parameter.
     */
    private static ConfigurationParameter createAstroTypeParameter(String parameterName, int list, int listIndex)
            throws NoSuchTypeConverterException {
        // A single bit allows only the first two names; index 1 is the maximum.
        return new ConfigurationParameter(
                parameterName,
                LogicalType.ENUM,
                PhysicalType.INTEGER,
                new IOOperations(RW),
                new StringEnumToInteger(WP_ASTRO_TYPE_ENUM),
                list,
                listIndex,
                6,
                0,
                1,
                WP_ASTRO_TYPE_ENUM[0],
                WP_ASTRO_TYPE_ENUM[0],
                WP_ASTRO_TYPE_ENUM[1]);
    }

    /**
     * Creates the fixed minute parameter.
     */
    private static ConfigurationParameter createFixedMinuteParameter(String parameterName, int list, int listIndex)
            throws NoSuchTypeConverterException {
        return new ConfigurationParameter(
                parameterName,
                LogicalType.INTEGER,
                PhysicalType.INTEGER,
                new IOOperations(RW),
                null,
                list,
                listIndex,
                0,
                0,
                6,
                0,
                0,
                59);
    }

    /**
     * Creates the astro offset parameter.
     */
    private static ConfigurationParameter createAstroOffsetParameter(String parameterName, int list, int listIndex)
            throws NoSuchTypeConverterException {
        // The 8 passed to IntegerToSignedInteger matches the one-byte field and its -128 to 127
        // bounds.
        return new ConfigurationParameter(
                parameterName,
                LogicalType.INTEGER,
                PhysicalType.INTEGER,
                new IOOperations(RW),
                new IntegerToSignedInteger(1.0, 0.0, 8),
                list,
                listIndex,
                0,
                1,
                0,
                0,
                -128,
                127);
    }

    /**
     * Creates the target channels parameter.
     */
    private static ConfigurationParameter createTargetChannelsParameter(String parameterName, int list, int listIndex)
            throws NoSuchTypeConverterException {
        // 16777215 is 2^24 - 1, which sets every bit of the three bytes.
        return new ConfigurationParameter(
                parameterName,
                LogicalType.INTEGER,
                PhysicalType.INTEGER,
                new IOOperations(RW),
                null,
                list,
                listIndex,
                0,
                3,
                0,
                0,
                0,
                16777215);
    }

    /**
     * Creates the extended target channels parameter.
     */
    private static ConfigurationParameter createExtendedTargetChannelsParameter(String parameterName, int list, int listIndex)
            throws NoSuchTypeConverterException {
        // A LONG logical type with long literals is needed because the 6-byte maximum,
        // 281474976710655 = 2^48 - 1, exceeds the int range.
        return new ConfigurationParameter(
                parameterName,
                LogicalType.LONG,
                PhysicalType.INTEGER,
                new IOOperations(RW),
                null,
                list,
                listIndex,
                0,
                6,
                0,
                0L,
                0L,
                281474976710655L);
    }

    /**
     * A one-byte field shown as a float between 0.0 and 1.01, converted by DoubleToInteger built
     * with 200.0 and 0.0.
     */
    protected static ConfigurationParameter createLevelParameter(String parameterName, int list, int listIndex)
            throws NoSuchTypeConverterException {
        return new ConfigurationParameter(
                parameterName,
                LogicalType.FLOAT,
                PhysicalType.INTEGER,
                new IOOperations(RW),
                new DoubleToInteger(200.0, 0.0),
                list,
                listIndex,
                0,
                1,
                0,
                0.0,
                0.0,
                1.01);
    }

    /**
     * Same one-byte field and converter values as createLevelParameter, but exposed as the integer
     * 0 or 1.
     */
    protected static ConfigurationParameter createLevelOnOffParameter(String parameterName, int list, int listIndex)
            throws NoSuchTypeConverterException {
        return new ConfigurationParameter(
                parameterName,
                LogicalType.INTEGER,
                PhysicalType.INTEGER,
                new IOOperations(RW),
                new IntegerToInteger(200.0, 0.0),
                list,
                listIndex,
                0,
                1,
                0,
                0,
                0,
                1);
    }

    /**
     * The two-byte form of createLevelParameter: it has the same float bounds, but the converter
     * is built with 50000.0.
     */
    protected static ConfigurationParameter create16BitLevelParameter(String parameterName, int list, int listIndex)
            throws NoSuchTypeConverterException {
        return new ConfigurationParameter(
                parameterName,
                LogicalType.FLOAT,
                PhysicalType.INTEGER,
                new IOOperations(RW),
                new DoubleToInteger(50000.0, 0.0),
                list,
                listIndex,
                0,
                2,
                0,
                0.0,
                0.0,
                1.01);
    }

    /**
     * defaultIndex must be a valid index into TIME_BASE, or the call throws
     * ArrayIndexOutOfBoundsException. The bounds are the first and last time-base names, stored in
     * 3 bits from bit 5.
     */
    protected static ConfigurationParameter createTimeBase(String parameterName, int list, int listIndex, int defaultIndex)
            throws NoSuchTypeConverterException {
        return new ConfigurationParameter(
                parameterName,
                LogicalType.ENUM,
                PhysicalType.INTEGER,
                new IOOperations(RW),
                new StringEnumToInteger(TIME_BASE),
                list,
                listIndex,
                5,
                0,
                3,
                TIME_BASE[defaultIndex],
                TIME_BASE[0],
                TIME_BASE[TIME_BASE.length - 1]);
    }

    /**
     * 5 bits at offset 0 cover 0 to 31, which is complementary to the time base's bits 5 to 7, so
     * the two fit together in one byte. The default is passed through without a range check.
     */
    protected static ConfigurationParameter createTimeFactor(String parameterName, int list, int listIndex, int defaultValue)
            throws NoSuchTypeConverterException {
        return new ConfigurationParameter(
                parameterName,
                LogicalType.INTEGER,
                PhysicalType.INTEGER,
                new IOOperations(RW),
                new IntegerToInteger(),
                list,
                listIndex,
                0,
                0,
                5,
                defaultValue,
                0,
                31);
    }

    /**
     * A raw whole byte from 0 to 255 with no converter.
     */
    protected static ConfigurationParameter createOutputBehaviourParameter(String parameterName, int list, int listIndex)
            throws NoSuchTypeConverterException {
        return new ConfigurationParameter(
                parameterName,
                LogicalType.INTEGER,
                PhysicalType.INTEGER,
                new IOOperations(RW),
                null,
                list,
                listIndex,
                0,
                1,
                0,
                0,
                0,
                255);
    }

    /**
     * 2 bits starting at bit 6 (bits 6 and 7), limited to the values 0 to 2.
     */
    protected static ConfigurationParameter createHueSaturationColorTemperatureEffectTypeParameter(String parameterName,
                                                                                                   int list, int listIndex
    )
            throws NoSuchTypeConverterException {
        return new ConfigurationParameter(
                parameterName,
                LogicalType.INTEGER,
                PhysicalType.INTEGER,
                new IOOperations(RW),
                null,
                list,
                listIndex,
                6,
                0,
                2,
                0,
                0,
                2
        );
    }

    protected static ConfigurationParameter createHueSaturationColorTemperatureEffectValueParameter(String parameterName,
                                                                                                    int list, int listIndex
    )
            throws NoSuchTypeConverterException {
        // The width is 2 bytes plus 4 bits, which is 20 bits, and the maximum 1048575 = 2^20 - 1
        // is exactly that many bits set.
        return new ConfigurationParameter(
                parameterName,
                LogicalType.INTEGER,
                PhysicalType.INTEGER,
                new IOOperations(RW),
                null,
                list,
                listIndex,
                0,
                2,
                4,
                0,
                0,
                1048575
        );
    }
}
