/*
 * Checks the generated configuration parameter factories in two ways: the layout, default and
 * limits of sample parameters in the maps they build for a "count" attribute, and the logical
 * values those parameters yield when a list's bytes are decoded. listData builds a list's bytes
 * from index/value pairs, decode wraps them in one configuration response frame and runs the
 * server's DynamicConfigurationSucker, and assertParameter compares the layout fields. Separate
 * tests cover a "count" that is not an Integer and a parameter that has no type converter.
 */
package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.IOOperations;
import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicedescription.PhysicalType;
import de.eq3.cbcs.devicedescription.channelspecification.IGeneratedParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.application.configuration.ResponseConfigurationDataFrame;
import de.eq3.cbcs.server.core.framehandling.DynamicConfigurationSucker;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class ConfigurationParameterFactoriesTest {

    /**
     * Attributes without "count". The calendar, static route and other counted factories return
     * empty results for these, while the universal light factory ignores the attribute.
     */
    private static final Map<String, Object> NO_COUNT = Map.of();

    private static Map<String, Object> count(int count) {
        return Map.of("count", count);
    }

    /** Checks list, byte and bit index, byte and bit length, default, min and max of a parameter. */
    private static void assertParameter(ConfigurationParameter parameter, int list, int indexByte, int indexBit, int lengthByte,
            int lengthBit, Object defaultValue, Object min, Object max) {
        String id = parameter.getId();
        // Comparing lists shows all five layout fields at once on failure, with the parameter id
        // as the message.
        assertEquals(List.of(list, indexByte, indexBit, lengthByte, lengthBit),
                List.of(parameter.getList(), parameter.getIndexByte(), parameter.getIndexBit(), parameter.getLengthByte(), parameter.getLengthBit()), id);
        assertEquals(List.of(defaultValue, min, max), List.of(parameter.getDefaultValue(), parameter.getMinValue(), parameter.getMaxValue()), id);
    }

    /**
     * Decodes the given parameters from the bytes of their list (index = position) as the server does: one configuration
     * response frame through the {@link DynamicConfigurationSucker}.
     */
    private static Map<String, Object> decode(Map<ParameterMapKey, ConfigurationParameter> parameters, byte[] listData, String... ids)
            throws Exception {
        HashMap<String, ConfigurationParameter> selected = new HashMap<>();
        for (String id : ids) {
            // Looks up each id by parameter id alone, ignoring the subtype of the key. An unknown
            // id makes findFirst().get() throw NoSuchElementException.
            selected.put(id, parameters.keySet().stream().filter(k -> k.getParameterID().equals(id)).map(parameters::get).findFirst().get());
        }
        // The list number comes from the first id. The sucker receives every selected parameter
        // under this one list, so all ids must belong to it.
        int list = selected.get(ids[0]).getList();
        DynamicConfigurationSucker sucker = new DynamicConfigurationSucker(null, new TreeMap<>(Map.of(list, selected)));

        // Payload layout is list number, end flag, then one (index, value) byte pair per list
        // byte. For example, listData of {0, 0x28} gives [list, 1, 0, 0, 1, 0x28]. Indices are
        // cast to byte, and the longest list here is 183 bytes.
        byte[] payload = new byte[2 + 2 * listData.length];
        payload[0] = (byte) list;
        payload[1] = 1; // end of the list reached
        for (int i = 0; i < listData.length; i++) {
            payload[2 + 2 * i] = (byte) i;
            payload[3 + 2 * i] = listData[i];
        }
        ResponseConfigurationDataFrame frame = new ResponseConfigurationDataFrame(new ApplicationHeader());
        frame.setPayload(payload);
        // The single frame must complete the last list. Otherwise getLogicalValuesFromData would
        // be called before all bytes were in.
        assertEquals(DynamicConfigurationSucker.FINISHED_LAST_PARAMETERLIST_NUMBER, sucker.addResponseData(frame));
        return sucker.getLogicalValuesFromData();
    }

    /**
     * Positions not named stay 0, and each value keeps only its low 8 bits (200 becomes 0xC8).
     */
    private static byte[] listData(int length, int... indexValuePairs) {
        byte[] data = new byte[length];
        for (int i = 0; i < indexValuePairs.length; i += 2) {
            data[indexValuePairs[i]] = (byte) indexValuePairs[i + 1];
        }
        return data;
    }

    @Test
    void climateCalendar() throws Exception {
        ClimateCalendarConfigurationParameterFactory factory = new ClimateCalendarConfigurationParameterFactory();
        assertTrue(factory.getParameterMap(NO_COUNT).isEmpty());
        HashMap<ParameterMapKey, ConfigurationParameter> map = factory.getParameterMap(count(2));
        // 2 profiles × 7 days × 13 slots × (temperature and end time) = 364.
        assertEquals(2 * 7 * 13 * 2, map.size());
        assertEquals(map.keySet(), Set.copyOf(factory.getParameterMapKeys(count(2))));

        // Saturday slot 1 starts at byte 1, each slot takes 2 bytes and each day 26, so Monday
        // (third day) slot 2 starts at 1 + 2*26 + 2 = 55. Profile P2 moves to list 5.
        assertParameter(map.get(new ParameterMapKey("P1_TEMPERATURE_MONDAY_2", "heating")), 4, 55, 1, 0, 6, 21.0, 5.0, 30.0);
        assertParameter(map.get(new ParameterMapKey("P1_ENDTIME_MONDAY_2", "heating")), 4, 55, 0, 1, 1, 540, 5, 1440);
        assertParameter(map.get(new ParameterMapKey("P2_ENDTIME_MONDAY_2", "heating")), 5, 55, 0, 1, 1, 1320, 5, 1440);

        // temperature (2 * °C) in bits 1..6, end time (minutes / 5) in bit 0 and the next byte
        Map<String, Object> values = decode(map, listData(183, 1, 0x28, 2, 0x48, 55, 0x55, 56, 0x08),
                "P1_TEMPERATURE_SATURDAY_1", "P1_ENDTIME_SATURDAY_1", "P1_TEMPERATURE_MONDAY_2", "P1_ENDTIME_MONDAY_2");
        // Byte 55 is 0x55: bits 1..6 give 0x2A = 42, which is 21.0, and bit 0 = 1 with byte 56 =
        // 0x08 gives 0x108 = 264, ×5 = 1320. Saturday 1 works the same way: 0x28 gives 20, which
        // is 10.0, and 0x48 = 72, ×5 = 360.
        assertEquals(Map.of("P1_TEMPERATURE_SATURDAY_1", 10.0, "P1_ENDTIME_SATURDAY_1", 360, "P1_TEMPERATURE_MONDAY_2", 21.0,
                "P1_ENDTIME_MONDAY_2", 1320), values);
    }

    @Test
    void climateCalendarWithEndOfDayTime() throws Exception {
        HashMap<ParameterMapKey, ConfigurationParameter> map = new ClimateCalendarWithEndofDayTimeConfigurationParameterFactory().getParameterMap(count(1));
        // One profile: 7 × 13 × 2 = 182.
        assertEquals(182, map.size());
        String subtype = "heating_endtime_with_end_of_day";
        assertParameter(map.get(new ParameterMapKey("P1_ENDTIME_SATURDAY_1", subtype)), 4, 1, 0, 1, 1, 360, 5, 1445);
        assertParameter(map.get(new ParameterMapKey("P1_ENDTIME_SATURDAY_2", subtype)), 4, 3, 0, 1, 1, 1320, 5, 1440);
        // Bit 0 of byte 1 = 1 and byte 2 = 0x21 = 33 give 256 + 33 = 289, ×5 = 1445, exactly this
        // parameter's max.
        assertEquals(Map.of("P1_ENDTIME_SATURDAY_1", 1445), decode(map, listData(3, 1, 0x01, 2, 0x21), "P1_ENDTIME_SATURDAY_1"));
    }

    @Test
    void heatingCoolingCalendar() {
        HashMap<ParameterMapKey, ConfigurationParameter> map = new HeatingCoolingCalendarConfigurationParameterFactory().getParameterMap(count(6));
        // Six profiles occupy lists 4 to 9, one per profile.
        assertEquals(6 * 182, map.size());
        assertParameter(map.get(new ParameterMapKey("P5_TEMPERATURE_MONDAY_1", "heating_cooling")), 8, 53, 1, 0, 6, 23.0, 5.0, 30.0);
        assertParameter(map.get(new ParameterMapKey("P5_ENDTIME_MONDAY_1", "heating_cooling")), 8, 53, 0, 1, 1, 300, 5, 1440);
        assertParameter(map.get(new ParameterMapKey("P2_TEMPERATURE_SUNDAY_3", "heating_cooling")), 5, 31, 1, 0, 6, 19.0, 5.0, 30.0);
        // Friday is the seventh day, so its slot 13 starts at 1 + 6*26 + 12*2 = 181.
        assertParameter(map.get(new ParameterMapKey("P6_ENDTIME_FRIDAY_13", "heating_cooling")), 9, 181, 0, 1, 1, 1440, 5, 1440);
    }

    @Test
    void routerFilter() throws Exception {
        RouterFilterConfigurationParameterFactory factory = new RouterFilterConfigurationParameterFactory();
        HashMap<ParameterMapKey, ConfigurationParameter> map = factory.getParameterMap(count(2));
        // Two filters of five parameters each.
        assertEquals(10, map.size());
        // Filters lie 11 bytes apart: DST_1 starts at 0x0A and DST_2 at 0x15, and the app frame
        // type moves from 0x14 to 0x1F.
        assertParameter(map.get(new ParameterMapKey("ROUTER_FILTER_DST_2")), 0x0a, 0x15, 0, 3, 0, 0, 0, 0xFFFFFF);
        assertParameter(map.get(new ParameterMapKey("ROUTER_FILTER_MHC_FRAME_CONTENT_TYPE_1")), 0x0a, 0x13, 0, 0, 4, "ANY", "HM_IP_APPLICATION", "ANY");
        assertParameter(map.get(new ParameterMapKey("ROUTER_FILTER_APP_FRAME_TYPE_2")), 0x0a, 0x1F, 0, 1, 0, "ANY", "CONFIGURATION", "ANY");

        String[] ids = { "ROUTER_FILTER_DST_1", "ROUTER_FILTER_SRC_1", "ROUTER_FILTER_MHC_FRAME_CONTENT_TYPE_1", "ROUTER_FILTER_APP_FRAME_TYPE_1" };
        // Bytes 0x0A..0x0C give DST_1 = 0x123456 and 0x0D..0x0F give SRC_1 = 0xABCDEF. The 4-bit
        // content type reads 0x02 at 0x13, and the app frame type reads 0xFF at 0x14.
        assertEquals(Map.of(ids[0], 0x123456, ids[1], 0xABCDEF, ids[2], "COMPRESSED_ICMP", ids[3], "ANY"),
                decode(map, listData(0x15, 0x0A, 0x12, 0x0B, 0x34, 0x0C, 0x56, 0x0D, 0xAB, 0x0E, 0xCD, 0x0F, 0xEF, 0x13, 0x02, 0x14, 0xFF), ids));
        assertEquals("OTAU_COMMAND", decode(map, listData(0x15, 0x14, 0x3F), ids[3]).get(ids[3]));
        // a number the enumeration does not know
        assertThrows(ConversionException.class, () -> decode(map, listData(0x15, 0x13, 0x0C), ids[2]));
    }

    @Test
    void routerStaticRouteByCount() throws Exception {
        RouterStaticRouteConfigurationParameterFactory factory = new RouterStaticRouteConfigurationParameterFactory();
        // Without "count" no keys are produced, just as no parameters are.
        assertTrue(factory.getParameterMapKeys(NO_COUNT).isEmpty());
        HashMap<ParameterMapKey, ConfigurationParameter> map = factory.getParameterMap(count(3));
        // Seven parameters per route × 3 routes. The key list must have the same size as the map.
        assertEquals(21, map.size());
        assertEquals(21, factory.getParameterMapKeys(count(3)).size());
        // Routes lie 8 bytes apart from byte 1: host 2 at 9, listener mode 3 at 23, distance 3 at
        // 24.
        assertParameter(map.get(new ParameterMapKey("STATIC_ROUTE_HOST_2")), 11, 9, 0, 3, 0, 0, 0, 16777215);
        assertParameter(map.get(new ParameterMapKey("ROUTER_STATIC_ROUTE_OM_LISTENER_MODE_3")), 11, 23, 0, 0, 4,
                "PERMANENT_LISTENER", "PERMANENT_LISTENER", "PERMANENT_LISTENER_WIRED");
        assertParameter(map.get(new ParameterMapKey("ROUTER_STATIC_ROUTE_DISTANCE_3")), 11, 24, 0, 0, 3, 7, 0, 7);

        String[] ids = { "STATIC_ROUTE_HOST_1", "ROUTER_STATIC_ROUTE_NEXT_HOP_1", "ROUTER_STATIC_ROUTE_OM_ACCESS_CONTROLLER_1",
                "ROUTER_STATIC_ROUTE_OM_ROUTER_1", "ROUTER_STATIC_ROUTE_OM_PORTABLE_DEVICE_1", "ROUTER_STATIC_ROUTE_OM_LISTENER_MODE_1",
                "ROUTER_STATIC_ROUTE_DISTANCE_1" };
        // Bytes 1..3 give host 0xABCDEF and bytes 5 and 6 give next hop 0x102. Byte 7 (0xAB)
        // carries the three flags and the listener mode in its low four bits, and byte 8 gives
        // distance 5 in three bits.
        Map<String, Object> values = decode(map, listData(9, 1, 0xAB, 2, 0xCD, 3, 0xEF, 5, 0x01, 6, 0x02, 7, 0xAB, 8, 0x05), ids);
        assertEquals(Map.of(ids[0], 0xABCDEF, ids[1], 0x102, ids[2], true, ids[3], false, ids[4], true,
                ids[5], "CYCLIC_AND_TRIPLE_BURST_LISTENER", ids[6], 5), values);
    }

    @Test
    void universalLightCalendar() throws Exception {
        UniversalLightCalendarConfigurationParameterFactory factory = new UniversalLightCalendarConfigurationParameterFactory();
        assertEquals(75, UniversalLightCalendarConfigurationParameterFactory.getMaxPeriods());
        // Built without "count", yet still yields all 75 periods.
        HashMap<ParameterMapKey, ConfigurationParameter> map = factory.getParameterMap(NO_COUNT);
        assertEquals(75 * 14, map.size());
        String subtype = "universal_light_wp";
        // Each period takes 16 bytes and a list holds 15 periods: period 16 starts list 29 at byte
        // 1, and period 75's duration base sits at 1 + 14*16 + 14 = 239 of list 32.
        assertParameter(map.get(new ParameterMapKey("16_WP_WEEKDAY", subtype)), 29, 1, 0, 0, 7, 0, 0, 127);
        assertParameter(map.get(new ParameterMapKey("15_WP_RAMP_TIME_FACTOR", subtype)), 28, 240, 0, 0, 5, 0, 0, 31);
        assertParameter(map.get(new ParameterMapKey("75_WP_DURATION_BASE", subtype)), 32, 239, 5, 0, 3, "HOUR_1", "MS_100", "HOUR_1");
        // Six unsigned bytes reach 2^48 − 1 = 281474976710655, which does not fit an int, so the
        // values are Long.
        assertParameter(map.get(new ParameterMapKey("01_WP_TARGET_CHANNELS", subtype)), 28, 5, 0, 6, 0, 0L, 0L, 281474976710655L);

        String[] ids = { "01_WP_WEEKDAY", "01_WP_CONDITION", "01_WP_FIXED_HOUR", "01_WP_ASTRO_TYPE", "01_WP_FIXED_MINUTE",
                "01_WP_ASTRO_OFFSET", "01_WP_TARGET_CHANNELS", "01_WP_HUE_SATURATION_COLOR_TEMPERATURE_EFFECT_TYPE",
                "01_WP_HUE_SATURATION_COLOR_TEMPERATURE_EFFECT_VALUE", "01_WP_LEVEL", "01_WP_DURATION_BASE", "01_WP_DURATION_FACTOR",
                "01_WP_RAMP_TIME_BASE", "01_WP_RAMP_TIME_FACTOR" };
        // Byte 1 = 0x7F gives weekday 127 and bytes 5..10 give target channels 0x102L. Level byte
        // 14 = 200 gives 1.0. In byte 15 = 0xFF the top three bits give duration base 7 and the
        // low five give factor 31. In byte 16 = 0x2A the top three bits give ramp base 1 and the
        // low five give factor 10.
        Map<String, Object> values = decode(map, listData(17, 1, 0x7F, 2, 0xF7, 3, 0x7B, 4, 0xF6, 9, 0x01, 10, 0x02,
                11, 0x81, 12, 0x23, 13, 0x45, 14, 200, 15, 0xFF, 16, 0x2A), ids);
        assertEquals(Map.ofEntries(Map.entry(ids[0], 127), Map.entry(ids[1], "LATEST_OF_FIXED_AND_ASTRO"), Map.entry(ids[2], 23),
                Map.entry(ids[3], "SUNSET"), Map.entry(ids[4], 59), Map.entry(ids[5], -10), Map.entry(ids[6], 0x102L),
                Map.entry(ids[7], 2), Map.entry(ids[8], 0x12345), Map.entry(ids[9], 1.0), Map.entry(ids[10], "HOUR_1"),
                Map.entry(ids[11], 31), Map.entry(ids[12], "SEC_1"), Map.entry(ids[13], 10)), values);
    }

    @Test
    void tile() throws Exception {
        HashMap<ParameterMapKey, ConfigurationParameter> map = new HashMap<>();
        TileConfigurationParameterFactory.fillParameterList(map);
        // Five tile parameters, all in list 36.
        assertEquals(5, map.size());
        assertParameter(map.get(new ParameterMapKey("CONTROL_INTERPRETATION")), 36, 3, 4, 0, 1, "CLOUD_LOGIC", "CLOUD_LOGIC", "CCU_LOGIC");
        assertParameter(map.get(new ParameterMapKey("SUB_TEXT")), 36, 20, 0, 16, 0, "", "", "[U+00-U+FF]{16}");

        // Bytes 1 and 2 give base image 0x0102 = 258. In byte 3 = 0x13, bit 4 = 1 selects
        // CCU_LOGIC, the interpretation's max, and the remaining bits give the representation.
        byte[] data = listData(36, 1, 0x01, 2, 0x02, 3, 0x13);
        // "Küche" takes 6 UTF-8 bytes from byte 4 on and the zeros after it end the text. Reading
        // it back unchanged shows the text is decoded as UTF-8.
        byte[] mainText = "Küche".getBytes(StandardCharsets.UTF_8);
        System.arraycopy(mainText, 0, data, 4, mainText.length);
        // The sub text fills all 16 bytes 20..35 with no zero after it; the 36-byte list ends
        // exactly there.
        System.arraycopy("Wohnzimmer Decke".getBytes(StandardCharsets.UTF_8), 0, data, 20, 16);
        assertEquals(Map.of("BASE_IMAGE", 258, "CONTROL_INTERPRETATION", "CCU_LOGIC", "CONTROL_REPRESENTATION", "SWITCH",
                "MAIN_TEXT", "Küche", "SUB_TEXT", "Wohnzimmer Decke"),
                decode(map, data, "BASE_IMAGE", "CONTROL_INTERPRETATION", "CONTROL_REPRESENTATION", "MAIN_TEXT", "SUB_TEXT"));
    }

    @Test
    void countThatIsNoNumberIsLoggedUnderTheFactorysName() {
        // "count" as a String instead of an Integer makes each factory hit a ClassCastException,
        // log it and return empty results.
        Map<String, Object> attributes = Map.of("count", "2");
        for (IGeneratedParameterFactory<ConfigurationParameter> factory : List.of(new ClimateCalendarConfigurationParameterFactory(),
                new ClimateCalendarWithEndofDayTimeConfigurationParameterFactory(), new RouterStaticRouteConfigurationParameterFactory(),
                new HeatingCoolingCalendarConfigurationParameterFactory(), new RouterFilterConfigurationParameterFactory())) {
            PrintStream err = System.err;
            ByteArrayOutputStream log = new ByteArrayOutputStream();
            // The log is expected on System.err, so it is redirected into a buffer and restored in
            // finally even when an assertion fails.
            System.setErr(new PrintStream(log, true));
            try {
                assertTrue(factory.getParameterMap(attributes).isEmpty());
                assertTrue(factory.getParameterMapKeys(attributes).isEmpty());
            } finally {
                System.setErr(err);
            }
            // one error with the cause for each of the two calls
            assertEquals(2, log.toString().split("ERROR " + factory.getClass().getName() + " - ", -1).length - 1, log.toString());
            assertEquals(2, log.toString().split("ClassCastException", -1).length - 1, log.toString());
        }
    }

    @Test
    void missingConverterWithoutDefaultIsRejected() {
        // ENUM logical over INTEGER physical with no default or limits; the test expects
        // construction to fail with NoSuchTypeConverterException.
        assertThrows(NoSuchTypeConverterException.class, () -> new ConfigurationParameter("X", LogicalType.ENUM, PhysicalType.INTEGER,
                new IOOperations(IOOperations.READ), null, 1, 0, 0, 1, 0, null, null, null));
    }
}
