/*
 * Combines a channel's fixed description with its changing data: the latest value and time for
 * each parameter id, and its link partners. Lookups of state parameters go to the
 * ChannelDescription, while values are stored only here.
 */
package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.devicedescription.StateParameter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A channel of a HomeMatic IP device.
 */
public class HMIPChannel implements IChannel {

    private final ChannelDescription channelDescription;
    /**
     * Each id keeps one entry, and a later set replaces the earlier one whatever its timestamp. A
     * null id makes the ConcurrentHashMap throw NullPointerException.
     */
    private final Map<String, IParameterValue> parameterValues = new ConcurrentHashMap<>();
    private final List<LinkPartner> linkPartners = new CopyOnWriteArrayList<>();

    public HMIPChannel(ChannelDescription channelDescription) {
        this.channelDescription = channelDescription;
    }

    public ChannelDescription getChannelDescription() {
        return channelDescription;
    }

    /**
     * @return the channels this channel is linked with (changeable)
     */
    public List<LinkPartner> getLinkPartners() {
        return linkPartners;
    }

    @Override
    public void setParameterValue(String parameterId, long timestamp, Object value) {
        parameterValues.put(parameterId, new ParameterValue(timestamp, value));
    }

    @Override
    public StateParameter getStateParameter(String parameterId) {
        return channelDescription.getStateParameter(parameterId);
    }

    @Override
    public IParameterValue getParameterValue(String parameterId) {
        // Null until a value has been set for this id.
        return parameterValues.get(parameterId);
    }
}
