package de.eq3.cbcs.devicedescription.typeconversion;

/**
 * Thrown when a value cannot be converted between its physical and its logical form.
 */
public class ConversionException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConversionException(final String message) {
        super(message);
    }
}
