/*
 * Checks how compressed ICMP frames are handled: a destination-unreachable frame marks its route
 * unreachable and drops queued transactions to that address, and a neighbor solicitation queues a
 * neighbor advertisement back to the sender. Both tests share one Vert.x instance, an access point
 * named "AP", and the transaction queue TransactionManagement keeps under that name. The instance
 * is closed after each test so the next test starts with an empty queue.
 */
package de.eq3.cbcs.server.core.framehandling;

import static de.eq3.cbcs.CoreTestSupport.await;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.eq3.cbcs.protocol.hmip.backbone.BackboneRouteEntry;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPFrame;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPHeader;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPType;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.routing.RouteDestinationEntry;
import de.eq3.cbcs.server.core.routing.ShareableRouteManager;
import de.eq3.cbcs.server.core.task.TransactionTaskFactory;
import de.eq3.cbcs.server.core.transaction.TransactionManagement;
import de.eq3.cbcs.transaction.hmip.HmipTransaction;

import io.vertx.core.Vertx;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.Queue;

class CompressedICMPHandlerTest {

    private static final byte[] OWN = { 0x00, 0x00, 0x01 };
    private static final byte[] UNREACHABLE = { 0x44, 0x55, 0x66 };
    private static final byte[] OTHER = { 0x11, 0x22, 0x33 };

    private final Vertx vertx = Vertx.vertx();
    private final ShareableHMIPAccessPoint ap = new ShareableHMIPAccessPoint(vertx, "AP");
    /**
     * The queue is looked up by the access point id, so transactions queued through
     * TransactionManagement for ap appear here; the assertions below read it directly.
     */
    private final Queue<HmipTransaction> transactions = TransactionManagement.getTransactionQueue(vertx, "AP");

    @AfterEach
    void stop() {
        await(vertx.close());
    }

    @Test
    void destinationUnreachableUpdatesRouteAndDropsTransactionsToIt() throws Exception {
        ShareableRouteManager routes = new ShareableRouteManager();
        BackboneRouteEntry route = new BackboneRouteEntry(UNREACHABLE);
        // A finite distance gives the handler an existing route that it must overwrite with
        // UNREACHABLE_DISTANCE.
        route.setDistance((byte) 2);
        routes.updateRoutingTable(route, false, OWN);
        // Two echo requests are queued, caller "A" to the unreachable address and caller "B" to
        // OTHER; only "B" may remain after handling.
        TransactionManagement.queueTransaction(vertx, TransactionTaskFactory.createIcmpTransaction(ap, UNREACHABLE, ICMPType.ECHO_REQUEST, false, "A", null, (byte) 0));
        TransactionManagement.queueTransaction(vertx, TransactionTaskFactory.createIcmpTransaction(ap, OTHER, ICMPType.ECHO_REQUEST, false, "B", null, (byte) 0));

        // The header names UNREACHABLE first and OWN second, matching the route entry and the
        // transaction that the assertions expect to be affected.
        CompressedICMPHandler.handleCompressedICMPFrame(ap, new ICMPFrame(new ICMPHeader(UNREACHABLE, OWN, ICMPType.DESTINATION_UNREACHABLE)), vertx, routes);

        assertEquals(RouteDestinationEntry.UNREACHABLE_DISTANCE, routes.getRouteDestinationEntry(UNREACHABLE).getNextHopDistance());
        assertEquals(1, transactions.size());
        assertEquals("B", transactions.peek().getCallerId());
    }

    @Test
    void neighborSolicitationQueuesNeighborAdvertisementWithOverride() throws Exception {
        // The route manager is null here, so handling a neighbor solicitation must not use it at
        // all.
        CompressedICMPHandler.handleCompressedICMPFrame(ap, new ICMPFrame(new ICMPHeader(OTHER, OWN, ICMPType.NEIGHBOR_SOLICITATION)), vertx, null);

        HmipTransaction advertisement = transactions.poll();
        assertEquals("AP", advertisement.getAccessPointId());
        assertEquals(ICMPType.NEIGHBOR_ADVERTISEMENT, ((ICMPHeader) advertisement.getFrame().getHeader()).getFrameType());
        assertArrayEquals(OTHER, advertisement.getDestinationAddress());
        // The advertisement payload is compared byte for byte, so any change in how the handler
        // builds it fails this test.
        assertArrayEquals(new byte[] { (byte) 0xE0, 0x01 }, advertisement.getFrame().getPayload());
    }
}
