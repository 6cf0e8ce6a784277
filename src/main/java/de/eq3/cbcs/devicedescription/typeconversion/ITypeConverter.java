package de.eq3.cbcs.devicedescription.typeconversion;

/**
 * Converts the physical value of a parameter (its bytes as the device stores them, big-endian) into its logical value.
 */
public interface ITypeConverter {

    Object convertPhysicalToLogical(byte[] data) throws ConversionException;

    /**
     * @return the bytes as an unsigned big-endian number
     * @throws ConversionException if they are more than 8
     */
    static long toUnsigned(final byte[] data) throws ConversionException {
        if (data.length > 8) {
            throw new ConversionException("Cannot convert " + data.length + " bytes to a number");
        }
        long value = 0;
        for (final byte b : data) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }
}
