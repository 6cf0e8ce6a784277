/*
 * Accepts or rejects access point connections reported on the event bus and records which access
 * point holds the single active connection of its compound. A connected message runs three checks
 * in order: blacklist, then compound entry or persistence lookup, then an already active
 * connection. These are chained as futures, so the first failure skips the rest. Each rejecting
 * check sends the terminate request itself. Only when all three pass are the sgtin, handler id and
 * protocol version stored as active on the shared compound entry. Disconnected messages clear the
 * active fields only when both sgtin and handler id match, and force-disconnect messages terminate
 * whatever connection is active. Connection outcomes are counted as meters in a shared metric
 * registry that is reported over JMX.
 */
package de.eq3.cbcs.lib.accesspointconnectionmanagement.verticles;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.SharedMetricRegistries;

import de.eq3.cbcs.lib.accesspointconnectionmanagement.interfacedefinition.outputs.RFDAccessPointCheckConnectionEvent;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.interfacedefinition.outputs.RFDAccessPointDisconnectedEvent;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.model.AccessPointCompoundInformation;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.model.ShareableAccessPointBlackListItem;
import de.eq3.cbcs.lib.accesspointwebsocketconnection.Constants;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.vertx.manager.contract.WaitForCondition;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;
import io.vertx.ext.dropwizard.reporters.JmxReporter;

import java.util.function.Function;

@WaitForCondition(value = "backend.ready")
public class AccessPointConnectionHandler extends AbstractVerticle {

	// logger
	private IEQ3Logger logger = EQ3LoggerFactory.getLogger ( this.getClass () );

	// data container

	// all registered access points
	private LocalMap < String, AccessPointCompoundInformation > accessPointIdToCompoundInformationMap;

	// all black listed access points
	private LocalMap < String, ShareableAccessPointBlackListItem > blackListAccessPointsMap;

	// metrics
	private MetricRegistry metricsRegistry;
	private JmxReporter metricsReporter;

	@Override
	public void start () throws Exception {
		super.start ();

		// get shared maps
		this.accessPointIdToCompoundInformationMap = this.vertx.sharedData ().getLocalMap ( "shared.map.accesspointid.compoundinformation" );
		// Both maps are looked up by name, so they are the same maps the compound and watchdog
		// verticles use.
		this.blackListAccessPointsMap = this.vertx.sharedData ().getLocalMap ( "shared.map.accesspointid.blacklist" );

		// prepare metrics registry
		this.metricsRegistry = SharedMetricRegistries.getOrCreate ( "accesspointconnectionmanagement.metrics.registry" );
		// The registry is fetched by name, so any code using that name shares these meters; the
		// reporter publishes them under this JMX domain until stop is called.
		this.metricsReporter = JmxReporter.forRegistry ( this.metricsRegistry ).inDomain ( "de.eq3.cbcs.lib.accesspointconnectionmanagement" ).build ();
		this.metricsReporter.start ();

		this.vertx.eventBus ().consumer ( "topic.accesspoint.connection.connected" , this.connectedHandler );
		this.vertx.eventBus ().consumer ( "topic.accesspoint.connection.disconnected" , this.disconnectedHandler );
		this.vertx.eventBus ().consumer ( "topic.accesspoint.connection.force.disconnect" , this.forceDisconnectHandler );

		// startup done!
		this.logger.info ( "SYSTEM: {} Verticle or Worker started" , this.getClass ().getSimpleName () );
	}

	@Override
	public void stop () throws Exception {
		// stop metrics reporter
		this.metricsReporter.stop ();

		// The reporter is stopped before the verticle itself stops, so it does not outlive the
		// verticle.
		super.stop ();
	}

	/*
	 *
	 * Eventbus interaction
	 *
	 */

	private Handler < Message < JsonObject > > connectedHandler = message -> {

		String sgtin = message.body ().getString ( "sgtin" );
		String handlerId = message.body ().getString ( "handlerId" );
		// getString returns null for a missing key; the protocol version is stored as given once
		// the connection is accepted.
		String protocolVersion = message.body ().getString ( "protocolVersion" );

		// do connection enable checks and update metric registry
		this.metricsRegistry.meter ( "connection.attempts" ).mark ();
		// Each compose runs the next check only after the previous future succeeded. A failed
		// check ends the chain, and onComplete does nothing further because that check already
		// terminated the connection and marked its own failure meter. The attempts meter is marked
		// for every message, before any check runs.
		Future.<Void>succeededFuture ()
				.compose ( checkIfAccessPointIsBlackListed ( sgtin , handlerId ) )
				.compose ( checkIfAccessPointIsInPersistence ( sgtin , handlerId ) )
				.compose ( checkForActiveAccessPoint ( sgtin , handlerId ) )
				.onComplete ( allChecksCompletedResult -> {
					if (allChecksCompletedResult.succeeded ()) {
						// The persistence check has already ensured that an entry exists for this
						// sgtin, either found or newly created.
						AccessPointCompoundInformation compoundInformation = this.accessPointIdToCompoundInformationMap.get ( sgtin );

						// If the sgtin is a compound member, this entry is the primary's shared
						// object, so the member becomes the active access point for the whole
						// compound.
						compoundInformation.setActiveAccessPointSGTIN ( sgtin );
						compoundInformation.setActiveAccessPointHandlerId ( handlerId );
						compoundInformation.setActiveAccessPointProtocolVersion ( protocolVersion );

						this.metricsRegistry.meter ( "connection.succeeded" ).mark ();

						this.logger.info ( "AP {}: HandlerId {}: connection was accepted." , sgtin , handlerId );
					}
				} );
	};

