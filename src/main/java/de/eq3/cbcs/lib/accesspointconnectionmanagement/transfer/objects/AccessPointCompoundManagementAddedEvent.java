package de.eq3.cbcs.lib.accesspointconnectionmanagement.transfer.objects;

/**
 * Event on /rfd/access.point/compound.management/added/event: a member was added to the compound of a primary access point.
 */
public class AccessPointCompoundManagementAddedEvent {

	public String compoundMemberAccessPointId;

	public String primaryAccessPointId;

	public AccessPointCompoundManagementAddedEvent () {
	}

	public AccessPointCompoundManagementAddedEvent (String compoundMemberAccessPointId , String primaryAccessPointId) {
		this.compoundMemberAccessPointId = compoundMemberAccessPointId;
		this.primaryAccessPointId = primaryAccessPointId;
	}
}
