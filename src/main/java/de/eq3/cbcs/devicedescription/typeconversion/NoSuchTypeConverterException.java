package de.eq3.cbcs.devicedescription.typeconversion;

/**
 * Thrown when no type converter exists for a pair of logical and physical type.
 */
public class NoSuchTypeConverterException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoSuchTypeConverterException(final String message) {
        super(message);
    }
}
