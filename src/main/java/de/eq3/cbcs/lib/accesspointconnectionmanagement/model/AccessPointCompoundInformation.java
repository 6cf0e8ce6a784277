package de.eq3.cbcs.lib.accesspointconnectionmanagement.model;

import io.vertx.core.shareddata.Shareable;

/**
 * A compound of access points: its primary access point and the one member that is connected right now.
 * Kept in the LocalMap shared.map.accesspointid.compoundinformation under the id of every member.
 */
public class AccessPointCompoundInformation implements Shareable {

	private final String primaryAccessPointId;

	private volatile String activeAccessPointSGTIN;

	private volatile String activeAccessPointHandlerId;

	private volatile String activeAccessPointProtocolVersion;

	private volatile long lastIncomingTimestamp = System.currentTimeMillis ();

	public AccessPointCompoundInformation (String primaryAccessPointId) {
		this.primaryAccessPointId = primaryAccessPointId;
	}

	public String getPrimaryAccessPointId () {
		return this.primaryAccessPointId;
	}

	public String getActiveAccessPointSGTIN () {
		return this.activeAccessPointSGTIN;
	}

	/**
	 * Sets the connected member; a new connection counts as incoming traffic.
	 */
	public void setActiveAccessPointSGTIN (String activeAccessPointSGTIN) {
		this.activeAccessPointSGTIN = activeAccessPointSGTIN;
		if (activeAccessPointSGTIN != null) this.lastIncomingTimestamp = System.currentTimeMillis ();
	}

	public String getActiveAccessPointHandlerId () {
		return this.activeAccessPointHandlerId;
	}

	public void setActiveAccessPointHandlerId (String activeAccessPointHandlerId) {
		this.activeAccessPointHandlerId = activeAccessPointHandlerId;
	}

	public String getActiveAccessPointProtocolVersion () {
		return this.activeAccessPointProtocolVersion;
	}

	public void setActiveAccessPointProtocolVersion (String activeAccessPointProtocolVersion) {
		this.activeAccessPointProtocolVersion = activeAccessPointProtocolVersion;
	}

	/**
	 * @return time (ms) of the last message received from the active access point
	 */
	public long getLastIncomingTimestamp () {
		return this.lastIncomingTimestamp;
	}

	public void setLastIncomingTimestamp (long lastIncomingTimestamp) {
		this.lastIncomingTimestamp = lastIncomingTimestamp;
	}
}
