package de.eq3.cbcs.devicemanagement;

/**
 * A value of a parameter of a channel and when it was set.
 */
public interface IParameterValue {

    Object getValue();

    long getTimestamp();
}
