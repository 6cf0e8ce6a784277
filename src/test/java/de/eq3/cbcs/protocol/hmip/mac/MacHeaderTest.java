/*
 * Round-trips MacHeader through every combination of security mode and IP address extension,
 * checking the serialized length and every field after parsing. It pins the bit layout of the
 * fixed part with one hex string. It also checks which exception each kind of short, malformed or
 * wrong-length input raises.
 */
package de.eq3.cbcs.protocol.hmip.mac;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.util.Map;

import org.junit.jupiter.api.Test;

class MacHeaderTest {

    private static final byte[] SRC = { 0x01, 0x02, 0x03 };
    /**
     * The all-routers multicast address, so the destination path is exercised with a predefined
     * constant.
     */
    private static final byte[] DST = MacHeader.MULTICAST_ADDRESS_ALL_ROUTERS;

    /** Lengths of the IP destination and source that follow the MAC addresses; 0: not sent, the MAC address holds. */
    private static final Map<IPAddressExtensionControl, int[]> IP_LENGTHS = Map.ofEntries(
            Map.entry(IPAddressExtensionControl.SINGLE_HOP, new int[] { 0, 0 }),
            Map.entry(IPAddressExtensionControl.FIRST_ROUTED, new int[] { 3, 0 }),
            Map.entry(IPAddressExtensionControl.IN_PATH, new int[] { 3, 3 }),
            Map.entry(IPAddressExtensionControl.LAST_ROUTED, new int[] { 0, 3 }),
            Map.entry(IPAddressExtensionControl.FIRST_ROUTED_IP6, new int[] { 16, 0 }),
            Map.entry(IPAddressExtensionControl.IN_PATH_TO_IP6, new int[] { 16, 3 }),
            Map.entry(IPAddressExtensionControl.IN_PATH_FROM_IP6, new int[] { 3, 16 }),
            Map.entry(IPAddressExtensionControl.LAST_ROUTED_IP6, new int[] { 0, 16 }),
            Map.entry(IPAddressExtensionControl.FIRST_ROUTED_IP4, new int[] { 4, 0 }),
            Map.entry(IPAddressExtensionControl.IN_PATH_TO_IP4, new int[] { 4, 3 }),
            Map.entry(IPAddressExtensionControl.IN_PATH_FROM_IP4, new int[] { 3, 4 }),
            Map.entry(IPAddressExtensionControl.LAST_ROUTED_IP4, new int[] { 0, 4 }));

    /**
     * Counts up from first, e.g. address(3, 0x40) gives 40 41 42, so swapped or shifted fields
     * show up as mismatches.
     */
    private static byte[] address(int length, int first) {
        byte[] address = new byte[length];
        for (int i = 0; i < length; i++) {
            address[i] = (byte) (first + i);
        }
        return address;
    }

