/*
 * Undoes a linear scaling of an unsigned big-endian integer and rounds the result to an Integer.
 * The no-argument form, with factor 1 and offset 0, is ConfigurationParameter's default for
 * INTEGER.
 */
package de.eq3.cbcs.devicedescription.typeconversion.converter;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;

/**
 * Integer stored as <code>physical = logical * factor + offset</code>.
 */
public class IntegerToInteger implements ITypeConverter {

    private final double factor;

    private final double offset;

    public IntegerToInteger() {
        this(1.0, 0.0);
    }

    public IntegerToInteger(final double factor, final double offset) {
        this.factor = factor;
        this.offset = offset;
    }

    @Override
    public Object convertPhysicalToLogical(final byte[] data) throws ConversionException {
        // Math.round picks the nearest whole number, with halves going up: factor 2, offset 0 and
        // physical 5 give 2.5, and so 3.
        return (int) Math.round((ITypeConverter.toUnsigned(data) - this.offset) / this.factor);
    }
}
