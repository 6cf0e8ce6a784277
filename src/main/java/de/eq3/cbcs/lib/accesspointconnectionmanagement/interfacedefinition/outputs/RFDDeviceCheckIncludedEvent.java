package de.eq3.cbcs.lib.accesspointconnectionmanagement.interfacedefinition.outputs;

/**
 * Asks whether the devices of an access point are included (/rfd/device/checkincluded/event); answered when done.
 */
public class RFDDeviceCheckIncludedEvent {

	public String accessPointId;

	public RFDDeviceCheckIncludedEvent () {
	}

	public RFDDeviceCheckIncludedEvent (String accessPointId) {
		this.accessPointId = accessPointId;
	}
}
