package de.eq3.cbcs.protocol.hmip;

/**
 * Thrown when a frame field holds a value that its enumeration does not know.
 */
public class InvalidEnumValueException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidEnumValueException(final String message) {
        super(message);
    }
}
