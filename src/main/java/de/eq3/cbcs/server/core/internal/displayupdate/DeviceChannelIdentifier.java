/*
 * An immutable key for one device channel. Equality and hash both use the device id and the
 * channel index, so equal pairs find the same entry in a hash map or set.
 */
package de.eq3.cbcs.server.core.internal.displayupdate;

import java.util.Objects;

/**
 * A channel of a device.
 */
public class DeviceChannelIdentifier {

	private final String deviceId;
	private final int channelIndex;

	public DeviceChannelIdentifier(String deviceId, int channelIndex) {
		this.deviceId = deviceId;
		this.channelIndex = channelIndex;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public int getChannelIndex() {
		return channelIndex;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof DeviceChannelIdentifier))
			return false;
		DeviceChannelIdentifier identifier = (DeviceChannelIdentifier) other;
		// Objects.equals lets two identifiers whose device ids are both null match when their
		// channel indexes agree.
		return channelIndex == identifier.channelIndex && Objects.equals(deviceId, identifier.deviceId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(deviceId, channelIndex);
	}
}
