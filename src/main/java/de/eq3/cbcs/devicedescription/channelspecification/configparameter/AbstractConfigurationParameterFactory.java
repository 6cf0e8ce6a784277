/*
 * Holds the shared vocabulary that configuration-parameter factories build on: subtype keys,
 * string and numeric parameter values, week-program base names and weekday bit flags. Subclasses
 * combine these with getParameterName to make numbered names, and with the IOOperations helpers to
 * set read-write or read-only access. The enum name arrays are taken once, at class
 * initialization, from WeekProgramCondition, WeekProgramAstroType and LinkTimeBase, so that
 * subclasses can index into them for converters, defaults and limits. Every field is static final,
 * and no instance state exists.
 */
package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import de.eq3.cbcs.devicedescription.IOOperations;

/**
 * Factory for the creation of the configuration parameters.
 */

public abstract class AbstractConfigurationParameterFactory {

    /**
     * Subtype strings like these are what fillBasicAstroParameter takes as its subtype argument
     * and pairs with a parameter name in a ParameterMapKey, so entries with the same name but
     * different subtypes stay separate in one map.
     */
    protected static final String PARAMETER_SUBTYPE_0K1 = "0k1";
    protected static final String PARAMETER_SUBTYPE_ASIR = "asir";
    protected static final String PARAMETER_SUBTYPE_BLIND = "blind";
    protected static final String PARAMETER_SUBTYPE_BLIND_OFF_DELAY = "blind_offDelay";
    protected static final String PARAMETER_SUBTYPE_BLIND_ON_DELAY = "blind_onDelay";
    protected static final String PARAMETER_SUBTYPE_BLIND_RAMPOFF = "blind_rampoff";
    protected static final String PARAMETER_SUBTYPE_BLIND_RAMPON = "blind_rampon";
    protected static final String PARAMETER_SUBTYPE_BLIND_1_10 = "blind_1_10";
    protected static final String PARAMETER_SUBTYPE_BWTH = "bwth";
    protected static final String PARAMETER_SUBTYPE_CLIMATE = "climate";
    protected static final String PARAMETER_SUBTYPE_DEFAULT_8 = "default-8";
    protected static final String PARAMETER_SUBTYPE_DIMMER = "dimmer";
    protected static final String PARAMETER_SUBTYPE_DIMMER_DOWN = "dimmerDown";
    protected static final String PARAMETER_SUBTYPE_DIMMER_UP = "dimmerUp";
    protected static final String PARAMETER_SUBTYPE_DISABLED = "disabled";
    protected static final String PARAMETER_SUBTYPE_DLS = "dls";
    protected static final String PARAMETER_SUBTYPE_DOOR = "door";
    protected static final String PARAMETER_SUBTYPE_DOOR_LIGHT_OFF = "door_light_off";
    protected static final String PARAMETER_SUBTYPE_DOOR_LIGHT_ON = "door_light_on";
    protected static final String PARAMETER_SUBTYPE_DOOR_LOCK = "door_lock";
    protected static final String PARAMETER_SUBTYPE_DOOR_ON = "door_on";
    protected static final String PARAMETER_SUBTYPE_DOOR_RAMP_OFF = "door_rampOff";
    protected static final String PARAMETER_SUBTYPE_DOOR_RAMP_ON = "door_rampOn";
    protected static final String PARAMETER_SUBTYPE_DRD = "drd";
    protected static final String PARAMETER_SUBTYPE_ENUM_LOGIC_OR = "enum_logic_or";
    protected static final String PARAMETER_SUBTYPE_ENUM_LOGIC_OR_BSL = "enum_logic_or_bsl";
    protected static final String PARAMETER_SUBTYPE_EPAPER = "epaper";
    protected static final String PARAMETER_SUBTYPE_EPAPER_DUOCOLOR = "epaper_duocolor";
    protected static final String PARAMETER_SUBTYPE_EXTENDED = "extended";
    protected static final String PARAMETER_SUBTYPE_FAL = "fal";
    protected static final String PARAMETER_SUBTYPE_FALMOT = "falmot";
    protected static final String PARAMETER_SUBTYPE_FAL_BOILER = "fal_boiler";
    protected static final String PARAMETER_SUBTYPE_FAL_PUMP = "fal_pump";
    protected static final String PARAMETER_SUBTYPE_HEATING = "heating";
    protected static final String PARAMETER_SUBTYPE_INFINITY = "infinity";
    protected static final String PARAMETER_SUBTYPE_MAINTENANCE = "maintenance";
    protected static final String PARAMETER_SUBTYPE_MAX6S = "max6s";
    protected static final String PARAMETER_SUBTYPE_MIO16 = "mio16";
    protected static final String PARAMETER_SUBTYPE_MIOB = "miob";
    protected static final String PARAMETER_SUBTYPE_MP3P = "mp3p";
    protected static final String PARAMETER_SUBTYPE_OFF = "off";
    protected static final String PARAMETER_SUBTYPE_OFF_DELAY = "offDelay";
    protected static final String PARAMETER_SUBTYPE_ON = "on";
    protected static final String PARAMETER_SUBTYPE_ON_DELAY = "onDelay";
    protected static final String PARAMETER_SUBTYPE_RAMP_OFF = "rampOff";
    protected static final String PARAMETER_SUBTYPE_RAMP_ON = "rampOn";
    protected static final String PARAMETER_SUBTYPE_RBGA = "rbga";
    protected static final String PARAMETER_SUBTYPE_RC = "rc";
    protected static final String PARAMETER_SUBTYPE_RGBW = "rgbw";
    protected static final String PARAMETER_SUBTYPE_RHS = "rhs";
    protected static final String PARAMETER_SUBTYPE_SCI = "sci";
    protected static final String PARAMETER_SUBTYPE_SCTH230 = "scth230";
    protected static final String PARAMETER_SUBTYPE_SD = "sd";
    protected static final String PARAMETER_SUBTYPE_SFD_1 = "sfd_1";
    protected static final String PARAMETER_SUBTYPE_SFD_2 = "sfd_2";
    protected static final String PARAMETER_SUBTYPE_SHADE = "shade";
    protected static final String PARAMETER_SUBTYPE_SHUTTER = "shutter";
    protected static final String PARAMETER_SUBTYPE_SLO = "slo";
    protected static final String PARAMETER_SUBTYPE_SLO2 = "slo2";
    protected static final String PARAMETER_SUBTYPE_SLO3 = "slo3";
    protected static final String PARAMETER_SUBTYPE_SM = "sm";
    protected static final String PARAMETER_SUBTYPE_SMI55_2 = "smi55-2";
    protected static final String PARAMETER_SUBTYPE_SPDR = "spdr";
    protected static final String PARAMETER_SUBTYPE_SPI = "spi";
    protected static final String PARAMETER_SUBTYPE_STE = "ste";
    protected static final String PARAMETER_SUBTYPE_STE_CHANNEL_1 = "ste_channel_1";
    protected static final String PARAMETER_SUBTYPE_STE_CHANNEL_2 = "ste_channel_2";
    protected static final String PARAMETER_SUBTYPE_STE_CHANNEL_3 = "ste_channel_3";
    protected static final String PARAMETER_SUBTYPE_STHO_H = "stho-h";
    protected static final String PARAMETER_SUBTYPE_STHO_T = "stho-t";
    protected static final String PARAMETER_SUBTYPE_STV = "stv";
    protected static final String PARAMETER_SUBTYPE_SWD = "swd";
    protected static final String PARAMETER_SUBTYPE_SWITCH = "switch";
    protected static final String PARAMETER_SUBTYPE_SWO_BRIGHTNESS = "swo_brightness";
    protected static final String PARAMETER_SUBTYPE_SWO_BRIGHTNESS_HUNDREDTHS = "swo_brightness_hundredths";
    protected static final String PARAMETER_SUBTYPE_SWO_HUM = "swo_hum";
    protected static final String PARAMETER_SUBTYPE_SWO_TEMP = "swo_temp";
    protected static final String PARAMETER_SUBTYPE_SWO_WIND_DIR = "swo_wind_dir";
    protected static final String PARAMETER_SUBTYPE_SWO_WIND_SPEED = "swo_wind_speed";
    protected static final String PARAMETER_SUBTYPE_TRV = "trv";
    protected static final String PARAMETER_SUBTYPE_USBSM = "usbsm";
    protected static final String PARAMETER_SUBTYPE_VIRTUAL = "virtual";
    protected static final String PARAMETER_SUBTYPE_WGC = "wgc";
    protected static final String PARAMETER_SUBTYPE_WITH_COLOR = "withColor";
    protected static final String PARAMETER_SUBTYPE_WITH_COLOR_EXTENDED = "withColorExtended";
    protected static final String PARAMETER_SUBTYPE_WITH_SOUND = "withSound";
    protected static final String PARAMETER_SUBTYPE_WITH_SPEED = "withSpeed";
    protected static final String PARAMETER_SUBTYPE_WTH2 = "wth2";

