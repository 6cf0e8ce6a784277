/*
 * Builds application and ICMP headers with MAC security disabled, serializes them, and parses the
 * bytes back to check frame type, sequence number and status flags. It also checks that input
 * ending at or just after the MAC header is rejected for all three header kinds. Finally it checks
 * that bad payloads raise InvalidParameterLengthException or InvalidEnumValueException.
 */
package de.eq3.cbcs.protocol.hmip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.cbcs.protocol.hmip.application.ApplicationFrameType;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.application.ServiceFrame;
import de.eq3.cbcs.protocol.hmip.application.StatusFrame;
import de.eq3.cbcs.protocol.hmip.application.configuration.ResponseConfigurationDataFrame;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPFrame;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPHeader;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPType;
import de.eq3.cbcs.protocol.hmip.mac.MacSecurityControl;
import de.eq3.cbcs.protocol.hmip.networkmanagement.NetworkManagementHeader;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The frames the crRFD core reads: the type bytes that follow the MAC header and the payloads. */
class HomeMaticIPFramesTest {

    /**
     * Three-byte addresses; the values are only there to be compared after parsing.
     */
    private static final byte[] SRC = { 0x11, 0x22, 0x33 };
    private static final byte[] DST = { 0x00, 0x00, 0x01 };

    @Test
    void statusFrameFromBytes() throws Exception {
        ApplicationHeader header = new ApplicationHeader(SRC, DST, ApplicationFrameType.STATUS, (byte) 0xC8);
        // With security disabled, no sequence number or integrity code is written, so the raw
        // bytes are just the header plus the payload.
        header.setMacSecurityControl(MacSecurityControl.MAC_SECURITY_DISABLED);
        // flags: piggyback ACK and booted, then the status data
        byte[] raw = ByteArrayUtils.getUsedData(header.getRawHeaderData().put(new byte[] { 0x03, (byte) 0xAA, (byte) 0xBB }));

        ApplicationHeader parsed = new ApplicationHeader();
        // parseBytes returns the index at which the payload starts; here that is where the three
        // appended bytes begin.
        int index = parsed.parseBytes(raw);
        assertEquals(ApplicationFrameType.STATUS, parsed.getFrameType());
        assertEquals((byte) 0xC8, parsed.getApplicationSequencenumber());
        StatusFrame frame = new StatusFrame(parsed);
        frame.setPayload(ByteArrayUtils.readToEnd(raw, index));
        assertTrue(frame.isPiggybackAppACK() && frame.isBooted());
        // Re-serializing the parsed frame must give back the exact input bytes.
        assertArrayEquals(raw, ByteArrayUtils.getUsedData(frame.getRawFrameData()));
    }

    @Test
    void icmpTypeAndUnknownTypes() throws Exception {
        ICMPHeader header = new ICMPHeader(SRC, DST, ICMPType.DESTINATION_UNREACHABLE);
        header.setMacSecurityControl(MacSecurityControl.MAC_SECURITY_DISABLED);
        // The frame has no payload, so the parser consumes the whole array and the ICMP type is
        // the last byte.
        byte[] raw = ByteArrayUtils.getUsedData(new ICMPFrame(header).getRawFrameData());

        ICMPHeader parsed = new ICMPHeader();
        assertEquals(raw.length, parsed.parseBytes(raw));
        assertEquals(ICMPType.DESTINATION_UNREACHABLE, parsed.getFrameType());
        // 0x7F is not a known ICMP type; it is mapped to UNKNOW instead of throwing, unlike the
        // service-type check below.
        raw[raw.length - 1] = 0x7F;
        parsed.parseBytes(raw);
        assertEquals(ICMPType.UNKNOW, parsed.getFrameType());
    }

    @Test
    void frameEndingAtOrJustAfterTheMacHeaderIsRejected() throws Exception {
        ApplicationHeader header = new ApplicationHeader(SRC, DST, ApplicationFrameType.STATUS, (byte) 1);
        header.setMacSecurityControl(MacSecurityControl.MAC_SECURITY_DISABLED);
        byte[] raw = ByteArrayUtils.getUsedData(header.getRawHeaderData());
        // The application header adds two bytes after the MAC header, so length - 2 ends exactly
        // at the MAC header and length - 1 ends one byte after it.
        for (int length : new int[] { raw.length - 2, raw.length - 1 }) {
            byte[] truncated = Arrays.copyOf(raw, length);
            assertThrows(InvalidParameterLengthException.class, () -> new ApplicationHeader().parseBytes(truncated));
        }
        byte[] macHeaderOnly = Arrays.copyOf(raw, raw.length - 2);
        // ICMP and network-management headers also need bytes past the MAC header, and fail on the
        // MAC header alone.
        assertThrows(InvalidParameterLengthException.class, () -> new ICMPHeader().parseBytes(macHeaderOnly));
        assertThrows(InvalidParameterLengthException.class, () -> new NetworkManagementHeader().parseBytes(macHeaderOnly));
    }

    @Test
    void invalidPayloadsAreRejected() {
        // 0x7F is not a valid service type.
        assertThrows(InvalidEnumValueException.class, () -> new ServiceFrame(new ApplicationHeader()).setPayload(new byte[] { 0x7F }));
        // An empty status payload is too short to hold even the flags byte.
        assertThrows(InvalidParameterLengthException.class, () -> new StatusFrame(new ApplicationHeader()).setPayload(new byte[0]));
        // configuration data come in pairs of index and value
        assertThrows(InvalidParameterLengthException.class,
                () -> new ResponseConfigurationDataFrame(new ApplicationHeader()).setPayload(new byte[] { 4, 0, 1 }));
    }
}
