/*
 * Maps the 2-bit MAC security control code to an enum entry.
 */
package de.eq3.cbcs.protocol.hmip.mac;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * MAC security mode of a frame (2 bits of the first header byte).
 */
public enum MacSecurityControl {
    MAC_SECURITY_DISABLED(0), MAC_SECURITY_ENABLED(1), MAC_SECURITY_ENABLED_2(2);

    private final int value;

    MacSecurityControl(final int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Of the four possible 2-bit codes only 0, 1 and 2 have entries; 3 throws
     * InvalidEnumValueException.
     */
    public static MacSecurityControl getByValue(final int value) throws InvalidEnumValueException {
        for (final MacSecurityControl entry : values()) {
            if (entry.value == value) {
                return entry;
            }
        }
        throw new InvalidEnumValueException("No MacSecurityControl for value " + value);
    }
}