    /**
     * Time unit strings: a bare unit letter such as "S" or "M" and multiples such as "5S" or "10M"
     * are distinct constants and distinct strings.
     */
    protected static final String PARAMETER_VALUE_100MS = "100MS";
    protected static final String PARAMETER_VALUE_S = "S";
    protected static final String PARAMETER_VALUE_1S = "1S";
    protected static final String PARAMETER_VALUE_5S = "5S";
    protected static final String PARAMETER_VALUE_10S = "10S";
    protected static final String PARAMETER_VALUE_M = "M";
    protected static final String PARAMETER_VALUE_1M = "1M";
    protected static final String PARAMETER_VALUE_5M = "5M";
    protected static final String PARAMETER_VALUE_10M = "10M";
    protected static final String PARAMETER_VALUE_H = "H";
    protected static final String PARAMETER_VALUE_D = "D";
    protected static final String PARAMETER_VALUE_7D = "7D";
    protected static final String PARAMETER_VALUE_28D = "28D";

    /**
     * PARTIAL_OPEN is public while its neighbours are protected, so code outside the subclass
     * hierarchy can refer only to this one.
     */
    protected static final String PARAMETER_VALUE_LOCK = "LOCK";
    protected static final String PARAMETER_VALUE_OPEN = "OPEN";
    protected static final String PARAMETER_VALUE_UNLOCK = "UNLOCK";
    public static final String PARAMETER_VALUE_PARTIAL_OPEN = "PARTIAL_OPEN";

