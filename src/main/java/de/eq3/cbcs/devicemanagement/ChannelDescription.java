package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.devicedescription.StateParameter;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Description of a channel: its type and its state parameters.
 */
public class ChannelDescription {

    private final ChannelTypeDescription channelTypeDescription;
    private final Map<String, StateParameter> stateParameters = new HashMap<>();

    public ChannelDescription(ChannelTypeDescription channelTypeDescription, Collection<StateParameter> stateParameters) {
        this.channelTypeDescription = channelTypeDescription;
        for (StateParameter stateParameter : stateParameters) {
            this.stateParameters.put(stateParameter.getId(), stateParameter);
        }
    }

    public ChannelTypeDescription getChannelTypeDescription() {
        return channelTypeDescription;
    }

    /**
     * @return the state parameter with this id, null if the channel has none
     */
    public StateParameter getStateParameter(String parameterId) {
        return stateParameters.get(parameterId);
    }
}
