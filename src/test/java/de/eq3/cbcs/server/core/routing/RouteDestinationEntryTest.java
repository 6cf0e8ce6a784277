/*
 * Checks how RouteDestinationEntry picks a favourite route to one destination, how timer ticks age
 * routes, and how unreachable routes and next hops are handled. route builds a candidate to
 * DESTINATION with an optional next hop, age, distance and RSSI. entry seeds an entry with the
 * first candidate and then offers both candidates to updateFavoriteRoute. Each candidate carries a
 * boolean flag, which the assertion messages call backbone.
 */
package de.eq3.cbcs.server.core.routing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.cbcs.protocol.hmip.backbone.BackboneRouteEntry;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;

import org.junit.jupiter.api.Test;

class RouteDestinationEntryTest {

    private static final byte[] OWN = { 0, 0, 1 };
    private static final byte[] DESTINATION = { 0x44, 0x55, 0x66 };
    private static final byte[] X = { 0x11, 0, 0 };
    private static final byte[] Y = { 0x22, 0, 0 };

    /** A route to DESTINATION, over nextHop (null: direct). */
    private static BackboneRouteEntry route(byte[] nextHop, int age, int distance, int rssi) throws Exception {
        BackboneRouteEntry route = new BackboneRouteEntry(DESTINATION);
        if (nextHop != null) {
            route.setNextHopEntry(new BackboneRouteEntry(nextHop));
        }
        route.setAge((byte) age);
        route.setDistance((byte) distance);
        route.setRssi(rssi);
        return route;
    }

    private static RouteDestinationEntry entry(BackboneRouteEntry first, boolean firstReceived, BackboneRouteEntry second, boolean secondReceived) {
        RouteDestinationEntry entry = new RouteDestinationEntry(first, firstReceived, OWN);
        entry.updateFavoriteRoute(first, firstReceived, OWN);
        entry.updateFavoriteRoute(second, secondReceived, OWN);
        return entry;
    }

    private static int age(RouteDestinationEntry entry) throws Exception {
        // The age is read from the route returned for the permanent listener mode.
        return entry.getBackboneRouteEntry(ListenerMode.PERMANENT_LISTENER).getAge();
    }

    @Test
    void bestRouteIsYoungestThenShorterThenBackboneThenRssi() throws Exception {
        // Age wins first: age 2 beats age 3 even though its distance, 4, is longer than 1.
        assertArrayEquals(Y, entry(route(X, 3, 1, -128), false, route(Y, 2, 4, -128), false).getNextHopAddress(), "younger");
        // At equal age, distance 2 beats 4.
        assertArrayEquals(Y, entry(route(X, 0, 4, -128), false, route(Y, 0, 2, -128), false).getNextHopAddress(), "clearly shorter");
        // When both RSSIs are known, 40 beats 60 even though its distance, 3, is longer than 2.
        assertArrayEquals(Y, entry(route(X, 0, 2, 60), false, route(Y, 0, 3, 40), false).getNextHopAddress(), "smaller RSSI");
        // With one RSSI unknown, distance decides, and 2 beats 3.
        assertArrayEquals(Y, entry(route(X, 0, 3, -128), false, route(Y, 0, 2, 50), false).getNextHopAddress(), "RSSI unknown: shorter");
        // At equal distance 2, the flagged route Y wins over X's better RSSI, and an entry using
        // such a route is not reachable by the TRX adapter.
        RouteDestinationEntry backbone = entry(route(X, 0, 2, 40), false, route(Y, 0, 2, 60), true);
        assertArrayEquals(Y, backbone.getNextHopAddress(), "equally long: backbone");
        assertFalse(backbone.isReachableByTrxAdapter());

        // A direct route of distance 1 wins, so the next hop is the destination itself.
        RouteDestinationEntry direct = entry(route(X, 0, 2, -128), false, route(null, 0, 1, -128), false);
        assertTrue(direct.isNextHop());
        assertArrayEquals(DESTINATION, direct.getNextHopAddress());
        // Offering a route already known returns false, meaning nothing changed.
        assertFalse(direct.updateFavoriteRoute(route(null, 0, 1, -128), false, OWN), "known route");
    }

    @Test
    void timerTicksAgeRoutesAndTimeOutDirectBackboneHops() throws Exception {
        // A flagged direct route wins, and X at distance 3 is kept as the other candidate.
        RouteDestinationEntry entry = entry(route(null, 0, 1, -128), true, route(X, 0, 3, -128), false);
        // Thirty ticks raise the age from 0 to 1.
        for (int tick = 1; tick <= 30; tick++) {
            entry.handleTimerTick();
        }
        assertEquals(1, age(entry));
        for (int tick = 31; tick <= 180; tick++) {
            entry.handleTimerTick();
        }
        // By tick 180 the flagged direct route has timed out, and X with distance 3 has taken
        // over.
        assertArrayEquals(X, entry.getNextHopAddress(), "timed out in the tick the age grew");
        assertEquals(3, entry.getNextHopDistance());
    }

    @Test
    void unreachableRouteIsClearedAndReplaced() throws Exception {
        // Neither route is flagged, and X at distance 2 is the favourite.
        RouteDestinationEntry entry = entry(route(X, 0, 2, 40), false, route(Y, 0, 4, 40), false);
        // A non-flagged route can be marked unreachable, which sets its distance to
        // UNREACHABLE_DISTANCE and its RSSI to -128.
        assertTrue(entry.updateCurrentRouteUnreachable(), "route of the access point itself");
        assertEquals(RouteDestinationEntry.UNREACHABLE_DISTANCE, entry.getNextHopDistance());
        assertEquals(-128, entry.getNextHopRssi());
        // Offering Y again is accepted as a change, which the message explains by the other routes
        // having been dropped.
        assertTrue(entry.updateFavoriteRoute(route(Y, 0, 4, 40), false, OWN), "all other routes were dropped");
        assertArrayEquals(Y, entry.getNextHopAddress());

        // With both routes flagged, marking the current route unreachable is refused.
        assertFalse(entry(route(X, 0, 2, 40), true, route(Y, 0, 2, 40), true).updateCurrentRouteUnreachable(), "backbone route");
    }

    @Test
    void unreachableNextHopHandsOverToTheOtherRoute() throws Exception {
        RouteDestinationEntry entry = entry(route(X, 0, 2, -128), false, route(Y, 0, 4, -128), false);
        assertArrayEquals(X, entry.getNextHopAddress());
        // A null first argument and an unrelated address leave the next hop at X.
        entry.updateNextHopReachability(null, new byte[] { 0x33, 0, 0 });
        assertArrayEquals(X, entry.getNextHopAddress());
        // Marking X unreachable hands the entry over to Y.
        entry.updateNextHopReachability(X, null);
        assertArrayEquals(Y, entry.getNextHopAddress());
    }
}
