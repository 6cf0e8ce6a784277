package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import java.util.Arrays;

/**
 * The astro event of a week program entry.
 */
public enum WeekProgramAstroType {
    SUNRISE, SUNSET;

    /**
     * @return the names of the values, in the order of their numbers
     */
    public static String[] getNames() {
        return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
    }
}
