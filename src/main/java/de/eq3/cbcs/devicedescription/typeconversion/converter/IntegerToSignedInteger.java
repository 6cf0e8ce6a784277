/*
 * Reads the bytes as an unsigned number and sign-extends its lowest bits as two's complement. It
 * then undoes the linear scaling and rounds the result to an Integer.
 */
package de.eq3.cbcs.devicedescription.typeconversion.converter;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;

/**
 * Signed integer stored in two's complement with the given number of bits as
 * <code>physical = logical * factor + offset</code>.
 */
public class IntegerToSignedInteger implements ITypeConverter {

    private final double factor;

    private final double offset;

    private final int bits;

    public IntegerToSignedInteger(final double factor, final double offset, final int bits) {
        this.factor = factor;
        this.offset = offset;
        this.bits = bits;
    }

    @Override
    public Object convertPhysicalToLogical(final byte[] data) throws ConversionException {
        // Shifting the field's top bit up to bit 63 and back with an arithmetic shift copies it
        // leftward: with bits 8, the byte 0xFE (254) becomes -2.
        final long signed = (ITypeConverter.toUnsigned(data) << (64 - this.bits)) >> (64 - this.bits);
        return (int) Math.round((signed - this.offset) / this.factor);
    }
}
