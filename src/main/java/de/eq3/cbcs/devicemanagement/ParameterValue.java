package de.eq3.cbcs.devicemanagement;

/**
 * A value of a parameter of a channel and when it was set.
 */
public class ParameterValue implements IParameterValue {

    private final long timestamp;
    private final Object value;

    public ParameterValue(long timestamp, Object value) {
        this.timestamp = timestamp;
        this.value = value;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }
}
