/*
 * Holds the ChannelType that a ChannelDescription refers to, fixed at construction.
 */
package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.devicedescription.ChannelType;

/**
 * The functional type of a channel.
 */
public class ChannelTypeDescription {

    private final ChannelType channelType;

    public ChannelTypeDescription(ChannelType channelType) {
        this.channelType = channelType;
    }

    public ChannelType getChannelType() {
        return channelType;
    }
}
