/*
 * Maps the 4-bit content type code of the first header byte to an enum entry; codes 0x00 to 0x09
 * are known.
 */
package de.eq3.cbcs.protocol.hmip.mac;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * Content type of a frame (4 bits of the first header byte).
 */
public enum FrameContentType {
    HM_IP_APPLICATION(0x00), HM_IP_NETWORK_MANAGEMENT(0x01), COMPRESSED_ICMP(0x02), HM_IP_ROUTE_MANAGEMENT(0x03), HM_IP_MAC_CONTROL(0x04), EMPTY_STRING(0x05), GENERAL_ICMP(0x06), GENERAL_UDP_COMPRESSED(0x07), GENERAL_TCP_COMPRESSED(0x08), GENERAL_IP(0x09);

    /**
     * An int holding only the 4-bit field, so a caller must pass the extracted code, not the whole
     * header byte.
     */
    private final int value;

    FrameContentType(final int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Codes 0x0A to 0x0F fit in 4 bits but have no entry and throw InvalidEnumValueException.
     */
    public static FrameContentType getByValue(final int value) throws InvalidEnumValueException {
        for (final FrameContentType entry : values()) {
            if (entry.value == value) {
                return entry;
            }
        }
        throw new InvalidEnumValueException("No FrameContentType for value " + value);
    }
}
