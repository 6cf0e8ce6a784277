/*
 * Tests ShareableHMIPAccessPoint on its own Vert.x: the cyclic timeout check that starts on
 * connect and stops on disconnect, a stored cyclic timeout used at startup, which devices count
 * for hasDevices, and which devices are picked as radio access controllers. Devices are built
 * through CoreTestSupport with the given channel-0 parameter names.
 */
package de.eq3.cbcs.server.core.devicemanagement;

import static de.eq3.cbcs.CoreTestSupport.await;
import static de.eq3.cbcs.CoreTestSupport.channel;
import static de.eq3.cbcs.CoreTestSupport.collect;
import static de.eq3.cbcs.CoreTestSupport.settings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.cbcs.CoreTestSupport;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;

import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

class ShareableHMIPAccessPointTest {

    private static final String AP = "3014F711A0000000000000A1";

    /**
     * JUnit creates a new instance for each test by default, so each test gets its own Vert.x and
     * access point, which stop closes.
     */
    private final Vertx vertx = Vertx.vertx();
    private final ShareableHMIPAccessPoint ap = new ShareableHMIPAccessPoint(vertx, AP);

    @AfterEach
    void stop() {
        await(vertx.close());
    }

    private ShareableHMIPDevice add(String id, ListenerMode mode, String... channel0Parameters) {
        ShareableHMIPDevice device = CoreTestSupport.device(vertx, id, mode, channel(null, channel0Parameters));
        ap.addDevice(device);
        return device;
    }

    @Test
    void connectedAccessPointChecksItsCyclicListenersUntilDisconnected() throws Exception {
        // No start delay and a one-second cycle and interval, so the check fires within the poll
        // window.
        settings("CyclicTimeout.TimerStartMaxDelay", "0", "CyclicTimeout.TimerCycleTime", "1", "CyclicTimeout.Interval", "1");
        ShareableHMIPDevice cyclic = add("CYCLIC", ListenerMode.CYCLIC_LISTENER, "UNREACH");
        ShareableHMIPDevice permanent = add("PERMANENT", ListenerMode.PERMANENT_LISTENER, "UNREACH");
        // An interval setting of "1" gives 1000 ms; a permanent listener gets 0 and is not
        // checked.
        assertEquals(1000, cyclic.getCyclicTimeoutInterval());
        assertEquals(0, permanent.getCyclicTimeoutInterval());
        // Five seconds of silence exceeds the 1000 ms interval; the permanent device at timestamp
        // 0 is older still but is not reported because its interval is 0.
        cyclic.setLastReceptionTimestamp(System.currentTimeMillis() - 5000);
        permanent.setLastReceptionTimestamp(0);
        BlockingQueue<Message<JsonObject>> notifications = collect(vertx, "backend.notification.hmip");

        ap.setConnected(true);
        // Connecting records FALSE for this access point in the live-update map.
        assertEquals(Boolean.FALSE, vertx.sharedData().getLocalMap("transaction.management.live.update.in.progress").get(AP));
        Message<JsonObject> unreach = notifications.poll(5, TimeUnit.SECONDS);
        assertNotNull(unreach);
        assertEquals("CYCLIC", unreach.body().getString("deviceId"));
        assertEquals(true, cyclic.getChannel(0).getParameterValue("UNREACH").getValue());

        ap.setConnected(false);
        cyclic.getChannel(0).setParameterValue("UNREACH", 0, false);
        // The cyclic device is still stale, so a notification within 1.5 s (more than one cycle)
        // would mean the check had kept running after the disconnect.
        assertNull(notifications.poll(1500, TimeUnit.MILLISECONDS));
    }

    @Test
    void storedCyclicTimeoutWinsAtStartup() {
        ShareableHMIPDevice device = CoreTestSupport.device(vertx, "CYCLIC", ListenerMode.CYCLIC_LISTENER, channel(null));
        // The stored cyclicTimeout of 4711 takes the place of the configured interval.
        ap.addExistingDevice(device, new JsonObject().put("cyclicTimeout", 4711L));
        assertEquals(4711, device.getCyclicTimeoutInterval());
        assertTrue(ap.getDeviceMap().containsKey("CYCLIC"));
    }

    @Test
    void hasDevicesCountsIncludedDevicesOtherThanItself() {
        assertFalse(ap.hasDevices());
        add(AP, ListenerMode.PERMANENT_LISTENER);
        add("NEW", ListenerMode.PERMANENT_LISTENER).setInclusionState(InclusionState.NOT_INCLUDED);
        // Neither the access point itself nor a device that is not included counts.
        assertFalse(ap.hasDevices());
        add("D1", ListenerMode.CYCLIC_LISTENER);
        assertTrue(ap.hasDevices());
    }

    @Test
    void radioAccessControllersArePermanentListenersWithKeypress() {
        ShareableHMIPDevice controller = add("RAC", ListenerMode.PERMANENT_LISTENER, "ACCESS_POINT_KEYPRESS");
        add("SLEEPY", ListenerMode.CYCLIC_LISTENER, "ACCESS_POINT_KEYPRESS");
        add("PLAIN", ListenerMode.PERMANENT_LISTENER);
        // Only a permanent listener that has the ACCESS_POINT_KEYPRESS parameter qualifies; the
        // cyclic one with the same parameter does not.
        assertEquals(List.of(controller), ap.getRadioAccessController());
    }
}
