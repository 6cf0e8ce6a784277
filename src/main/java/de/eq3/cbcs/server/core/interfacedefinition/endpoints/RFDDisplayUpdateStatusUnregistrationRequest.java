/*
 * Carries the access point id, device id and channel index of the display channel to unregister,
 * as public fields. The empty constructor leaves them null and 0, to be set later.
 */
package de.eq3.cbcs.server.core.interfacedefinition.endpoints;

/**
 * Unregisters a display channel (/rfd/display/update/status/unregister/request).
 */
public class RFDDisplayUpdateStatusUnregistrationRequest {

	public String accessPointId;

	public String deviceId;

	public int channelIndex;

	public RFDDisplayUpdateStatusUnregistrationRequest() {
	}

	public RFDDisplayUpdateStatusUnregistrationRequest(String accessPointId, String deviceId, int channelIndex) {
		this.accessPointId = accessPointId;
		this.deviceId = deviceId;
		this.channelIndex = channelIndex;
	}
}
