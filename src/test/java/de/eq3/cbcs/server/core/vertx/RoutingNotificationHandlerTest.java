/*
 * Checks RoutingNotificationHandler, which reacts to access point notifications about routed
 * frames. Each test deploys the handler on a fresh Vert.x instance and puts the access point, a
 * route manager and a routing response manager into shared local maps under the AP id. It then
 * adds a distance-1 route to DESTINATION and response entries 7, 8 and 9 from SOURCE to
 * DESTINATION. A timeout from the routing caller must queue DESTINATION_UNREACHABLE back to the
 * source, drop the entry, mark the route and announce the change. An acknowledgement only drops
 * the entry, and other callers change nothing.
 */
package de.eq3.cbcs.server.core.vertx;

import static de.eq3.cbcs.CoreTestSupport.await;
import static de.eq3.cbcs.CoreTestSupport.collect;
import static de.eq3.cbcs.CoreTestSupport.deploy;
import static de.eq3.cbcs.CoreTestSupport.next;
import static de.eq3.cbcs.CoreTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.cbcs.protocol.hmip.backbone.BackboneRouteEntry;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPHeader;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPType;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.routing.RouteDestinationEntry;
import de.eq3.cbcs.server.core.routing.RoutingResponseEntry;
import de.eq3.cbcs.server.core.routing.ShareableRouteManager;
import de.eq3.cbcs.server.core.routing.ShareableRoutingResponseManager;
import de.eq3.cbcs.server.core.transaction.TransactionManagement;
import de.eq3.cbcs.transaction.hmip.HmipTransaction;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.Vertx;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Queue;

class RoutingNotificationHandlerTest {

    private static final String AP = "3014F711A0000000000000A1";
    private static final byte[] SOURCE = { 0x11, 0x22, 0x33 };
    private static final byte[] DESTINATION = { 0x44, 0x55, 0x66 };

    private Vertx vertx;
    /**
     * JUnit creates a new test instance per test by default, so each test gets empty managers.
     */
    private ShareableRouteManager routes = new ShareableRouteManager();
    private ShareableRoutingResponseManager responses = new ShareableRoutingResponseManager();
    private Queue<HmipTransaction> transactions;

    @BeforeEach
    void start() throws Exception {
        vertx = deploy(new RoutingNotificationHandler());
        vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints").put(AP, new ShareableHMIPAccessPoint(vertx, AP));
        vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints.route.management").put(AP, routes);
        vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints.routint.response.management").put(AP, responses);
        BackboneRouteEntry route = new BackboneRouteEntry(DESTINATION);
        route.setDistance((byte) 1);
        // Distance 1 is the baseline that the second test expects to remain unchanged.
        routes.updateRoutingTable(route, false, SOURCE);
        // Entry 7 serves the timeout test, 8 the acknowledgement, and 9 the notification from a
        // foreign caller.
        for (int requestId = 7; requestId <= 9; requestId++) {
            responses.addRouteResponseEntry(requestId, new RoutingResponseEntry(SOURCE, DESTINATION));
        }
        transactions = TransactionManagement.getTransactionQueue(vertx, AP);
    }

    @AfterEach
    void stop() {
        await(vertx.close());
    }

    private void notify(String callerId, int requestId, BackendNotificationType type) {
        vertx.eventBus().publish("backend.notification.hmip", new AccessPointNotificationDTO(AP, callerId, requestId, type).toJson());
    }

    @Test
    void unreachableRoutedFrameSendsDestinationUnreachableAndMarksTheRoute() throws Exception {
        // The collector subscribes before the notification is published, so the change message
        // cannot be missed.
        var changed = collect(vertx, ShareableRouteManager.ROUTING_TABLE_CHANGED_ADDRESS);
        notify(RoutingNotificationHandler.ROUTING_CALLER_ID, 7, BackendNotificationType.TIMEOUT);
        // The handler reacts on the event bus, so the test waits until something has been queued.
        waitUntil(() -> !transactions.isEmpty());
        HmipTransaction unreachable = transactions.poll();
        assertEquals(ICMPType.DESTINATION_UNREACHABLE, ((ICMPHeader) unreachable.getFrame().getHeader()).getFrameType());
        assertArrayEquals(SOURCE, unreachable.getDestinationAddress());
        // The unreachable frame carries the three-byte destination address as its payload.
        assertArrayEquals(DESTINATION, unreachable.getFrame().getPayload());
        assertEquals(null, responses.getRouteResponseEntry(7));
        assertEquals(RouteDestinationEntry.UNREACHABLE_DISTANCE, routes.getRouteDestinationEntry(DESTINATION).getNextHopDistance());
        assertEquals(AP, next(changed).getString("accessPointId"));
    }

    @Test
    void answersOnlyRemoveTheEntryAndOtherCallersAreIgnored() {
        // The foreign notification is published before the acknowledgement, so once entry 8 is
        // gone the handler has already seen it and entry 9 can be checked.
        notify("someone", 9, BackendNotificationType.UNREACH);
        notify(RoutingNotificationHandler.ROUTING_CALLER_ID, 8, BackendNotificationType.RESPONSE_ACK);
        waitUntil(() -> responses.getRouteResponseEntry(8) == null);
        assertNotNull(responses.getRouteResponseEntry(9));
        assertTrue(transactions.isEmpty());
        // The route keeps distance 1 because neither notification touched it.
        assertEquals(1, routes.getRouteDestinationEntry(DESTINATION).getNextHopDistance());
    }
}