    protected static final String PARAMETER_VALUE_COOLING = "COOLING";
    protected static final String PARAMETER_VALUE_HEATING = "HEATING";
    protected static final String PARAMETER_VALUE_HEATING_COOLING = "HEATING_COOLING";

    /**
     * Real hues run from 0 to 359; the marker values sit just above that range, with NO_MIN_MAX
     * and OLD_VALUE sharing 360 and DON_T_CARE at 361.
     */
    protected static final int PARAMETER_VALUE_HUE_MIN = 0;
    protected static final int PARAMETER_VALUE_HUE_MAX = 359;
    protected static final int PARAMETER_VALUE_HUE_NO_MIN_MAX = 360;
    protected static final int PARAMETER_VALUE_HUE_OLD_VALUE = 360;
    protected static final int PARAMETER_VALUE_HUE_DON_T_CARE = 361;

    /**
     * Real colour temperatures run from 1000 to 20000, and the marker values continue directly
     * after the maximum (20001 to 20004), so a value above MAX is one of the markers.
     */
    protected static final int PARAMETER_VALUE_COLOR_TEMPERATURE_MIN = 1000;
    protected static final int PARAMETER_VALUE_COLOR_TEMPERATURE_MAX = 20000;
    protected static final int PARAMETER_VALUE_COLOR_TEMPERATURE_OLD_VALUE = 20001;
    protected static final int PARAMETER_VALUE_COLOR_TEMPERATURE_DON_T_CARE = 20002;
    protected static final int PARAMETER_VALUE_COLOR_TEMPERATURE_DYNAMIC_DAYLIGHT = 20003;
    protected static final int PARAMETER_VALUE_COLOR_TEMPERATURE_DIM_2_WARM = 20004;

    /**
     * Public output-mode strings, visible outside the factory hierarchy.
     */
    public static final String PARAMETER_VALUE_4_PWM = "4_PWM";
    public static final String PARAMETER_VALUE_2_TUNABLE_WHITE = "2_TUNABLE_WHITE";
    public static final String PARAMETER_VALUE_RGB = "RGB";
    public static final String PARAMETER_VALUE_RGBW = "RGBW";

