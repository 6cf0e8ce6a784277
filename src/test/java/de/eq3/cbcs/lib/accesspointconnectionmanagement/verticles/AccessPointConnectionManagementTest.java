/*
 * Exercises the connection handler, the compound management handler and the idle-connection
 * watchdog together by sending event-bus messages and then reading the shared compound map, the
 * metric meters and the events the handlers publish. Each test deploys fresh handlers in start and
 * closes Vert.x in stop, so local maps and consumers do not carry over between tests. Handling is
 * asynchronous, so every check either polls with waitUntil or blocks on a collected queue.
 * Collectors are always opened before the message that should trigger them is sent.
 */
package de.eq3.cbcs.lib.accesspointconnectionmanagement.verticles;

import static de.eq3.cbcs.CoreTestSupport.assertNone;
import static de.eq3.cbcs.CoreTestSupport.await;
import static de.eq3.cbcs.CoreTestSupport.collect;
import static de.eq3.cbcs.CoreTestSupport.deploy;
import static de.eq3.cbcs.CoreTestSupport.next;
import static de.eq3.cbcs.CoreTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.codahale.metrics.SharedMetricRegistries;

import de.eq3.cbcs.lib.accesspointconnectionmanagement.model.AccessPointCompoundInformation;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.model.ShareableAccessPointBlackListItem;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.transfer.objects.AccessPointCompoundManagementAddRequest;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.transfer.objects.AccessPointCompoundManagementInitRequest;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.transfer.objects.AccessPointCompoundManagementRemoveRequest;
import de.eq3.cbcs.lib.accesspointwebsocketconnection.Constants;

import io.vertx.core.Vertx;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.eventbus.ReplyFailure;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;

import javax.management.ObjectName;

class AccessPointConnectionManagementTest {

    private static final String AP = "3014F711A0000000000000A1";
    private static final String MEMBER = "3014F711A0000000000000B2";

    /**
     * Kept as a field so that runWatchdog can call the private check on the same instance that is
     * deployed.
     */
    private final AccessPointConnectionWatchdog watchdog = new AccessPointConnectionWatchdog();
    private Vertx vertx;
    private LocalMap<String, AccessPointCompoundInformation> compounds;
    private BlockingQueue<Message<JsonObject>> checkConnection;

    @BeforeEach
    void start() {
        // All three handlers share one Vert.x, so their event-bus traffic and shared maps are
        // visible to the test.
        vertx = deploy(new AccessPointConnectionHandler(), new AccessPointCompoundManagementHandler(), watchdog);
        // Same local map name that the handlers write to, so the tests read handler state directly
        // without an event-bus round trip.
        compounds = vertx.sharedData().getLocalMap("shared.map.accesspointid.compoundinformation");
        // Opened once before any test sends, so a check event published early is still queued.
        checkConnection = collect(vertx, "/rfd/access.point/checkconnection/event");
    }

    @AfterEach
    void stop() {
        await(vertx.close());
    }

    /**
     * Fire-and-forget send: callers must wait on the map or on a queue before asserting.
     */
    private void connect(String sgtin, String handlerId, String protocolVersion) {
        vertx.eventBus().send("topic.accesspoint.connection.connected",
                new JsonObject().put("sgtin", sgtin).put("handlerId", handlerId).put("protocolVersion", protocolVersion));
    }

    /**
     * SharedMetricRegistries is static and survives vertx.close, so counts accumulate across
     * tests; callers compare with a value read first instead of an absolute count.
     */
    private long meter(String name) {
        return SharedMetricRegistries.getOrCreate("accesspointconnectionmanagement.metrics.registry").meter(name).getCount();
    }

