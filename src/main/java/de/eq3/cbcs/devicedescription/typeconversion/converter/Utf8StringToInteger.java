package de.eq3.cbcs.devicedescription.typeconversion.converter;

import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;

import java.nio.charset.StandardCharsets;

/**
 * Text stored as UTF-8 in a field of a fixed number of bytes, filled up with zero bytes.
 */
public class Utf8StringToInteger implements ITypeConverter {

    private final int length;

    public Utf8StringToInteger(final int length) {
        this.length = length;
    }

    @Override
    public Object convertPhysicalToLogical(final byte[] data) {
        int end = 0;
        while (end < data.length && end < this.length && data[end] != 0) {
            end++;
        }
        return new String(data, 0, end, StandardCharsets.UTF_8);
    }
}
