package de.eq3.cbcs.server.core.routing;

import io.vertx.core.shareddata.Shareable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The routed frames of an access point that wait for their answer, by request id
 * (LocalMap devicemanagement.hmip.accesspoints.routint.response.management).
 */
public class ShareableRoutingResponseManager implements Shareable {

	private final Map<Integer, RoutingResponseEntry> entries = new ConcurrentHashMap<>();

	public void addRouteResponseEntry(int requestId, RoutingResponseEntry entry) {
		entries.put(requestId, entry);
	}

	/**
	 * @return the entry of this request, null if none waits
	 */
	public RoutingResponseEntry getRouteResponseEntry(int requestId) {
		return entries.get(requestId);
	}

	public void removeRouteResponseEntry(int requestId) {
		entries.remove(requestId);
	}
}