    @Test
    void newAccessPointIsAcceptedAndItsDisconnectPublished() {
        long succeeded = meter("connection.succeeded");
        connect(AP, "h1", "4");
        // The map entry and its active handler id are filled asynchronously, so poll until h1 is
        // recorded.
        waitUntil(() -> compounds.get(AP) != null && "h1".equals(compounds.get(AP).getActiveAccessPointHandlerId()));
        AccessPointCompoundInformation compound = compounds.get(AP);
        assertEquals(AP, compound.getPrimaryAccessPointId());
        assertEquals(AP, compound.getActiveAccessPointSGTIN());
        assertEquals("4", compound.getActiveAccessPointProtocolVersion());
        assertEquals(succeeded + 1, meter("connection.succeeded"));

        BlockingQueue<Message<JsonObject>> disconnected = collect(vertx, "/rfd/access.point/disconnected/event");
        // A disconnect naming a handler id other than the active one must be ignored, so no event
        // is expected.
        vertx.eventBus().send("topic.accesspoint.connection.disconnected", new JsonObject().put("sgtin", AP).put("handlerId", "other"));
        assertNone(disconnected);
        vertx.eventBus().send("topic.accesspoint.connection.disconnected", new JsonObject().put("sgtin", AP).put("handlerId", "h1"));
        assertEquals(AP, next(disconnected).getString("sgtin"));
        // compound is the object read before the disconnect; these nulls show that the handler
        // clears the stored object in place rather than replacing the entry.
        assertNull(compound.getActiveAccessPointSGTIN());
        assertNull(compound.getActiveAccessPointHandlerId());
    }

    @Test
    void metricsLeaveJmxWhenTheHandlerStops() throws Exception {
        // Touching a meter makes sure the registry holds at least one metric before JMX is
        // queried.
        meter("connection.attempts");
        ObjectName metrics = new ObjectName("de.eq3.cbcs.lib.accesspointconnectionmanagement:*");
        assertFalse(ManagementFactory.getPlatformMBeanServer().queryNames(metrics, null).isEmpty());
        // Closing Vert.x undeploys the handlers; afterwards nothing may remain under the domain
        // pattern.
        await(vertx.close());
        assertTrue(ManagementFactory.getPlatformMBeanServer().queryNames(metrics, null).isEmpty());
    }

    @Test
    void blacklistedAndPersistedButNotLoadedAccessPointsAreTerminated() {
        // The blacklist entry must exist before connect, because the terminate request is the only
        // observable result.
        vertx.sharedData().getLocalMap("shared.map.accesspointid.blacklist").put(AP, new ShareableAccessPointBlackListItem("replaced"));
        BlockingQueue<Message<JsonObject>> terminated = collect(vertx, Constants.createTerminateTopic(AP, "h1"));
        connect(AP, "h1", "4");
        next(terminated);
        assertNull(compounds.get(AP));

        // MEMBER is not blacklisted but is now reported as persisted while it is absent from the
        // compound map, so it is terminated as well and no entry is created.
        vertx.eventBus().consumer("queue.accesspoint.persistence.check", message -> message.reply(true));
        BlockingQueue<Message<JsonObject>> terminatedMember = collect(vertx, Constants.createTerminateTopic(MEMBER, "h2"));
        connect(MEMBER, "h2", "4");
        next(terminatedMember);
        assertNull(compounds.get(MEMBER));
    }

    @Test
    void secondConnectionToActiveCompoundIsTerminatedAndActiveOneChecked() {
        connect(AP, "h1", "3");
        waitUntil(() -> compounds.get(AP) != null && compounds.get(AP).getActiveAccessPointSGTIN() != null);
        // The duplicate connection is on h2; its terminate topic differs from the active one on
        // h1.
        BlockingQueue<Message<JsonObject>> terminated = collect(vertx, Constants.createTerminateTopic(AP, "h2"));
        connect(AP, "h2", "3");
        next(terminated);
        // The check event for the still-active connection carries its stored protocol version "3",
        // not anything from the rejected attempt.
        JsonObject check = next(checkConnection);
        assertEquals(AP, check.getString("sgtin"));
        assertEquals("3", check.getString("protocolVersion"));
        assertEquals(AP, check.getString("primaryAccessPointId"));
        assertEquals("h1", compounds.get(AP).getActiveAccessPointHandlerId());

        BlockingQueue<Message<JsonObject>> terminatedActive = collect(vertx, Constants.createTerminateTopic(AP, "h1"));
        // The force disconnect names only the sgtin, yet the terminate goes to the active handler
        // h1.
        vertx.eventBus().send("topic.accesspoint.connection.force.disconnect", new JsonObject().put("sgtin", AP));
        next(terminatedActive);
    }

