/*
 * Maps the application frame type byte to an enum entry and back.
 */
package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * Type of an application frame: the first byte after the MAC header.
 */
public enum ApplicationFrameType {
    CONFIGURATION((byte) 0x01),
    ANSWER((byte) 0x02),
    STATUS((byte) 0x05),
    DIRECT_EXECUTION_COMMAND((byte) 0x06),
    UNCONDITIONAL_SWITCH_COMMAND((byte) 0x08),
    CONDITIONAL_SWITCH_COMMAND((byte) 0x09),
    LEVEL_COMMAND((byte) 0x0A),
    HEATING_CONTROLLER_MODE((byte) 0x0E),
    SERVICE((byte) 0x20),
    STATUS_REQUEST((byte) 0x21),
    SIMULATION((byte) 0x22),
    TIME_INFO((byte) 0x23),
    OTAU_COMMAND((byte) 0x3F);

    /**
     * The wire byte; every listed value lies in 0x01 to 0x3F, so none turns negative as a Java
     * byte.
     */
    private final byte value;

    ApplicationFrameType(final byte value) {
        this.value = value;
    }

    public byte getValue() {
        return this.value;
    }

    /**
     * Searches all entries in turn, for example byte 0x20 yields SERVICE; an unknown byte such as
     * 0x03 throws InvalidEnumValueException instead of returning null, and the message prints it
     * as signed decimal 3.
     */
    public static ApplicationFrameType getByValue(final byte value) throws InvalidEnumValueException {
        for (final ApplicationFrameType entry : values()) {
            if (entry.value == value) {
                return entry;
            }
        }
        throw new InvalidEnumValueException("No ApplicationFrameType for value " + value);
    }
}
