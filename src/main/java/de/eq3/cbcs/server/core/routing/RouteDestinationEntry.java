package de.eq3.cbcs.server.core.routing;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.backbone.BackboneRouteEntry;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The internal form of an entry in the routing table. It aggregates multiple
 * possible routes to a destination.
 */
public class RouteDestinationEntry extends RouteDestinationKey {

	/*
	 * The default value used in the distance field of BackboneRouteEntry for
	 * unreachable routes
	 */
	public static final int UNREACHABLE_DISTANCE = 7;

	/**
	 * True if this entry can be send it's response by a TRX adapter because it
	 * is part of the HmIP network connected to a TRX adapter. If false, the
	 * response must be send via the backbone.
	 */
	private boolean reachableByTrxAdapter = true;

	/** True if we know a nextHop for this destination */
	private boolean nextHop = true;

	private byte[] nextHopAddress = null;

	private RouteDestinationNextHop bestDestinationNextHop;

	/** contains a list of all next hops found for this 'to' address. */
	private ArrayList<RouteDestinationNextHop> nextHops = new ArrayList<RouteDestinationNextHop>();

	/** Creates a new route entry */
	public RouteDestinationEntry(byte[] destination) {
		super(destination);
		this.nextHopAddress = destination;
	}

	/**
	 * Creates a new RouteDestinationEntry with the given BackboneRouteEntry as
	 * first route.
	 */
	public RouteDestinationEntry(BackboneRouteEntry backboneRouteEntry,
			boolean received, byte[] ownAddress) {
		// The given route is not stored, so nextHops stays empty and there is no best route until
		// updateFavoriteRoute is called.
		super(backboneRouteEntry);

		if (backboneRouteEntry.isReachableWithoutRouter(ownAddress)) {
			this.nextHopAddress = backboneRouteEntry.getIpDestinationPrefix()
					.getAddress();
		} else {
			this.nextHopAddress = backboneRouteEntry.getNextHopEntry()
					.getIpDestinationPrefix().getAddress();
		}

		// A route received via the backbone must be answered via the backbone.
		this.reachableByTrxAdapter = !received;
	}

	/** True if this entry can be sent to destination via a TRX antenna */
	public boolean isReachableByTrxAdapter() {
		return reachableByTrxAdapter;
	}

	/**
	 * True if we know a nextHop for this entries destination
	 */
	public boolean isNextHop() {
		return nextHop;
	}

	/**
	 * BackbonePrefix of the next hop for this destination. This is the
	 * destination itself if the destination is reachable without another
	 * router.
	 */
	public byte[] getNextHopAddress() {
		return nextHopAddress;
	}

	/** The distance of the best next hop */
	public int getNextHopDistance() {
		// Requires a best route, which exists only after updateFavoriteRoute has run.
		return this.bestDestinationNextHop.getDistance();
	}

	/** The RSSI of the best next hop */
	public int getNextHopRssi() {
		return this.bestDestinationNextHop.getRssi();
	}

