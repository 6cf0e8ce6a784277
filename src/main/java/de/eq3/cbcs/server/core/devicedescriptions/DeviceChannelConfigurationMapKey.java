/*
 * Immutable map key that pairs a device ID with a channel index, with equality and hashing by
 * value.
 */
package de.eq3.cbcs.server.core.devicedescriptions;

import java.util.Objects;

/**
 * Identifies the configuration of one channel of a device.
 */
public class DeviceChannelConfigurationMapKey
{
    private final String deviceId;
    private final int channelIndex;

    public DeviceChannelConfigurationMapKey(String deviceId, int channelIndex)
    {
        this.deviceId = deviceId;
        this.channelIndex = channelIndex;
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    public int getChannelIndex()
    {
        return channelIndex;
    }

    @Override
    public boolean equals(Object other)
    {
        // Also rejects null; an instance of a subclass with the same fields counts as equal.
        if (!(other instanceof DeviceChannelConfigurationMapKey))
            return false;
        DeviceChannelConfigurationMapKey key = (DeviceChannelConfigurationMapKey) other;
        // Objects.equals lets two keys whose device IDs are both null match.
        return channelIndex == key.channelIndex && Objects.equals(deviceId, key.deviceId);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same two fields that equals compares, so equal keys give equal hash codes.
        return Objects.hash(deviceId, channelIndex);
    }
}
