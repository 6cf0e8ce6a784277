/*
 * Checks DynamicConfigurationSucker, which gathers configuration response frames per parameter
 * list and converts the collected bytes into logical integer values. The list helper builds a
 * one-entry map of read-only integer parameters, and frame builds a response whose payload is the
 * list number, an end flag and index/value byte pairs. Each test feeds frames in order and checks
 * the number addResponseData returns: the list still expected, or
 * FINISHED_LAST_PARAMETERLIST_NUMBER once every list is complete. It then compares the converted
 * values.
 */
package de.eq3.cbcs.server.core.framehandling;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.IOOperations;
import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicedescription.PhysicalType;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.application.configuration.ResponseConfigurationDataFrame;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceChannelConfigurationMapKey;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

class DynamicConfigurationSuckerTest {

    /**
     * Arguments come in groups of five, a String id followed by four ints passed in order to
     * ConfigurationParameter after the list number. A count that is not a multiple of five throws
     * ArrayIndexOutOfBoundsException, and wrong element types throw ClassCastException.
     */
    private static SortedMap<Integer, HashMap<String, ConfigurationParameter>> list(int list, Object... idIndexBitLengthBytesBits) throws Exception {
        HashMap<String, ConfigurationParameter> parameters = new HashMap<>();
        for (int i = 0; i < idIndexBitLengthBytesBits.length; i += 5) {
            String id = (String) idIndexBitLengthBytesBits[i];
            parameters.put(id, new ConfigurationParameter(id, LogicalType.INTEGER, PhysicalType.INTEGER, new IOOperations(IOOperations.READ), null, list,
                    (int) idIndexBitLengthBytesBits[i + 1], (int) idIndexBitLengthBytesBits[i + 2], (int) idIndexBitLengthBytesBits[i + 3],
                    (int) idIndexBitLengthBytesBits[i + 4], 0, 0, 65535));
        }
        // A TreeMap keeps lists ordered by number, so callers can putAll further lists and the
        // sucker sees them in ascending order.
        SortedMap<Integer, HashMap<String, ConfigurationParameter>> lists = new TreeMap<>();
        lists.put(list, parameters);
        return lists;
    }

    /** A response frame: list number, end flag, then index/value pairs. */
    private static ResponseConfigurationDataFrame frame(int list, boolean end, int... indexValues) throws Exception {
        // Two header bytes come first, then one byte per int; the cast keeps only the low eight
        // bits, so 0xA3 is stored as the signed byte -93.
        byte[] payload = new byte[2 + indexValues.length];
        payload[0] = (byte) list;
        payload[1] = (byte) (end ? 1 : 0);
        for (int i = 0; i < indexValues.length; i++) {
            payload[2 + i] = (byte) indexValues[i];
        }
        ResponseConfigurationDataFrame frame = new ResponseConfigurationDataFrame(new ApplicationHeader());
        frame.setPayload(payload);
        return frame;
    }

    @Test
    void responsesAreCollectedPerListAndConverted() throws Exception {
        // List 1 holds A at index 0 and B at index 1, and list 2 holds C at index 2. Expected
        // results: 0x05 gives A=5; 0xA3 (1010 0011) gives B=10, its high four bits; the bytes 0x01
        // and 0x02 at indices 2 and 3 give C=0x0102=258.
        SortedMap<Integer, HashMap<String, ConfigurationParameter>> lists = list(1, "A", 0, 0, 1, 0, "B", 1, 4, 0, 4);
        lists.putAll(list(2, "C", 2, 0, 2, 0));
        DynamicConfigurationSucker sucker = new DynamicConfigurationSucker(new DeviceChannelConfigurationMapKey("D1", 1), lists);

        // With no end flag, list 1 is still open, so 1 is returned again.
        assertEquals(1, sucker.addResponseData(frame(1, false, 0, 0x05)));
        // The end flag closes list 1, so the next list number, 2, is returned.
        assertEquals(2, sucker.addResponseData(frame(1, true, 1, 0xA3)));
        assertEquals(DynamicConfigurationSucker.FINISHED_LAST_PARAMETERLIST_NUMBER, sucker.addResponseData(frame(2, true, 2, 0x01, 3, 0x02)));
        assertEquals(Map.of("A", 5, "B", 10, "C", 258), sucker.getLogicalValuesFromData());
    }

