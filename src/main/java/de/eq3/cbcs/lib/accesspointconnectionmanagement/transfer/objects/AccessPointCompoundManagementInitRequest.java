/*
 * Carries only the primary access point id of the compound. The empty constructor leaves it null
 * for later assignment.
 */
package de.eq3.cbcs.lib.accesspointconnectionmanagement.transfer.objects;

/**
 * Request on /rfd/access.point/compound.management/init/request.
 */
public class AccessPointCompoundManagementInitRequest {

	public String primaryAccessPointId;

	public AccessPointCompoundManagementInitRequest () {
	}

	public AccessPointCompoundManagementInitRequest (String primaryAccessPointId) {
		this.primaryAccessPointId = primaryAccessPointId;
	}
}
