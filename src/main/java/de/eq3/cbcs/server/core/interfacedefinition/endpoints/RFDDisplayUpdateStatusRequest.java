package de.eq3.cbcs.server.core.interfacedefinition.endpoints;

/**
 * Asks to show the status of the linked actors on a display channel (/rfd/display/update/status/request).
 */
public class RFDDisplayUpdateStatusRequest {

	public String accessPointId;

	public String deviceId;

	public int channelIndex;

	public RFDDisplayUpdateStatusRequest() {
	}

	public RFDDisplayUpdateStatusRequest(String accessPointId, String deviceId, int channelIndex) {
		this.accessPointId = accessPointId;
		this.deviceId = deviceId;
		this.channelIndex = channelIndex;
	}
}
