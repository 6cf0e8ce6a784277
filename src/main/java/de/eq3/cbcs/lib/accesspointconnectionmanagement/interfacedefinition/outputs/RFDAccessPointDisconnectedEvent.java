package de.eq3.cbcs.lib.accesspointconnectionmanagement.interfacedefinition.outputs;

/**
 * The active access point of a compound has disconnected (/rfd/access.point/disconnected/event).
 */
public class RFDAccessPointDisconnectedEvent {

	public String sgtin;

	public RFDAccessPointDisconnectedEvent () {
	}

	public RFDAccessPointDisconnectedEvent (String sgtin) {
		this.sgtin = sgtin;
	}
}
