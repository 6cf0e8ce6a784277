/*
 * Mutable state of one device that several threads may read: a fixed id and listener mode, its
 * channels, the access point it belongs to, inclusion and pending-configuration flags, and
 * reception timing. The mutable scalars are volatile, so a set on one thread shows on the others
 * without locking. HMIPAccessPoint.addDevice sets the access point when it takes the device.
 */
package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A HomeMatic IP device; its channels are held in the order of their index.
 */
public class HMIPDevice implements IDevice {

    private final String id;
    private final ListenerMode listenerMode;
    /**
     * A channel's index equals its position in the list, so channels must be appended in index
     * order without gaps.
     */
    private final List<IChannel> channelList = new CopyOnWriteArrayList<>();
    private volatile HMIPAccessPoint accessPoint;
    /**
     * New devices start as NOT_INCLUDED until setInclusionState changes this.
     */
    private volatile InclusionState inclusionState = InclusionState.NOT_INCLUDED;
    private volatile boolean configurationTransmissionPending;
    /**
     * Defaults to 0, which getCyclicTimeoutInterval documents as never timing out.
     */
    private volatile long cyclicTimeoutInterval;
    /**
     * Starts at construction time, so a new device counts as just heard from until its first frame
     * arrives.
     */
    private volatile long lastReceptionTimestamp = System.currentTimeMillis();

    public HMIPDevice(String id, ListenerMode listenerMode) {
        this.id = id;
        this.listenerMode = listenerMode;
    }

    @Override
    public String getID() {
        return id;
    }

    public ListenerMode getListenerMode() {
        return listenerMode;
    }

    @Override
    public HMIPAccessPoint getAccessPoint() {
        return accessPoint;
    }

    public void setAccessPoint(HMIPAccessPoint accessPoint) {
        this.accessPoint = accessPoint;
    }

    /**
     * @return the channels, index 0 first (changeable)
     */
    @Override
    public List<IChannel> getChannelList() {
        return channelList;
    }

    @Override
    public IChannel getChannel(int channelIndex) {
        // A negative or too large index gives null instead of an IndexOutOfBoundsException: with 3
        // channels, both 3 and -1 give null.
        return channelIndex >= 0 && channelIndex < channelList.size() ? channelList.get(channelIndex) : null;
    }

    public InclusionState getInclusionState() {
        return inclusionState;
    }

    public void setInclusionState(InclusionState inclusionState) {
        this.inclusionState = inclusionState;
    }

    @Override
    public boolean isAnyConfigurationTransmissionPending() {
        return configurationTransmissionPending;
    }

    public void setConfigurationTransmissionPending(boolean configurationTransmissionPending) {
        this.configurationTransmissionPending = configurationTransmissionPending;
    }

    /**
     * @return the time (ms) after the last reception that the device counts as unreachable, 0 for never
     */
    public long getCyclicTimeoutInterval() {
        return cyclicTimeoutInterval;
    }

    public void setCyclicTimeoutInterval(long cyclicTimeoutInterval) {
        this.cyclicTimeoutInterval = cyclicTimeoutInterval;
    }

    /**
     * @return the time (ms) a frame of the device was last received
     */
    public long getLastReceptionTimestamp() {
        return lastReceptionTimestamp;
    }

    public void setLastReceptionTimestamp(long lastReceptionTimestamp) {
        this.lastReceptionTimestamp = lastReceptionTimestamp;
    }
}
