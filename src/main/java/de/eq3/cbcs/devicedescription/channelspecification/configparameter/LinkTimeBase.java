package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import java.util.Arrays;

/**
 * Time base of a duration or ramp time: the time is base times factor.
 */
public enum LinkTimeBase {
    MS_100, SEC_1, SEC_5, SEC_10, MIN_1, MIN_5, MIN_10, HOUR_1;

    /**
     * @return the names of the values, in the order of their numbers
     */
    public static String[] getNames() {
        return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
    }
}
