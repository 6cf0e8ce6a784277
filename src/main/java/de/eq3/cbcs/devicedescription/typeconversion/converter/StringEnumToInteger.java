package de.eq3.cbcs.devicedescription.typeconversion.converter;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;

/**
 * Enumeration stored as the number of its value: the position in the list of names, or the number given beside it.
 */
public class StringEnumToInteger implements ITypeConverter {

    private final String[] names;

    private final int[] values;

    public StringEnumToInteger(final String[] names) {
        this(names, null);
    }

    public StringEnumToInteger(final String[] names, final int[] values) {
        this.names = names;
        this.values = values;
    }

    @Override
    public Object convertPhysicalToLogical(final byte[] data) throws ConversionException {
        final long value = ITypeConverter.toUnsigned(data);
        for (int i = 0; i < this.names.length; i++) {
            if ((this.values == null ? i : this.values[i]) == value) {
                return this.names[i];
            }
        }
        throw new ConversionException("No enumeration value for " + value);
    }
}
