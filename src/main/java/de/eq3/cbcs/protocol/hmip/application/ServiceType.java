/*
 * Maps the first byte of a service frame payload to one of three service types and back.
 */
package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * Type of a service frame: the first byte of its payload.
 */
public enum ServiceType {
    REPORT_TESTSTATUS((byte) 0x01),
    REPORT_TEST_RESULT((byte) 0x02),
    EMC_DATA((byte) 0x03);

    private final byte value;

    ServiceType(final byte value) {
        this.value = value;
    }

    public byte getValue() {
        return this.value;
    }

    /**
     * Any byte other than 0x01, 0x02 or 0x03 throws InvalidEnumValueException, which
     * ServiceFrame.setPayload passes on.
     */
    public static ServiceType getByValue(final byte value) throws InvalidEnumValueException {
        for (final ServiceType entry : values()) {
            if (entry.value == value) {
                return entry;
            }
        }
        throw new InvalidEnumValueException("No ServiceType for value " + value);
    }
}
