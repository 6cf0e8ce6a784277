/*
 * Maps the inclusion key mode byte to an enum entry and back.
 */
package de.eq3.cbcs.protocol.hmip.networkmanagement;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * Key with which the one time key (OTK) of an inclusion is protected.
 */
public enum InclusionKeyMode {
    DEFAULT_KEY((byte) 0x00),
    DEVICE_KEY((byte) 0x01),
    NETWORK_KEY((byte) 0x02);

    private final byte value;

    InclusionKeyMode(final byte value) {
        this.value = value;
    }

    public byte getValue() {
        return this.value;
    }

    /**
     * Only 0x00, 0x01 and 0x02 are known; any other byte throws InvalidEnumValueException instead
     * of falling back to DEFAULT_KEY.
     */
    public static InclusionKeyMode getByValue(final byte value) throws InvalidEnumValueException {
        for (final InclusionKeyMode entry : values()) {
            if (entry.value == value) {
                return entry;
            }
        }
        throw new InvalidEnumValueException("No InclusionKeyMode for value " + value);
    }
}