    @Test
    void compoundMembersAreAddedAndRemoved() {
        assertEquals(true, await(vertx.eventBus().request("/rfd/access.point/compound.management/init/request",
                JsonObject.mapFrom(new AccessPointCompoundManagementInitRequest(AP)))).body());
        BlockingQueue<Message<JsonObject>> added = collect(vertx, "/rfd/access.point/compound.management/added/event");
        long sent = System.currentTimeMillis();
        await(vertx.eventBus().request("/rfd/access.point/compound.management/add/request",
                JsonObject.mapFrom(new AccessPointCompoundManagementAddRequest(MEMBER, AP))));
        // After the add reply, both ids map to the same compound object.
        assertEquals(compounds.get(AP), compounds.get(MEMBER));
        assertEquals(MEMBER, next(added).getString("compoundMemberAccessPointId"));
        // The added event is expected roughly one second after the request; the 900 ms bound
        // leaves slack for timer jitter.
        assertTrue(System.currentTimeMillis() - sent >= 900, "added event before 1 s");

        // the member connects through the primary's compound, then is removed
        connect(MEMBER, "h3", "4");
        waitUntil(() -> MEMBER.equals(compounds.get(AP).getActiveAccessPointSGTIN()));
        BlockingQueue<Message<JsonObject>> removed = collect(vertx, "/rfd/access.point/compound.management/removed/event");
        BlockingQueue<Message<JsonObject>> terminated = collect(vertx, Constants.createTerminateTopic(MEMBER, "h3"));
        await(vertx.eventBus().request("/rfd/access.point/compound.management/remove/request",
                JsonObject.mapFrom(new AccessPointCompoundManagementRemoveRequest(MEMBER, AP))));
        assertEquals(AP, next(removed).getString("primaryAccessPointId"));
        next(terminated);
        assertNull(compounds.get(MEMBER));
        // the handler clears the active connection just after sending the terminate request
        waitUntil(() -> compounds.get(AP).getActiveAccessPointSGTIN() == null);
    }

    @Test
    void addToUnknownPrimaryFails() {
        // The 2000 ms send timeout bounds the wait, and handle passes on the failure (null on
        // success) instead of throwing.
        Throwable error = vertx.eventBus().request("/rfd/access.point/compound.management/add/request",
                JsonObject.mapFrom(new AccessPointCompoundManagementAddRequest(MEMBER, AP)), new DeliveryOptions().setSendTimeout(2000))
                .toCompletionStage().toCompletableFuture().handle((reply, failure) -> failure).join();
        // RECIPIENT_FAILURE means the handler failed the request itself, which is distinct from a
        // timeout or from having no consumer.
        assertEquals(ReplyFailure.RECIPIENT_FAILURE, ((ReplyException) error).failureType());
        assertNull(compounds.get(MEMBER));
    }

    private void runWatchdog() throws Exception {
        // Calls the private periodic check directly, so each test decides when it runs instead of
        // waiting for a timer.
        Method check = AccessPointConnectionWatchdog.class.getDeclaredMethod("checkConnectionIdleTimeout");
        check.setAccessible(true);
        check.invoke(watchdog);
    }

    @Test
    void watchdogChecksIdleConnectionsAfterIncludedCheckFromProtocolVersion4() throws Exception {
        connect(AP, "h1", "4");
        waitUntil(() -> compounds.get(AP) != null && compounds.get(AP).getActiveAccessPointSGTIN() != null);
        runWatchdog();
        // A connection that has just been made is not idle, so no check is sent.
        assertNone(checkConnection);

        // 9 * 60 * 1000 = 540000 ms, so the last incoming message is dated nine minutes back.
        compounds.get(AP).setLastIncomingTimestamp(System.currentTimeMillis() - 9 * 60 * 1000L);
        runWatchdog(); // nobody answers the included check
        // With protocol version 4 the watchdog first asks the included check; no consumer answers
        // it, so no check event follows.
        assertNone(checkConnection);

        BlockingQueue<Message<JsonObject>> included = collect(vertx, "/rfd/device/checkincluded/event");
        runWatchdog();
        Message<JsonObject> request = included.poll(5, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(AP, request.body().getString("accessPointId"));
        assertNone(checkConnection);
        request.reply(true);
        // The check event is sent only after the included request is answered with true.
        assertEquals(AP, next(checkConnection).getString("sgtin"));

        compounds.get(AP).setActiveAccessPointProtocolVersion("3");
        // Below version 4 the included request is skipped and the check event is sent straight
        // away.
        runWatchdog();
        assertEquals(AP, next(checkConnection).getString("sgtin"));
        assertNone(included);
    }
}
