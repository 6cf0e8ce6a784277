package de.eq3.cbcs.devicedescription;

import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;
import de.eq3.cbcs.devicedescription.typeconversion.converter.DoubleToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.IntegerToInteger;

import java.math.BigInteger;

/**
 * Description of a configuration parameter of a channel: where it lies in which parameter list of the device
 * (byte index, bit index within that byte counted from the least significant bit, length in bytes and bits; the bytes
 * are big-endian), how its value is converted, its default and its range.
 */
public class ConfigurationParameter {

    private final String id;

    private final LogicalType logicalType;

    private final PhysicalType physicalType;

    private final IOOperations operations;

    private final ITypeConverter typeConverter;

    private final int list;

    private final int indexByte;

    private final int indexBit;

    private final int lengthByte;

    private final int lengthBit;

    private final Object defaultValue;

    private final Object minValue;

    private final Object maxValue;

    /**
     * @param typeConverter the converter of the value; null for the default one of the logical and physical type
     * @throws NoSuchTypeConverterException if no converter is given and the types have no default one
     */
    public ConfigurationParameter(final String id, final LogicalType logicalType, final PhysicalType physicalType,
            final IOOperations operations, final ITypeConverter typeConverter, final int list, final int indexByte,
            final int indexBit, final int lengthByte, final int lengthBit, final Object defaultValue,
            final Object minValue, final Object maxValue) throws NoSuchTypeConverterException {
        this.id = id;
        this.logicalType = logicalType;
        this.physicalType = physicalType;
        this.operations = operations;
        this.typeConverter = typeConverter != null ? typeConverter : getDefaultTypeConverter(logicalType, physicalType);
        this.list = list;
        this.indexByte = indexByte;
        this.indexBit = indexBit;
        this.lengthByte = lengthByte;
        this.lengthBit = lengthBit;
        this.defaultValue = defaultValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    private static ITypeConverter getDefaultTypeConverter(final LogicalType logicalType, final PhysicalType physicalType)
            throws NoSuchTypeConverterException {
        if (physicalType == PhysicalType.INTEGER) {
            switch (logicalType) {
            case INTEGER:
                return new IntegerToInteger();
            case FLOAT:
                return new DoubleToInteger(1.0, 0.0);
            case LONG:
                return ITypeConverter::toUnsigned;
            case BOOLEAN:
                return data -> ITypeConverter.toUnsigned(data) != 0;
            default:
                break;
            }
        }
        throw new NoSuchTypeConverterException("No default type converter for " + logicalType + " from " + physicalType);
    }

    /**
     * Cuts the value out of the bytes that the parameter touches.
     *
     * @param data the bytes from {@link #getIndexByte()} on, as many as the bit index and lengths touch
     * @return the value alone, right-aligned in as few big-endian bytes as its length needs
     */
    public byte[] shiftPhysicalToLogical(final byte[] data) {
        final int bits = this.lengthByte * 8 + this.lengthBit;
        final BigInteger value = new BigInteger(1, data).shiftRight(this.indexBit)
                .and(BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE));
        final byte[] result = new byte[(bits + 7) / 8];
        final byte[] raw = value.toByteArray();
        final int length = Math.min(raw.length, result.length);
        System.arraycopy(raw, raw.length - length, result, result.length - length, length);
        return result;
    }

    public String getId() {
        return this.id;
    }

    public LogicalType getLogicalType() {
        return this.logicalType;
    }

    public PhysicalType getPhysicalType() {
        return this.physicalType;
    }

    public IOOperations getOperations() {
        return this.operations;
    }

    public ITypeConverter getTypeConverter() {
        return this.typeConverter;
    }

    public int getList() {
        return this.list;
    }

    public int getIndexByte() {
        return this.indexByte;
    }

    public int getIndexBit() {
        return this.indexBit;
    }

    public int getLengthByte() {
        return this.lengthByte;
    }

    public int getLengthBit() {
        return this.lengthBit;
    }

    public Object getDefaultValue() {
        return this.defaultValue;
    }

    public Object getMinValue() {
        return this.minValue;
    }

    public Object getMaxValue() {
        return this.maxValue;
    }
}
