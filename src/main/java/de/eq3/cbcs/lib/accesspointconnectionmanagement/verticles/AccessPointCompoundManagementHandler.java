/*
 * Keeps compound membership for access points in a Vert.x local shared map keyed by access point
 * id. Each member id of a compound maps to the same information object as its primary. Init
 * requests create an entry for a primary. Add requests link a member id to the primary's entry and
 * announce it a second later. Remove requests unlink a member and announce the removal; if that
 * member held the compound's active connection, they also terminate the connection and clear the
 * active fields. The map is fetched by the same name in the connection handler, which reads and
 * updates these entries when access points connect, so init must run for a primary before add can
 * succeed.
 */
package de.eq3.cbcs.lib.accesspointconnectionmanagement.verticles;

import de.eq3.cbcs.lib.accesspointconnectionmanagement.model.AccessPointCompoundInformation;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.transfer.objects.AccessPointCompoundManagementAddRequest;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.transfer.objects.AccessPointCompoundManagementAddedEvent;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.transfer.objects.AccessPointCompoundManagementInitRequest;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.transfer.objects.AccessPointCompoundManagementRemoveRequest;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.transfer.objects.AccessPointCompoundManagementRemovedEvent;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

public class AccessPointCompoundManagementHandler extends AbstractVerticle {

	// logger
	private IEQ3Logger logger = EQ3LoggerFactory.getLogger ( this.getClass () );

	// data container

	// all registered access points
	private LocalMap < String, AccessPointCompoundInformation > accessPointIdToCompoundInformationMap;

	@Override
	public void start () throws Exception {
		super.start ();

		// get shared maps
		this.accessPointIdToCompoundInformationMap = this.vertx.sharedData ().getLocalMap ( "shared.map.accesspointid.compoundinformation" );

		// The consumers are registered only after the map field is assigned, so no handler can run
		// against a null map.
		this.vertx.eventBus ().consumer ( "/rfd/access.point/compound.management/init/request" , initCompoundHandler );
		this.vertx.eventBus ().consumer ( "/rfd/access.point/compound.management/add/request" , addMemberToCompoundHandler );
		this.vertx.eventBus ().consumer ( "/rfd/access.point/compound.management/remove/request" , removeMemberFromCompoundHandler );

		// startup done!
		this.logger.info ( "SYSTEM: {} Verticle or Worker started" , this.getClass ().getSimpleName () );
	}

	/*
	 *
	 * Eventbus interaction
	 *
	 */

	Handler < Message < JsonObject > > initCompoundHandler = message -> {
		AccessPointCompoundManagementInitRequest initRequest = message.body ().mapTo ( AccessPointCompoundManagementInitRequest.class );

		// The put replaces any entry already stored under the primary id, including its active
		// connection fields; member entries added earlier under their own ids are not touched.
		AccessPointCompoundInformation accessPointCompoundInformation = new AccessPointCompoundInformation ( initRequest.primaryAccessPointId );
		this.accessPointIdToCompoundInformationMap.put ( initRequest.primaryAccessPointId , accessPointCompoundInformation );

		this.logger.info ( "AP {}: Accesspoint compound management - created new compound information for access point {}" , initRequest.primaryAccessPointId , initRequest.primaryAccessPointId );

		// send reply
		message.reply ( true );
	};

	Handler < Message < JsonObject > > addMemberToCompoundHandler = message -> {
		AccessPointCompoundManagementAddRequest addRequest = message.body ().mapTo ( AccessPointCompoundManagementAddRequest.class );

		// get compound information for provided access point id
		AccessPointCompoundInformation accessPointCompoundInformation = this.accessPointIdToCompoundInformationMap.get ( addRequest.primaryAccessPointId );
		// An unknown primary fails the request with code 404, and nothing is stored or published.
		if (accessPointCompoundInformation == null) { message.fail ( 404 , "unknown primary access point" ); return; }

		// add new compound member
		this.accessPointIdToCompoundInformationMap.put ( addRequest.compoundMemberAccessPointId , accessPointCompoundInformation );

		// publish added event delayed
		this.vertx.setTimer ( 1000 , event -> {
			// publish added event
			AccessPointCompoundManagementAddedEvent addedEvent = new AccessPointCompoundManagementAddedEvent ( addRequest.compoundMemberAccessPointId , addRequest.primaryAccessPointId );
			// This runs on a 1000 ms timer, so the requester is answered and the member is already
			// mapped about a second before listeners receive the added event.
			this.vertx.eventBus ().publish ( "/rfd/access.point/compound.management/added/event" , JsonObject.mapFrom ( addedEvent ) );
		} );

		this.logger.info ( "AP {}: Accesspoint compound management - added new compound member with access point id {}" , addRequest.primaryAccessPointId , addRequest.compoundMemberAccessPointId );

		// send reply
		message.reply ( null );
	};

	Handler < Message < JsonObject > > removeMemberFromCompoundHandler = message -> {
		AccessPointCompoundManagementRemoveRequest removeRequest = message.body ().mapTo ( AccessPointCompoundManagementRemoveRequest.class );

		// remove compound member and get its compound information
		AccessPointCompoundInformation accessPointCompoundInformation = this.accessPointIdToCompoundInformationMap.remove ( removeRequest.compoundMemberAccessPointId );

		// publish removed event
		AccessPointCompoundManagementRemovedEvent removedEvent = new AccessPointCompoundManagementRemovedEvent ( removeRequest.compoundMemberAccessPointId , removeRequest.primaryAccessPointId );
		// The event and the reply are sent even when the member id had no entry, so removing an
		// unknown member still reports success.
		this.vertx.eventBus ().publish ( "/rfd/access.point/compound.management/removed/event" , JsonObject.mapFrom ( removedEvent ) );
		message.reply ( null );

		this.logger.info ( "AP {}: Accesspoint compound management - removed compound member with access point id {}" , removeRequest.primaryAccessPointId , removeRequest.compoundMemberAccessPointId );

		// If the member id was not mapped, the entry under the primary id is used so an active
		// connection held by that member can still be found; if neither exists, the handler stops
		// here.
		if (accessPointCompoundInformation == null) {
			// no compound for this access point registered - try to get compound from provided primary access point id
			accessPointCompoundInformation = this.accessPointIdToCompoundInformationMap.get ( removeRequest.primaryAccessPointId );
			if (accessPointCompoundInformation == null) return;
		}

		// check whether removed access point had active connection
		if (removeRequest.compoundMemberAccessPointId.equals ( accessPointCompoundInformation.getActiveAccessPointSGTIN () )) {
			this.logger.info ( "AP {}: Accesspoint compound management - removed compound member had the active connection, will force disconnect" , removeRequest.primaryAccessPointId , removeRequest.compoundMemberAccessPointId );

			// terminate connection and remove active access point id
			AccessPointConnectionHandler.terminateConnection ( accessPointCompoundInformation.getActiveAccessPointSGTIN () , accessPointCompoundInformation.getActiveAccessPointHandlerId (),
					this.vertx );

			// Clearing both active fields lets the next connect in this compound pass the
			// active-access-point check in the connection handler.
			accessPointCompoundInformation.setActiveAccessPointHandlerId ( null );
			accessPointCompoundInformation.setActiveAccessPointSGTIN ( null );
		}
	};

}