    @Test
    void buildSerializeAndParseEveryAddressExtensionAndSecurityMode() throws Exception {
        for (MacSecurityControl security : MacSecurityControl.values()) {
            // Extra header bytes per security mode: 0 when disabled, 8 when enabled, 12 for any
            // other mode.
            int securityLength = security == MacSecurityControl.MAC_SECURITY_DISABLED ? 0
                    : security == MacSecurityControl.MAC_SECURITY_ENABLED ? 8 : 12;
            for (IPAddressExtensionControl extension : IPAddressExtensionControl.values()) {
                int[] lengths = IP_LENGTHS.get(extension);
                MacHeader header = new MacHeader(SRC, DST, FrameContentType.HM_IP_ROUTE_MANAGEMENT);
                header.setMacSecurityControl(security);
                header.setIpAddressExtensionControl(extension);
                // A length of 0 means the MAC address holds, so the expected IP fields are set to
                // DST and SRC to make the later comparisons meaningful.
                header.setIPDestination(lengths[0] == 0 ? DST : address(lengths[0], 0x40));
                header.setIPSource(lengths[1] == 0 ? SRC : address(lengths[1], 0x60));
                header.setMacSecurityNumber(address(4, 0x10));
                // The first 4 of the security bytes are the sequence number, so the MIC gets 8 - 4
                // = 4 or 12 - 4 = 8 bytes; disabled would give -4 and is clamped to 0.
                header.setMacIntegrityCode(address(securityLength - 4 < 0 ? 0 : securityLength - 4, 0x20));
                header.setCyclicMessageControl(true);
                header.setCyclicTelegramCounter((byte) 0xA5);
                header.setPiggybackACK(true);
                header.setMacQoSLow(true);
                header.setLocalHopLimit((byte) 5);

                // the copy is sent: it must keep every field
                byte[] raw = ByteArrayUtils.getUsedData(new MacHeader(header).getRawHeaderData(100, securityLength > 0));
                // For example, IN_PATH_FROM_IP6 with security enabled gives 9 + 8 + 3 + 16 + 1 =
                // 37 bytes.
                assertEquals(9 + securityLength + lengths[0] + lengths[1] + 1, raw.length, extension + " " + security);

                MacHeader parsed = new MacHeader();
                // parseBytes returns the number of bytes consumed, which must be the whole array.
                assertEquals(raw.length, parsed.parseBytes(raw));
                String what = extension + " " + security;
                assertEquals(security, parsed.getMacSecurityControl(), what);
                assertEquals(extension, parsed.getIpAddressExtensionControl(), what);
                assertEquals(FrameContentType.HM_IP_ROUTE_MANAGEMENT, parsed.getFrameContentType(), what);
                assertArrayEquals(SRC, parsed.getSource(), what);
                assertArrayEquals(DST, parsed.getDestination(), what);
                assertArrayEquals(header.getIpSource(), parsed.getIpSource(), what);
                assertArrayEquals(header.getIpDestination(), parsed.getIpDestination(), what);
                // Without security these fields are not serialized, so they are compared only when
                // securityLength is above zero.
                if (securityLength > 0) {
                    assertArrayEquals(header.getMacSecurityNumber(), parsed.getMacSecurityNumber(), what);
                    assertArrayEquals(header.getMacIntegrityCode(), parsed.getMacIntegrityCode(), what);
                }
                assertEquals((byte) 0xA5, parsed.getCyclicTelegramCounter(), what);
                assertTrue(parsed.isCyclicMessageControl() && parsed.isPiggybackACK() && parsed.isMacQoSLow(), what);
                // The version is never set here, so 8 is what the header writes on its own.
                assertEquals(8, parsed.getHomeMaticIPVersion(), what);
                assertEquals(5, parsed.getLocalHopLimit(), what);
            }
        }
    }

    @Test
    void bitLayoutOfTheFixedPart() throws Exception {
        MacHeader header = new MacHeader(SRC, MacHeader.MULTICAST_ADDRESS_ALL_DEVICES, FrameContentType.COMPRESSED_ICMP);
        header.setMacSecurityControl(MacSecurityControl.MAC_SECURITY_DISABLED);
        header.setMacFragmentationControl(true);
        header.setIpAddressExtensionControl(IPAddressExtensionControl.LAST_ROUTED);
        header.setIPSource(new byte[] { 0x0A, 0x0B, 0x0C });

        // fragmentation | content type; extension << 3; version << 4 | hop limit << 1
        assertEquals("82188E010203F000010A0B0C", ByteArrayUtils.getHexString(ByteArrayUtils.getUsedData(header.getRawHeaderData())));
    }

    @Test
    void shortOrInvalidInputIsRejected() {
        // Six bytes are shorter than the fixed part, so reading runs past the array and the error
        // is an index error, not a length exception.
        assertThrows(IndexOutOfBoundsException.class, () -> new MacHeader().parseBytes(new byte[] { 0x00, 0x00, (byte) 0x80, 1, 2, 3 }));
        // security enabled: sequence number and MIC missing
        assertThrows(IndexOutOfBoundsException.class, () -> new MacHeader().parseBytes(ByteArrayUtils.getBytes("100080010203F00001")));
        // security mode 3, content type 0x0A, extension control 15
        assertThrows(InvalidEnumValueException.class, () -> new MacHeader().parseBytes(ByteArrayUtils.getBytes("300080010203F00001")));
        assertThrows(InvalidEnumValueException.class, () -> new MacHeader().parseBytes(ByteArrayUtils.getBytes("0A0080010203F00001")));
        assertThrows(InvalidEnumValueException.class, () -> new MacHeader().parseBytes(ByteArrayUtils.getBytes("007880010203F00001")));

        // A two-byte source is accepted by the constructor and is rejected only when serialized.
        assertThrows(InvalidParameterLengthException.class, () -> new MacHeader(new byte[2], DST, FrameContentType.HM_IP_APPLICATION).getRawHeaderData());
        MacHeader header = new MacHeader(SRC, DST, FrameContentType.HM_IP_APPLICATION);
        header.setIpAddressExtensionControl(IPAddressExtensionControl.FIRST_ROUTED_IP6);
        // FIRST_ROUTED_IP6 needs a 16-byte IP destination, and none of that length was set.
        assertThrows(InvalidParameterLengthException.class, header::getRawHeaderData);
    }
}