	/**
	 * Updates the best (fastest) route to this entries destination with the
	 * given route.
	 * 
	 * @return true if the given route was not known before
	 */
	public boolean updateFavoriteRoute(BackboneRouteEntry backboneRouteEntry,
			boolean received, byte[] ownAddress) {
		boolean newRoute = true;

		// Shadows the field. True means the destination is reached without another router.
		boolean nextHop = backboneRouteEntry
				.isReachableWithoutRouter(ownAddress);

		// Every matching route is refreshed; the loop does not stop at the first match.
		for (RouteDestinationNextHop destinationNextHop : this.nextHops) {
			if (destinationNextHop.isNextHop() && nextHop) {
				destinationNextHop.setAge(backboneRouteEntry.getAge());
				destinationNextHop.setRssi(backboneRouteEntry.getRssi());
				destinationNextHop.setDistance(backboneRouteEntry.getDistance());
				// Must be set before resetTimeout, which reads the backbone flag to choose the
				// timeout.
				destinationNextHop.setBackbone(received);
				destinationNextHop.resetTimeout();
				newRoute = false;
			} else if (!destinationNextHop.isNextHop() && !nextHop) {
				if (Arrays.equals(backboneRouteEntry.getNextHopEntry()
						.getIpDestinationPrefix().getAddress(),
						destinationNextHop.getNextHopAddress())) {
					// This prefix is already known
					destinationNextHop.setAge(backboneRouteEntry.getAge());
					destinationNextHop.setRssi(backboneRouteEntry.getRssi());
					destinationNextHop.setDistance(backboneRouteEntry
							.getDistance());
					destinationNextHop.setBackbone(received);
					destinationNextHop.resetTimeout();
					newRoute = false;
				}
			}
		}

		if (newRoute) {
			RouteDestinationNextHop destinationNextHop;
			if (nextHop) {
				destinationNextHop = new RouteDestinationNextHop(received,
						backboneRouteEntry.getAge(),
						backboneRouteEntry.getDistance(),
						backboneRouteEntry.getRssi());
			} else {
				destinationNextHop = new RouteDestinationNextHop(received,
						backboneRouteEntry.getAge(),
						backboneRouteEntry.getDistance(),
						backboneRouteEntry.getRssi(), backboneRouteEntry
								.getNextHopEntry().getIpDestinationPrefix()
								.getAddress());
			}

			this.nextHops.add(destinationNextHop);
		}

		// Anyway, determine the best (new) route.
		determineBestDestinationNextHop();
		return newRoute;
	}

	/**
	 * Picks the best route: a lower age wins first. At equal age, a distance lead of 2 or more
	 * wins. A backbone route wins only at equal distance. Otherwise the lower RSSI wins when both
	 * are known (not -128), else the lower distance. Returns true if a best route appeared where
	 * there was none, or if the best distance shrank.
	 */
	private boolean determineBestDestinationNextHop() {
		int distanceDifference;
		RouteDestinationNextHop oldBestRoute = this.bestDestinationNextHop;
		this.bestDestinationNextHop = null;

		for (RouteDestinationNextHop destinationNextHop : this.nextHops) {
			if (this.bestDestinationNextHop == null) {
				// First route
				this.bestDestinationNextHop = destinationNextHop;
			} else if (this.bestDestinationNextHop.getAge() > destinationNextHop
					.getAge()) {
				// The current 'best' route is older. The new one is better
				this.bestDestinationNextHop = destinationNextHop;
			} else if (this.bestDestinationNextHop.getAge() == destinationNextHop
					.getAge()) {
				// Those two are equally old.

				// Does the distance define the better route?
				distanceDifference = this.bestDestinationNextHop.getDistance()
						- destinationNextHop.getDistance();

				// For example, a best route at distance 5 against a candidate at 3 gives 2, so the
				// candidate wins. A best route at 4 against a candidate at 3 gives 1 and falls
				// through to the RSSI comparison.
				if (distanceDifference > 1) {
					// The new route seems to be better
					this.bestDestinationNextHop = destinationNextHop;
				} else if (distanceDifference < -1) {
					// The current is better
					// SKIP
				} else if ((distanceDifference == 0)
						&& (destinationNextHop.isBackbone())
						&& (!this.bestDestinationNextHop.isBackbone())) {
					// Prefer backbone distance: If they are equal and the new
					// entry is received via backbone while the current route is
					// not received via backbone, it is better
					this.bestDestinationNextHop = destinationNextHop;
				} else {
					// Possible equal distances. Decide by RSSI if known
					if (this.bestDestinationNextHop.getRssi() == -128
							|| destinationNextHop.getRssi() == -128) {
						// RSSI of at least one route is unknown, decide by
						// distance
						if (this.bestDestinationNextHop.getDistance() > destinationNextHop
								.getDistance()) {
							this.bestDestinationNextHop = destinationNextHop;
						}
					} else {
						if (this.bestDestinationNextHop.getRssi() > destinationNextHop
								.getRssi()) {
							// Smaller RSSI is better
							this.bestDestinationNextHop = destinationNextHop;
						}
					}
				}
			}
		}

		// When no routes are left, the previous reachability, next hop flag and next hop address
		// stay unchanged.
		if (this.bestDestinationNextHop != null) {
			this.reachableByTrxAdapter = !this.bestDestinationNextHop
					.isBackbone();
			this.nextHop = this.bestDestinationNextHop.isNextHop();
			if (this.nextHop) {
				// A direct next hop stores no address, so the destination itself is the next hop.
				this.nextHopAddress = this.getDestination();
			} else {
				this.nextHopAddress = this.bestDestinationNextHop
						.getNextHopAddress();
			}
		}

		if ((this.bestDestinationNextHop != null) && (oldBestRoute != null)) {
			return this.bestDestinationNextHop.getDistance() < oldBestRoute
					.getDistance();
		} else if (oldBestRoute == null) {
			return (this.bestDestinationNextHop != null);
		}

		return false;
	}

