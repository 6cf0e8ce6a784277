/*
 * Maps the network management frame type byte to an enum entry; only the backbone inclusion accept
 * type 0x0B is known.
 */
package de.eq3.cbcs.protocol.hmip.networkmanagement;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * Type of a network management frame: the byte that follows the MAC header.
 */
public enum NetworkManagementFrameType {
    BACKBONE_INCLUSION_ACCEPT((byte) 0x0B);

    private final byte value;

    NetworkManagementFrameType(final byte value) {
        this.value = value;
    }

    public byte getValue() {
        return this.value;
    }

    /**
     * With a single entry, every byte except 0x0B throws InvalidEnumValueException.
     */
    public static NetworkManagementFrameType getByValue(final byte value) throws InvalidEnumValueException {
        for (final NetworkManagementFrameType entry : values()) {
            if (entry.value == value) {
                return entry;
            }
        }
        throw new InvalidEnumValueException("No NetworkManagementFrameType for value " + value);
    }
}
