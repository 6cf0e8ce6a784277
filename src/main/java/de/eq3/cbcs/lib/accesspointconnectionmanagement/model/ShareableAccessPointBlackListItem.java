package de.eq3.cbcs.lib.accesspointconnectionmanagement.model;

import io.vertx.core.shareddata.Shareable;

/**
 * An access point that must not connect (LocalMap shared.map.accesspointid.blacklist), with the reason.
 */
public class ShareableAccessPointBlackListItem implements Shareable {

	private final String reason;

	public ShareableAccessPointBlackListItem (String reason) {
		this.reason = reason == null ? "" : reason;
	}

	public String getReason () {
		return this.reason;
	}
}
