/*
 * Carries the primary access point id and the id of the member to add. The no-argument constructor
 * leaves both null.
 */
package de.eq3.cbcs.lib.accesspointconnectionmanagement.transfer.objects;

/**
 * Request on /rfd/access.point/compound.management/add/request.
 */
public class AccessPointCompoundManagementAddRequest {

	public String primaryAccessPointId;

	public String compoundMemberAccessPointId;

	public AccessPointCompoundManagementAddRequest () {
	}

	/**
	 * The member comes first, then the primary, unlike the field order above.
	 */
	public AccessPointCompoundManagementAddRequest (String compoundMemberAccessPointId , String primaryAccessPointId) {
		this.compoundMemberAccessPointId = compoundMemberAccessPointId;
		this.primaryAccessPointId = primaryAccessPointId;
	}
}
