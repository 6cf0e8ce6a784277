package de.eq3.cbcs.server.core.routing;

import de.eq3.cbcs.protocol.hmip.backbone.BackboneRouteEntry;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.Shareable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The routing table of an access point (LocalMap devicemanagement.hmip.accesspoints.route.management).
 */
public class ShareableRouteManager implements Shareable {

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(ShareableRouteManager.class);

	/** Address on which a changed routing table is announced, body {accessPointId, destination (hex)} */
	public static final String ROUTING_TABLE_CHANGED_ADDRESS = "devicemanagement.hmip.accesspoints.route.management.changed";

	private final Map<RouteDestinationKey, RouteDestinationEntry> routingTable = new ConcurrentHashMap<>();

	/**
	 * Adds a route to the table or updates the known one.
	 *
	 * @return true if the route was not known before
	 */
	public boolean updateRoutingTable(BackboneRouteEntry backboneRouteEntry, boolean received, byte[] ownAddress) {
		RouteDestinationEntry entry = routingTable.computeIfAbsent(new RouteDestinationKey(backboneRouteEntry),
				key -> new RouteDestinationEntry(backboneRouteEntry, received, ownAddress));
		return entry.updateFavoriteRoute(backboneRouteEntry, received, ownAddress);
	}

	/**
	 * @return the entry of this destination, null if unknown
	 */
	public RouteDestinationEntry getRouteDestinationEntry(byte[] destination) {
		return routingTable.get(new RouteDestinationKey(destination));
	}

	/**
	 * Marks the current route to a destination unreachable; announces the change if the route was reached by the
	 * access point itself.
	 */
	public void updateRoutingTableDestinationUnreach(byte[] destination, Vertx vertx, String accessPointId) {
		RouteDestinationEntry entry = getRouteDestinationEntry(destination);
		if (entry == null) {
			logger.debug("AP {}: no route to unreachable destination {}", accessPointId, ByteArrayUtils.getHexString(destination));
			return;
		}
		if (entry.updateCurrentRouteUnreachable()) {
			vertx.eventBus().publish(ROUTING_TABLE_CHANGED_ADDRESS,
					new JsonObject().put("accessPointId", accessPointId).put("destination", ByteArrayUtils.getHexString(destination)));
		}
	}
}