    /**
     * OR-ing the two flags gives the combined read-write mask, and the cast is needed because the
     * result of the OR is an int.
     */
    protected static final byte RW = (byte) (IOOperations.READ | IOOperations.WRITE);

    /**
     * Base names only: getParameterName prefixes each with an entry number, so entry 1 yields
     * names such as "01_WP_WEEKDAY" and "01_WP_LEVEL".
     */
    public static final String WP_WEEKDAY = "WP_WEEKDAY";
    public static final String WP_CONDITION = "WP_CONDITION";
    public static final String WP_FIXED_HOUR = "WP_FIXED_HOUR";
    public static final String WP_ASTRO_TYPE = "WP_ASTRO_TYPE";
    public static final String WP_FIXED_MINUTE = "WP_FIXED_MINUTE";
    public static final String WP_ASTRO_OFFSET = "WP_ASTRO_OFFSET";
    public static final String WP_TARGET_CHANNELS = "WP_TARGET_CHANNELS";
    public static final String WP_LEVEL = "WP_LEVEL";
    public static final String WP_DURATION_BASE = "WP_DURATION_BASE";
    public static final String WP_DURATION_FACTOR = "WP_DURATION_FACTOR";
    public static final String WP_RAMP_TIME_BASE = "WP_RAMP_TIME_BASE";
    public static final String WP_RAMP_TIME_FACTOR = "WP_RAMP_TIME_FACTOR";
    public static final String WP_LEVEL_2 = "WP_LEVEL_2";
    public static final String WP_OUTPUT_BEHAVIOUR = "WP_OUTPUT_BEHAVIOUR";
    public static final String WP_HUE_SATURATION_COLOR_TEMPERATURE_EFFECT_TYPE
            = "WP_HUE_SATURATION_COLOR_TEMPERATURE_EFFECT_TYPE";
    public static final String WP_HUE_SATURATION_COLOR_TEMPERATURE_EFFECT_VALUE
            = "WP_HUE_SATURATION_COLOR_TEMPERATURE_EFFECT_VALUE";

    /**
     * One bit per day, with Sunday in bit 0 through Saturday in bit 6, so days combine by OR:
     * MONDAY | FRIDAY = 0b0100010 = 34, and all seven days give 0b1111111 = 127.
     */
    public static final int WP_WEEKDAY_SATURDAY = 0b1000000;
    public static final int WP_WEEKDAY_FRIDAY = 0b0100000;
    public static final int WP_WEEKDAY_THURSDAY = 0b0010000;
    public static final int WP_WEEKDAY_WEDNESDAY = 0b0001000;
    public static final int WP_WEEKDAY_TUESDAY = 0b0000100;
    public static final int WP_WEEKDAY_MONDAY = 0b0000010;
    public static final int WP_WEEKDAY_SUNDAY = 0b0000001;

    /**
     * These arrays are filled once when the class is initialized, and their order is what
     * index-based uses rely on, such as [0] as a default or the last element as a maximum. Only
     * the references are final, so a write into an array would affect every parameter built after
     * it.
     */
    protected static final String[] WP_CONDITION_ENUM = WeekProgramCondition.getNames();
    protected static final String[] WP_ASTRO_TYPE_ENUM = WeekProgramAstroType.getNames();
    protected static final String[] TIME_BASE = LinkTimeBase.getNames();

    /**
     * Result is always READ | WRITE.
     */
    protected static IOOperations getRWIOOperations() {
        // Each call returns a new instance, so callers never share one IOOperations object.
        return new IOOperations(RW);
    }

    /**
     * Read-only counterpart of getRWIOOperations.
     */
    protected static IOOperations getReadIOOperations() {
        return new IOOperations(IOOperations.READ);
    }

    public static String getParameterName(int number, String baseName) {
        // %02d pads to at least two digits but never truncates: (3, "WP_LEVEL") gives
        // "03_WP_LEVEL", 12 gives "12_WP_LEVEL" and 100 gives "100_WP_LEVEL".
        return String.format("%02d_%s", number, baseName);
    }
}
