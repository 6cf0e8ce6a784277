package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import java.util.Arrays;

/**
 * When a week program entry switches: at the fixed time, at the astro event, or the one of both the condition names.
 */
public enum WeekProgramCondition {
    FIXED_TIME, ASTRO, FIXED_IF_BEFORE_ASTRO, ASTRO_IF_BEFORE_FIXED, FIXED_IF_AFTER_ASTRO, ASTRO_IF_AFTER_FIXED, EARLIEST_OF_FIXED_AND_ASTRO, LATEST_OF_FIXED_AND_ASTRO;

    /**
     * @return the names of the values, in the order of their numbers
     */
    public static String[] getNames() {
        return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
    }
}
