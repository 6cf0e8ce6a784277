package de.eq3.cbcs.server.core.interfacedefinition.endpoints;

/**
 * Registers a display channel for the status of its linked actors (/rfd/display/update/status/register/request).
 */
public class RFDDisplayUpdateStatusRegistrationRequest {

	public String accessPointId;

	public String deviceId;

	public int channelIndex;

	public RFDDisplayUpdateStatusRegistrationRequest() {
	}

	public RFDDisplayUpdateStatusRegistrationRequest(String accessPointId, String deviceId, int channelIndex) {
		this.accessPointId = accessPointId;
		this.deviceId = deviceId;
		this.channelIndex = channelIndex;
	}
}