	// check Black list
	private Function < Void, Future < Void > > checkIfAccessPointIsBlackListed (String sgtin , String handlerId) {
		// Future.future runs the body immediately when compose invokes this function, so the map
		// lookup happens at that point in the chain.
		return aVoid -> Future.future ( promise -> {
			if (this.blackListAccessPointsMap.get ( sgtin ) == null) {
				promise.complete ();
			} else {
				ShareableAccessPointBlackListItem blacklistItem = this.blackListAccessPointsMap.get ( sgtin );

				this.logger.info ( "AP {}: HandlerId {}: connection was rejected because AccessPoint is blacklisted {}" , sgtin , handlerId , blacklistItem.getReason () );

				// terminate connection
				terminateConnection ( sgtin , handlerId );

				this.metricsRegistry.meter ( "connection.failed.blacklist" ).mark ();

				promise.fail ( "SGTIN in black list" );
			}
		} );
	}

	// check Persistence
	private Function < Void, Future < Void > > checkIfAccessPointIsInPersistence (String sgtin , String handlerId) {
		return aVoid -> Future.future ( promise -> {
			AccessPointCompoundInformation compoundInformation = this.accessPointIdToCompoundInformationMap.get ( sgtin );
			// An existing entry, either created by init or add or by an earlier connect, passes
			// without any persistence lookup; otherwise the promise is settled in the reply
			// handler below.
			if (compoundInformation != null) {
				promise.complete ();
			} else {
				this.vertx.eventBus ().request ( "queue.accesspoint.persistence.check" , sgtin ,
						handleAccessPointPersistenceCheckResult ( sgtin , handlerId , promise ) );
			}
		} );
	}

	/**
	 * A successful reply means the access point is known to persistence but has no entry here, so
	 * the connection is refused. Any failed request is treated as not in persistence, including a
	 * failure reply, no consumer or a timeout, and a fresh entry is created with this sgtin as its
	 * own primary.
	 */
	private Handler < AsyncResult < Message < Object > > > handleAccessPointPersistenceCheckResult (String sgtin , String handlerId , Promise < Void > dbCheckPromise) {
		return result -> {
			if (result.succeeded ()) {
				this.logger.warn (
						"AP {}: HandlerId {}: connection was rejected because AccessPoint exists in persistence but is not loaded" ,
						sgtin ,
						handlerId );

				// terminate connection
				terminateConnection ( sgtin , handlerId );

				this.metricsRegistry.meter ( "connection.failed.in.db" ).mark ();

				// this access point is in the persistence but not loaded
				dbCheckPromise.fail ( "access point in Persistence" );
			} else {
				this.logger.info (
						"AP {}: HandlerId {}: AccessPoint does not exist in persistence - new compound information will be created" ,
						sgtin ,
						handlerId );

				// this access point is not in the persistence, created new compound information for this sgtin
				AccessPointCompoundInformation compoundInformation = new AccessPointCompoundInformation ( sgtin );
				// This new entry is what the active-access-point check and the acceptance step
				// read next.
				this.accessPointIdToCompoundInformationMap.put ( sgtin , compoundInformation );

				dbCheckPromise.complete ();
			}
		};
	}

