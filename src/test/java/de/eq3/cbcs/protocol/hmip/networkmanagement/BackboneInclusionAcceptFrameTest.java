/*
 * Builds BackboneInclusionAcceptFrames carrying device fields only, backbone fields only, or both,
 * serializes them, and parses header and payload back to compare lengths and fields. Null
 * arguments leave an optional group out, and the payload length shows which groups were written.
 * The last test checks that wrong field lengths and a bad leading byte are rejected.
 */
package de.eq3.cbcs.protocol.hmip.networkmanagement;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.mac.FrameContentType;
import de.eq3.cbcs.protocol.hmip.mac.MacSecurityControl;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class BackboneInclusionAcceptFrameTest {

    private static final byte[] SRC = { 0x00, 0x00, 0x01 };
    private static final byte[] DST = { 0x12, 0x34, 0x56 };

    /**
     * Fills every byte with one value, so each field can be recognised after the round trip.
     */
    private static byte[] bytes(int length, int value) {
        byte[] data = new byte[length];
        Arrays.fill(data, (byte) value);
        return data;
    }

    /**
     * Source, destination, key mode, the 4-, 4- and 8-byte fields and the trailing 4 bytes stay
     * fixed; only the inclusion data and the two optional address and sequence groups vary.
     */
    private static BackboneInclusionAcceptFrame frame(byte[] inclusionData, byte[] deviceAddress, byte[] macSequence,
            byte[] backboneAddress, byte[] backboneSequence) {
        return new BackboneInclusionAcceptFrame(SRC, DST, InclusionKeyMode.DEVICE_KEY, bytes(4, 1), bytes(4, 2), bytes(8, 3),
                inclusionData, deviceAddress, macSequence, backboneAddress, backboneSequence, bytes(4, 9));
    }

    /** Serializes the frame and parses it back from header and payload. */
    private static BackboneInclusionAcceptFrame roundTrip(BackboneInclusionAcceptFrame frame, int payloadLength) throws Exception {
        byte[] raw = ByteArrayUtils.getUsedData(frame.getRawFrameData());
        // The payload length reveals which optional groups were serialized.
        assertEquals(payloadLength, frame.getPayload().length);

        NetworkManagementHeader header = new NetworkManagementHeader();
        int index = header.parseBytes(raw);
        // The header ends exactly where the payload begins.
        assertEquals(raw.length - payloadLength, index);
        assertEquals(NetworkManagementFrameType.BACKBONE_INCLUSION_ACCEPT, header.getFrameType());
        assertEquals(FrameContentType.HM_IP_NETWORK_MANAGEMENT, header.getFrameContentType());
        assertEquals(MacSecurityControl.MAC_SECURITY_DISABLED, header.getMacSecurityControl());
        assertArrayEquals(DST, header.getDestination());

        BackboneInclusionAcceptFrame parsed = new BackboneInclusionAcceptFrame(header);
        parsed.setPayload(ByteArrayUtils.readToEnd(raw, index));
        assertArrayEquals(frame.getPayload(), parsed.getPayload());
        assertArrayEquals(frame.getEncryptedInclusionData(), parsed.getEncryptedInclusionData());
        return parsed;
    }

    @Test
    void networkKeyOnly() throws Exception {
        // 44 = 21 common bytes + 16 bytes of inclusion data + 3 + 4 for the device address and MAC
        // sequence.
        BackboneInclusionAcceptFrame parsed = roundTrip(frame(bytes(16, 4), bytes(3, 5), bytes(4, 6), null, null), 44);
        assertArrayEquals(bytes(3, 5), parsed.getNewDeviceAddress());
        assertArrayEquals(bytes(4, 6), parsed.getNewMACSequenceNumber());
        assertNull(parsed.getNewBackboneAddress());
    }

    @Test
    void backboneKeyOnly() throws Exception {
        // 48 = 21 + 16 + 3 + 8 for the backbone address and sequence, 4 more than the device
        // variant.
        BackboneInclusionAcceptFrame parsed = roundTrip(frame(bytes(16, 4), null, null, bytes(3, 7), bytes(8, 8)), 48);
        assertArrayEquals(bytes(3, 7), parsed.getNewBackboneAddress());
        assertArrayEquals(bytes(8, 8), parsed.getNewBackboneSequenceNumber());
        assertNull(parsed.getNewDeviceAddress());
    }

    @Test
    void networkAndBackboneKey() throws Exception {
        byte[] inclusionData = new byte[32];
        // Bytes 16 to 31 differ from the first 16, so a frame that carried only half of the
        // inclusion data would fail the comparison.
        Arrays.fill(inclusionData, 16, 32, (byte) 0x44);
        // 71 = 21 + 32 + 7 + 11: twice the inclusion data plus both groups.
        BackboneInclusionAcceptFrame parsed = roundTrip(frame(inclusionData, bytes(3, 5), bytes(4, 6), bytes(3, 7), bytes(8, 8)), 71);
        assertArrayEquals(bytes(3, 5), parsed.getNewDeviceAddress());
        assertArrayEquals(bytes(8, 8), parsed.getNewBackboneSequenceNumber());
    }

    @Test
    void wrongLengthsAreRejected() throws Exception {
        // MAC sequence of 5 bytes instead of 4.
        assertThrows(InvalidParameterLengthException.class, () -> frame(bytes(16, 4), bytes(3, 5), bytes(5, 6), null, null).getPayload());
        // Backbone sequence of 4 bytes instead of 8.
        assertThrows(InvalidParameterLengthException.class, () -> frame(bytes(16, 4), null, null, bytes(3, 7), bytes(4, 8)).getRawFrameData());
        // Inclusion data of 20 bytes is neither 16 nor 32.
        assertThrows(InvalidParameterLengthException.class, () -> frame(bytes(20, 4), bytes(3, 5), bytes(4, 6), null, null).getPayload());

        byte[] payload = frame(bytes(32, 4), bytes(3, 5), bytes(4, 6), bytes(3, 7), bytes(8, 8)).getPayload();
        BackboneInclusionAcceptFrame parsed = new BackboneInclusionAcceptFrame(new NetworkManagementHeader());
        // A valid 71-byte payload cut to 60 bytes is rejected on length before any field is used.
        assertThrows(InvalidParameterLengthException.class, () -> parsed.setPayload(Arrays.copyOf(payload, 60)));
        // Replacing the leading byte with 0x7F makes it an invalid enum value while the length
        // stays valid.
        payload[0] = 0x7F;
        assertThrows(InvalidEnumValueException.class, () -> parsed.setPayload(payload));
    }
}
