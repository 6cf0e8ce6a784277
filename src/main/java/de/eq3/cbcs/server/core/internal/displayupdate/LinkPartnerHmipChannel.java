/*
 * Pairs a device channel's id and index with its HMIPChannel object. Equality and hash use only
 * the id and index, so two instances that hold different channel objects still count as one in a
 * set or map.
 */
package de.eq3.cbcs.server.core.internal.displayupdate;

import de.eq3.cbcs.devicemanagement.HMIPChannel;

import java.util.Objects;

/**
 * The actor channel behind a link partner of a display, with the channel object itself.
 */
public class LinkPartnerHmipChannel {

	private final String deviceId;
	private final int channelIndex;
	private final HMIPChannel channel;

	public LinkPartnerHmipChannel(String deviceId, int channelIndex, HMIPChannel channel) {
		this.deviceId = deviceId;
		this.channelIndex = channelIndex;
		this.channel = channel;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public int getChannelIndex() {
		return channelIndex;
	}

	public HMIPChannel getChannel() {
		return channel;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof LinkPartnerHmipChannel))
			return false;
		LinkPartnerHmipChannel partner = (LinkPartnerHmipChannel) other;
		// The channel object is left out here and in hashCode, which keeps equals and hashCode
		// consistent with each other.
		return channelIndex == partner.channelIndex && Objects.equals(deviceId, partner.deviceId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(deviceId, channelIndex);
	}
}
