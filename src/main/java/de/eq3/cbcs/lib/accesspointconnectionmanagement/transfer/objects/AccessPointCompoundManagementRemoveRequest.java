/*
 * Carries the primary access point id and the id of the member to remove. The empty constructor
 * leaves both null.
 */
package de.eq3.cbcs.lib.accesspointconnectionmanagement.transfer.objects;

/**
 * Request on /rfd/access.point/compound.management/remove/request.
 */
public class AccessPointCompoundManagementRemoveRequest {

	public String primaryAccessPointId;

	public String compoundMemberAccessPointId;

	public AccessPointCompoundManagementRemoveRequest () {
	}

	/**
	 * The member comes first, then the primary, opposite to the field order.
	 */
	public AccessPointCompoundManagementRemoveRequest (String compoundMemberAccessPointId , String primaryAccessPointId) {
		this.compoundMemberAccessPointId = compoundMemberAccessPointId;
		this.primaryAccessPointId = primaryAccessPointId;
	}
}
