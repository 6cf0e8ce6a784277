package de.eq3.cbcs.server.core.routing;

/**
 * One candidate route to a destination: either a direct next hop with no address, or a route via
 * the router at nextHopAddress.
 */
public class RouteDestinationNextHop {
	/*
	 * Timeout in timer ticks for routes that are not a direct backbone next
	 * hop
	 */
	private static final int DEFAULT_TIMEOUT_VALUE = 259200;

	/* Timeout in timer ticks for direct next hops received via backbone */
	private static final int BACKBONE_TIMEOUT_VALUE = 180;

	private boolean nextHop;

	/**
	 * True if this route was received via the backbone
	 */
	private boolean backbone;

	/**
	 * The age of this entry. It is incremented periodically up to 15.
	 */
	private int age;

	/** The distance of this entry. */
	private int distance;

	/**
	 * The RSSI of this route. -128 (0x80) for RSSI not known.
	 */
	private int rssi;

	/**
	 * The backbone key of the next hop
	 */
	private byte[] nextHopAddress;

	/**
	 * Remaining timer ticks until this route becomes unreachable. The counter
	 * is reset in case of an update
	 */
	private int timeoutValue = DEFAULT_TIMEOUT_VALUE;

	/**
	 * Used for aging incrementation. The age is incremented every 30 timer
	 * ticks of an entry
	 */
	private int ageIncrementCounter = 0;

	public RouteDestinationNextHop(boolean backbone, int age, int distance,
			int rssi) {
		this.nextHop = true;
		this.backbone = backbone;
		this.age = age;
		this.distance = distance;
		this.rssi = rssi;
		this.nextHopAddress = null;
		resetTimeout();
	}

	public RouteDestinationNextHop(boolean backbone, int age, int distance,
			int rssi, byte[] nextHopAddress) {
		this.nextHop = false;
		this.backbone = backbone;
		this.age = age;
		this.distance = distance;
		this.rssi = rssi;
		this.nextHopAddress = nextHopAddress;
		resetTimeout();
	}

	public boolean isNextHop() {
		return nextHop;
	}

	public void setNextHop(boolean nextHop) {
		this.nextHop = nextHop;
	}

	public boolean isBackbone() {
		return backbone;
	}

	public void setBackbone(boolean backbone) {
		this.backbone = backbone;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public int getRssi() {
		return rssi;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	public byte[] getNextHopAddress() {
		return nextHopAddress;
	}

	public void setNextHopAddress(byte[] nextHopAddress) {
		this.nextHopAddress = nextHopAddress;
	}

	/**
	 * Only direct next hops received via the backbone get the 180-tick timeout. Both flags must be
	 * set before calling this.
	 */
	public void resetTimeout() {
		if (this.backbone && this.nextHop) {
			this.timeoutValue = BACKBONE_TIMEOUT_VALUE;
		} else {
			this.timeoutValue = DEFAULT_TIMEOUT_VALUE;
		}
		this.ageIncrementCounter = 0;
	}

	/**
	 * Returns true when the route has timed out. Once expired, the timeout stays at 0, so every
	 * later tick reports it again and resets distance to UNREACHABLE_DISTANCE.
	 */
	public boolean handleTimerTick() {
		boolean determineBestNeeded = false;

		// Count down the timeout of this route
		this.timeoutValue--;

		if (this.timeoutValue <= 0) {
			this.timeoutValue = 0;
			this.distance = RouteDestinationEntry.UNREACHABLE_DISTANCE;
			determineBestNeeded = true;
		}

		// Age incrementation.
		this.ageIncrementCounter++;

		// Without updates, age goes from 0 to 15 after 450 ticks (15 steps of 30). After that the
		// counter keeps rising but the age stays at 15.
		if ((this.ageIncrementCounter >= 30) && (this.age < 15)) {
			this.age++;
			this.ageIncrementCounter = 0;

			// The best route is not redetermined when only the age has been
			// incremented, but still when the route has timed out
			determineBestNeeded = (this.timeoutValue == 0);
		}

		return determineBestNeeded;
	}
}
