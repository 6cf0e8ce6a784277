/*
 * Wraps a destination address so it can key a hash map. Equals and hashCode compare the contents
 * of the array, not its identity.
 */
package de.eq3.cbcs.server.core.routing;

import de.eq3.cbcs.protocol.hmip.backbone.BackboneRouteEntry;

import java.util.Arrays;

/**
 * Key of the routing table: the address of a destination.
 */
public class RouteDestinationKey {

	private final byte[] destination;

	public RouteDestinationKey(byte[] destination) {
		// The array is stored as passed in, not copied. It must not change while the key is in a
		// map, because its hash would change with it.
		this.destination = destination;
	}

	public RouteDestinationKey(BackboneRouteEntry backboneRouteEntry) {
		this(backboneRouteEntry.getIpDestinationPrefix().getAddress());
	}

	public byte[] getDestination() {
		return destination;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof RouteDestinationKey && Arrays.equals(destination, ((RouteDestinationKey) other).destination);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(destination);
	}
}
