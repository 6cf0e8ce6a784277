package de.eq3.cbcs.devicemanagement;

import java.util.List;

/**
 * A device with its channels, connected through an access point.
 */
public interface IDevice {

    String getID();

    HMIPAccessPoint getAccessPoint();

    List<IChannel> getChannelList();

    /**
     * @return the channel with this index, null if there is none
     */
    IChannel getChannel(int channelIndex);

    /**
     * @return true if a configuration still waits to be transmitted to the device
     */
    boolean isAnyConfigurationTransmissionPending();
}