    @Test
    void listEndsAtTheKnownLastIndexWithoutEndFlag() throws Exception {
        SortedMap<Integer, HashMap<String, ConfigurationParameter>> lists = list(2, "C", 2, 0, 2, 0);
        DynamicConfigurationSucker sucker = new DynamicConfigurationSucker(new DeviceChannelConfigurationMapKey("D1", 1), lists);
        // Index 3 is recorded as list 2's last index, so the list must end without any end flag.
        sucker.updateIndexEndForParameterLists(lists, (byte) 3);
        // A frame reaching index 3 still returns 2; only the next frame, past the known end,
        // finishes the list.
        assertEquals(2, sucker.addResponseData(frame(2, false, 2, 0x01, 3, 0x02)));
        assertEquals(DynamicConfigurationSucker.FINISHED_LAST_PARAMETERLIST_NUMBER, sucker.addResponseData(frame(2, false, 4, 0)));
    }

    @Test
    void indicesFrom128OnCountUnsigned() throws Exception {
        // C sits at index 0x84 (132), which is negative when read as a signed byte.
        SortedMap<Integer, HashMap<String, ConfigurationParameter>> lists = list(2, "C", 0x84, 0, 2, 0);
        DynamicConfigurationSucker sucker = new DynamicConfigurationSucker(new DeviceChannelConfigurationMapKey("D1", 1), lists);
        sucker.updateIndexEndForParameterLists(lists, (byte) 0x85);
        // Read as signed, 0x85 is -123 and 0x10 would look larger. The assertions below pass only
        // if the end stays at 0x85 (133), so indices compare unsigned.
        sucker.updateIndexEndForParameterLists(lists, (byte) 0x10);
        sucker.updateIndexStartForParameterLists(lists, (byte) 0x90);
        // A frame at index 0x10 lies below the end, so list 2 stays open.
        assertEquals(2, sucker.addResponseData(frame(2, false, 0x10, 0)));
        assertEquals(2, sucker.addResponseData(frame(2, false, 0x84, 0x01, 0x85, 0x02)));
        // Index 0x86 is past the end 0x85, so collection finishes; C is taken from 0x84 and 0x85
        // as 0x0102=258.
        assertEquals(DynamicConfigurationSucker.FINISHED_LAST_PARAMETERLIST_NUMBER, sucker.addResponseData(frame(2, false, 0x86, 0)));
        assertEquals(Map.of("C", 258), sucker.getLogicalValuesFromData());
        // Despite the start set to 0x90 above, an ending frame of list 2 yields 0 as the next
        // start.
        assertEquals(0, sucker.getNextIndexStart(frame(2, true)));
    }

    @Test
    void listAddedByResetIsCollectedToo() throws Exception {
        DynamicConfigurationSucker sucker = new DynamicConfigurationSucker(new DeviceChannelConfigurationMapKey("D1", 1), list(1, "A", 0, 0, 1, 0));
        // List 1 alone finishes as soon as its end flag arrives.
        assertEquals(DynamicConfigurationSucker.FINISHED_LAST_PARAMETERLIST_NUMBER, sucker.addResponseData(frame(1, true, 0, 0x05)));

        // Resetting adds list 3 after collection had finished; list 1's value is kept, as the
        // final map holds both A and D.
        sucker.resetParameterLists(list(3, "D", 0, 0, 1, 0));
        assertEquals(DynamicConfigurationSucker.FINISHED_LAST_PARAMETERLIST_NUMBER, sucker.addResponseData(frame(3, true, 0, 0x07)));
        assertEquals(Map.of("A", 5, "D", 7), sucker.getLogicalValuesFromData());
    }
}
