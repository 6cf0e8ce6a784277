package de.eq3.cbcs.lib.accesspointconnectionmanagement.interfacedefinition.outputs;

/**
 * Asks to check whether the connection of an access point is still alive (/rfd/access.point/checkconnection/event).
 */
public class RFDAccessPointCheckConnectionEvent {

	public String sgtin;

	public String protocolVersion;

	public String primaryAccessPointId;

	public RFDAccessPointCheckConnectionEvent () {
	}

	public RFDAccessPointCheckConnectionEvent (String sgtin , String protocolVersion , String primaryAccessPointId) {
		this.sgtin = sgtin;
		this.protocolVersion = protocolVersion;
		this.primaryAccessPointId = primaryAccessPointId;
	}
}