	// check is active access point
	private Function < Void, Future < Void > > checkForActiveAccessPoint (String sgtin , String handlerId) {
		return aVoid -> Future.future ( promise -> {
			AccessPointCompoundInformation compoundInformation = this.accessPointIdToCompoundInformationMap.get ( sgtin );
			// Passes only when nothing is active in the compound. For example, if sgtin A is
			// active with handler h1 and A connects again with h2, h2 is terminated here and a
			// check-connection event is published for A.
			if (compoundInformation.getActiveAccessPointSGTIN () == null) {
				promise.complete ();
			} else {
				this.logger.info (
						"AP {}: HandlerId {}: connection was rejected because there is another connection within this compound. Will check if previous connection is still active ({})." ,
						sgtin ,
						handlerId ,
						compoundInformation.getActiveAccessPointSGTIN () );

				// terminate connection
				terminateConnection ( sgtin , handlerId );

				this.metricsRegistry.meter ( "connection.failed.already.connected" ).mark ();

				// there is another connection within this compound -> check if this previous connection is still active
				RFDAccessPointCheckConnectionEvent accessPointCheckConnectionEvent =
						new RFDAccessPointCheckConnectionEvent (
								compoundInformation.getActiveAccessPointSGTIN () ,
								compoundInformation.getActiveAccessPointProtocolVersion () ,
								compoundInformation.getPrimaryAccessPointId () );
				// The event names the previously active sgtin, its protocol version and the
				// compound primary, so listeners can verify whether the older connection is still
				// alive.
				this.vertx.eventBus ().publish ( "/rfd/access.point/checkconnection/event" , JsonObject.mapFrom ( accessPointCheckConnectionEvent ) );

				promise.fail ( "found already active access point" );
			}
		} );
	}

	private Handler < Message < JsonObject > > disconnectedHandler = message -> {

		String sgtin = message.body ().getString ( "sgtin" );
		String handlerId = message.body ().getString ( "handlerId" );

		// get current compound information for this access point
		AccessPointCompoundInformation compoundInformation = this.accessPointIdToCompoundInformationMap.get ( sgtin );
		// Unknown sgtins are ignored. Below, the active fields are cleared only when both handler
		// id and sgtin match the stored ones, so the disconnect of a connection rejected by the
		// checks (same sgtin, other handler id) leaves the accepted connection recorded.
		if (compoundInformation == null) return;

		// check whether this disconnected access point is the active access point within the compound
		if (compoundInformation.getActiveAccessPointHandlerId () != null &&
		    compoundInformation.getActiveAccessPointSGTIN () != null &&
		    compoundInformation.getActiveAccessPointHandlerId ().equals ( handlerId ) &&
		    compoundInformation.getActiveAccessPointSGTIN ().equals ( sgtin )) {
			this.logger.info ( "AP {}: HandlerId {}: removed active AccessPoint information from compound." , sgtin , handlerId );

			// remove active access point id
			compoundInformation.setActiveAccessPointHandlerId ( null );
			compoundInformation.setActiveAccessPointSGTIN ( null );

			// publish access point disconnected event
			RFDAccessPointDisconnectedEvent disconnectedEvent = new RFDAccessPointDisconnectedEvent ( sgtin );
			// Only the active connection's disconnect is published; the stored protocol version is
			// left as is and is overwritten on the next accepted connection.
			this.vertx.eventBus ().publish ( "/rfd/access.point/disconnected/event" , JsonObject.mapFrom ( disconnectedEvent ) );
		}
	};

	private Handler < Message < JsonObject > > forceDisconnectHandler = message -> {

		String sgtin = message.body ().getString ( "sgtin" );

		// get current compound information for this access point
		AccessPointCompoundInformation compoundInformation = this.accessPointIdToCompoundInformationMap.get ( sgtin );
		if (compoundInformation == null) {
			this.logger.warn ( "AP {}: got request to disconnect AccessPoint but no compound information was found" , sgtin );
			return;
		}

		// check if this access point has an active connection
		if (compoundInformation.getActiveAccessPointHandlerId () != null && compoundInformation.getActiveAccessPointSGTIN () != null) {
			// This terminates the compound's active connection, which belongs to another sgtin
			// when the requested one is a member that is not the active one; the active fields are
			// not cleared here.
			terminateConnection ( compoundInformation.getActiveAccessPointSGTIN () , compoundInformation.getActiveAccessPointHandlerId () );
		} else {
			this.logger.warn ( "AP {}: got request to disconnect AccessPoint but compound information was missing active AccessPoint sgtin or handlerId" , sgtin );
		}
	};

	/**
	 * Private helper method for correct connection termination.
	 *
	 * @param sgtin    of connection
	 * @param handlerId of connection
	 */
	private void terminateConnection (String sgtin , String handlerId) {
		// Uses this verticle's Vertx instance; the static overload lets the compound handler
		// terminate connections with its own instance.
		terminateConnection ( sgtin , handlerId , this.vertx );
	}

	/**
	 * Service method for correct connection termination.
	 *
	 * @param sgtin    of connection
	 * @param handlerId of connection
	 * @param vertx    vertx instance
	 */
	protected static void terminateConnection (String sgtin , String handlerId , Vertx vertx) {
		// force disconnect access point
		String terminateTopic = Constants.createTerminateTopic ( sgtin , handlerId );
		// The topic is specific to one connection, built from sgtin and handler id. No reply
		// handler is passed, so the outcome of the request is not observed here.
		vertx.eventBus ().request ( terminateTopic , null );
	}

}
