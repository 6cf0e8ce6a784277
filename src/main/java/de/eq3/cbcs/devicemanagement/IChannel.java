package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.devicedescription.StateParameter;

/**
 * A channel of a device: its state parameters and their current values.
 */
public interface IChannel {

    /**
     * Sets the value of a parameter, stamped with the given time (ms).
     */
    void setParameterValue(String parameterId, long timestamp, Object value);

    /**
     * @return the description of the state parameter, null if the channel has no such parameter
     */
    StateParameter getStateParameter(String parameterId);

    /**
     * @return the current value, null if none was set
     */
    IParameterValue getParameterValue(String parameterId);
}
