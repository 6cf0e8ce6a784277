/*
 * Turns a device's unsigned big-endian integer into a Double by undoing a linear scaling.
 * ConfigurationParameter uses factor 1 and offset 0 as its default for FLOAT values.
 */
package de.eq3.cbcs.devicedescription.typeconversion.converter;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;

/**
 * Floating point value stored as the integer <code>physical = logical * factor + offset</code>.
 */
public class DoubleToInteger implements ITypeConverter {

    private final double factor;

    private final double offset;

    public DoubleToInteger(final double factor, final double offset) {
        this.factor = factor;
        this.offset = offset;
    }

    @Override
    public Object convertPhysicalToLogical(final byte[] data) throws ConversionException {
        // Example with factor 2 and offset 10: the bytes 0x00 0x2A give 42, then (42 - 10) / 2 =
        // 16.0.
        return (ITypeConverter.toUnsigned(data) - this.offset) / this.factor;
    }
}
