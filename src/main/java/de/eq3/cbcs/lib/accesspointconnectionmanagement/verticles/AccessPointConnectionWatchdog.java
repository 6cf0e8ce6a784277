package de.eq3.cbcs.lib.accesspointconnectionmanagement.verticles;

import de.eq3.cbcs.lib.accesspointconnectionmanagement.interfacedefinition.outputs.RFDAccessPointCheckConnectionEvent;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.interfacedefinition.outputs.RFDDeviceCheckIncludedEvent;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.model.AccessPointCompoundInformation;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

/**
 * Every two minutes, publishes a check connection event for each active connection silent for more
 * than eight minutes. An idle connection is therefore checked between eight and ten minutes after
 * its last incoming message.
 */
public class AccessPointConnectionWatchdog extends AbstractVerticle {

	// logger
	private IEQ3Logger logger = EQ3LoggerFactory.getLogger ( this.getClass () );

	// configuration

	/**
	 * Interval to trigger timer
	 */
	private static final long WATCHDOG_INTERVAL = 2 * 60 * 1000L;

	/**
	 * Last incoming maximum duration until considered as timeout
	 */
	private static final long IDLE_TIMEOUT = 8 * 60 * 1000L;

	// timer reference
	private long timerId;

	// data container

	// all registered access points
	private LocalMap < String, AccessPointCompoundInformation > accessPointIdToCompoundInformationMap;

	@Override
	public void start () throws Exception {
		super.start ();

		// get shared maps
		this.accessPointIdToCompoundInformationMap = this.vertx.sharedData ().getLocalMap ( "shared.map.accesspointid.compoundinformation" );

		// setup timer
		this.timerId = this.vertx.setPeriodic ( WATCHDOG_INTERVAL , event -> checkConnectionIdleTimeout () );

		// startup done!
		this.logger.info ( "SYSTEM: {} Verticle or Worker started" , this.getClass ().getSimpleName () );
	}

	@Override
	public void stop () throws Exception {
		// stop timer
		if (this.timerId != 0) {
			this.vertx.cancelTimer ( this.timerId );
		}

		super.stop ();
	}

	/**
	 * Entrypoint for timer. Will detect all AccessPoints with an idled out connection.
	 */
	private void checkConnectionIdleTimeout () {

		// check all compound information objects for an existing timestamp lower than the idle timeout time
		long timeoutTimestamp = System.currentTimeMillis () - IDLE_TIMEOUT;
		// Members are stored under their own ids. Only the id equal to the active sgtin passes, so
		// each active compound is checked once per run. Example: the timeout is now minus 480000
		// ms, so a last incoming timestamp nine minutes back is older and qualifies.
		for (String accessPointId : this.accessPointIdToCompoundInformationMap.keySet ()) {
			AccessPointCompoundInformation compoundInformation = this.accessPointIdToCompoundInformationMap.get ( accessPointId );

			// check if this compound information really has an active connection for this SGTIN (there might be a once connected compound member)
			// check also if last seen timestamp in the compound information is older than the idle timeout time
			if (accessPointId.equals ( compoundInformation.getActiveAccessPointSGTIN () ) && compoundInformation.getLastIncomingTimestamp () < timeoutTimestamp) {

				// The active protocol version must be a numeric string, or Integer.valueOf throws
				// and ends this run. Above 3 the device check must succeed first; a failed or
				// unanswered request skips the check.
				if (Integer.valueOf ( compoundInformation.getActiveAccessPointProtocolVersion () ) > 3)
				{
					RFDDeviceCheckIncludedEvent rfdDeviceCheckIncludedEvent = new RFDDeviceCheckIncludedEvent ( accessPointId );
					this.vertx.eventBus ().request ( "/rfd/device/checkincluded/event" , JsonObject.mapFrom ( rfdDeviceCheckIncludedEvent ), response -> {
						if (response.succeeded ()) {
							// Reads the compound information when the reply arrives, so it uses
							// whatever connection is active at that moment.
							checkConnection ( compoundInformation );
						}
					});
				} else {
					checkConnection ( compoundInformation );
				}
			}
		}
	}

	private void checkConnection (AccessPointCompoundInformation compoundInformation) {
		RFDAccessPointCheckConnectionEvent accessPointCheckConnectionEvent = new RFDAccessPointCheckConnectionEvent (
				compoundInformation.getActiveAccessPointSGTIN (),
				compoundInformation.getActiveAccessPointProtocolVersion (),
				compoundInformation.getPrimaryAccessPointId ()
		);
		this.vertx.eventBus ().publish ( "/rfd/access.point/checkconnection/event" , JsonObject.mapFrom ( accessPointCheckConnectionEvent ) );
	}

}
