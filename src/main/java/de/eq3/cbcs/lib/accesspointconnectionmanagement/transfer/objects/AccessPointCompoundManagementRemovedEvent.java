package de.eq3.cbcs.lib.accesspointconnectionmanagement.transfer.objects;

/**
 * Event on /rfd/access.point/compound.management/removed/event: a member was removed from the compound of a primary access point.
 */
public class AccessPointCompoundManagementRemovedEvent {

	public String compoundMemberAccessPointId;

	public String primaryAccessPointId;

	public AccessPointCompoundManagementRemovedEvent () {
	}

	public AccessPointCompoundManagementRemovedEvent (String compoundMemberAccessPointId , String primaryAccessPointId) {
		this.compoundMemberAccessPointId = compoundMemberAccessPointId;
		this.primaryAccessPointId = primaryAccessPointId;
	}
}
