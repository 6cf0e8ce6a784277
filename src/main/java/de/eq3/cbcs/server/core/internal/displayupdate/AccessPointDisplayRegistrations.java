package de.eq3.cbcs.server.core.internal.displayupdate;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The display channels of an access point's devices, by the actor channel whose status they show.
 */
public class AccessPointDisplayRegistrations {

	private final String accessPointId;
	private final Map<DeviceChannelIdentifier, Set<DeviceChannelIdentifier>> displaysByActor = new ConcurrentHashMap<>();

	public AccessPointDisplayRegistrations(String accessPointId) {
		this.accessPointId = accessPointId;
	}

	public String getAccessPointId() {
		return accessPointId;
	}

	/**
	 * @return the display channels showing this actor channel, null if none
	 */
	public Set<DeviceChannelIdentifier> getRegisteredDisplayChannels(String deviceId, int channelIndex) {
		return displaysByActor.get(new DeviceChannelIdentifier(deviceId, channelIndex));
	}

	public void registerDisplay(String actorDeviceId, int actorChannelIndex, DeviceChannelIdentifier displayChannel) {
		displaysByActor.computeIfAbsent(new DeviceChannelIdentifier(actorDeviceId, actorChannelIndex), key -> ConcurrentHashMap.newKeySet())
				.add(displayChannel);
	}

	public void unregisterDisplay(String actorDeviceId, int actorChannelIndex, DeviceChannelIdentifier displayChannel) {
		displaysByActor.computeIfPresent(new DeviceChannelIdentifier(actorDeviceId, actorChannelIndex), (key, displays) -> {
			displays.remove(displayChannel);
			return displays.isEmpty() ? null : displays;
		});
	}

	/**
	 * Removes the display channel from every actor channel.
	 */
	public void unregisterCompleteDisplay(DeviceChannelIdentifier displayChannel) {
		for (DeviceChannelIdentifier actor : displaysByActor.keySet()) {
			unregisterDisplay(actor.getDeviceId(), actor.getChannelIndex(), displayChannel);
		}
	}
}
