/*
 * Maps the 4-bit IP address extension control code to an enum entry; codes 0 to 11 are known.
 */
package de.eq3.cbcs.protocol.hmip.mac;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * Which IP addresses follow the MAC addresses (4 bits of the second header byte).
 */
public enum IPAddressExtensionControl {
    SINGLE_HOP(0), FIRST_ROUTED(1), IN_PATH(2), LAST_ROUTED(3), FIRST_ROUTED_IP6(4), IN_PATH_TO_IP6(5), IN_PATH_FROM_IP6(6), LAST_ROUTED_IP6(7), FIRST_ROUTED_IP4(8), IN_PATH_TO_IP4(9), IN_PATH_FROM_IP4(10), LAST_ROUTED_IP4(11);

    private final int value;

    IPAddressExtensionControl(final int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * For example 3 yields LAST_ROUTED and 7 yields LAST_ROUTED_IP6, while codes 12 to 15, though
     * they fit in 4 bits, throw InvalidEnumValueException.
     */
    public static IPAddressExtensionControl getByValue(final int value) throws InvalidEnumValueException {
        for (final IPAddressExtensionControl entry : values()) {
            if (entry.value == value) {
                return entry;
            }
        }
        throw new InvalidEnumValueException("No IPAddressExtensionControl for value " + value);
    }
}