	public BackboneRouteEntry getBackboneRouteEntry(ListenerMode listenerMode)
			throws InvalidParameterLengthException, InvalidEnumValueException {
		BackboneRouteEntry backboneRouteEntry = new BackboneRouteEntry(
				getDestination());

		// With no best route, age, distance and RSSI keep the defaults of the new
		// BackboneRouteEntry.
		if (this.bestDestinationNextHop != null) {
			backboneRouteEntry.setAge((byte) this.bestDestinationNextHop
					.getAge());
			backboneRouteEntry.setDistance((byte) this.bestDestinationNextHop
					.getDistance());
			backboneRouteEntry.setRssi(this.bestDestinationNextHop.getRssi());
		}

		backboneRouteEntry.setListenerMode(listenerMode);
		backboneRouteEntry.setOperationModeValid(true);

		return backboneRouteEntry;
	}

	public void handleTimerTick() {
		boolean updateBestNeeded = false;

		for (RouteDestinationNextHop routeDestinationNextHop : this.nextHops) {
			// The compound assignment still ticks every route after one has reported a change.
			updateBestNeeded |= routeDestinationNextHop.handleTimerTick();
		}

		if (updateBestNeeded) {
			determineBestDestinationNextHop();
		}
	}

	/**
	 * Requires a best route; without one this throws NullPointerException. The best route is no
	 * longer in nextHops, but it keeps supplying distance 7 and RSSI -128 to getNextHopDistance
	 * and getBackboneRouteEntry until updateFavoriteRoute adds a route. Returns the TRX
	 * reachability from before the call.
	 */
	public boolean updateCurrentRouteUnreachable() {
		boolean updateRoutingTable = isReachableByTrxAdapter();

		// We clear the current selected route by marking it unreachable
		this.bestDestinationNextHop.setDistance(UNREACHABLE_DISTANCE);
		this.bestDestinationNextHop.setRssi(-128);
		this.bestDestinationNextHop.setAge(0);
		this.bestDestinationNextHop.setNextHopAddress(new byte[3]);

		// And delete all other possible routes
		this.nextHops.clear();

		return updateRoutingTable;
	}

	public void updateNextHopReachability(byte[] hmipAddress,
			byte[] backboneAddress) {
		boolean updateBestNeeded = false;

		for (RouteDestinationNextHop routeDestinationNextHop : this.nextHops) {
			// Direct next hops keep a null address and never match, so only routes via another
			// router are marked unreachable here. Their timeouts keep running.
			if (hmipAddress != null
					&& Arrays.equals(
							routeDestinationNextHop.getNextHopAddress(),
							hmipAddress)) {
				updateBestNeeded = true;
				routeDestinationNextHop.setDistance(UNREACHABLE_DISTANCE);
			}

			if (backboneAddress != null
					&& Arrays.equals(
							routeDestinationNextHop.getNextHopAddress(),
							backboneAddress)) {
				updateBestNeeded = true;
				routeDestinationNextHop.setDistance(UNREACHABLE_DISTANCE);
			}
		}

		if (updateBestNeeded) {
			determineBestDestinationNextHop();
		}
	}
}
