/*
 * Drives the static notification helpers of VertxNotificationUtil against devices built with
 * CoreTestSupport, using a fresh Vert.x instance per test, and reads each notification off the
 * backend notification address in the order it was sent. The helpers both change device or access
 * point state and publish a notification, so each test checks the message and also the stored
 * value. Because the util keeps its settings in static fields, reload rewrites the settings and
 * clears those fields. stop puts back unchanged-status on and transaction off before closing
 * Vert.x, so later tests start from the same settings.
 */
package de.eq3.cbcs.server.core.vertx;

import static de.eq3.cbcs.CoreTestSupport.assertNone;
import static de.eq3.cbcs.CoreTestSupport.await;
import static de.eq3.cbcs.CoreTestSupport.channel;
import static de.eq3.cbcs.CoreTestSupport.collect;
import de.eq3.cbcs.CoreTestSupport;
import static de.eq3.cbcs.CoreTestSupport.next;
import static de.eq3.cbcs.CoreTestSupport.settings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.eq3.cbcs.devicedescription.ChannelType;
import de.eq3.cbcs.devicemanagement.HMIPChannel;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;

import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

class VertxNotificationUtilTest {

    private static final String AP = "3014F711A0000000000000A1";

    private Vertx vertx;
    /**
     * Filled by collect from the notification address and drained with next and assertNone, so
     * every test has to consume each notification it causes.
     */
    private BlockingQueue<Message<JsonObject>> notifications;

    @BeforeEach
    void start() {
        vertx = Vertx.vertx();
        notifications = collect(vertx, "backend.notification.hmip");
    }

    @AfterEach
    void stop() throws Exception {
        // This runs before Vert.x closes, so a test that changed the settings, like the channel
        // status test, cannot leak them into the tests that follow.
        reload("Notify.Unchanged.Status", "true", "Notify.Channel.Status.Transaction", "false");
        await(vertx.close());
    }

    /** The settings are read once; a changed settings file takes effect on the next start. */
    private static void reload(String... keysAndValues) throws Exception {
        settings(keysAndValues);
        // notifyChannelStatusAtomic is cleared as well, even though no key for it is passed here,
        // so none of the three cached values survives the reload.
        for (String name : new String[] { "notifyUnchangedStatus", "notifyChannelStatusAtomic", "notifyChannelStatusTransaction" }) {
            Field field = VertxNotificationUtil.class.getDeclaredField(name);
            field.setAccessible(true);
            // A static field is set with a null target; nulling it drops the value read from the
            // earlier settings.
            field.set(null, null);
        }
    }

    private ShareableHMIPDevice device(String id, HMIPChannel... channels) {
        // Every device in this class is a permanent listener; only the id and channels vary.
        return CoreTestSupport.device(vertx, id, ListenerMode.PERMANENT_LISTENER, channels);
    }

    @Test
    void unreachAndBurstWarningAreSetOnChannel0AndNotified() {
        // Channel 0 has no type and holds both UNREACH and BURST_LIMIT_WARNING, because both
        // helpers write to channel 0.
        ShareableHMIPDevice device = device("D1", channel(null, "UNREACH", "BURST_LIMIT_WARNING"));
        VertxNotificationUtil.setDeviceToUnreach(vertx, AP, "D1");
        JsonObject unreach = next(notifications);
        assertEquals("RECEIVED_STATUS_DATA", unreach.getString("notificationType"));
        assertEquals("D1", unreach.getString("deviceId"));
        assertEquals(0, unreach.getInteger("channelIndex"));
        assertEquals(new JsonObject().put("UNREACH", true), unreach.getJsonObject("values"));
        assertEquals(true, device.getChannel(0).getParameterValue("UNREACH").getValue());

        VertxNotificationUtil.setDeviceToBurstWarnLimit(vertx, AP, "D1", true);
        assertEquals(new JsonObject().put("BURST_LIMIT_WARNING", true), next(notifications).getJsonObject("values"));
        assertEquals(true, device.getChannel(0).getParameterValue("BURST_LIMIT_WARNING").getValue());

        // For an id with no device, the test expects no notification at all.
        VertxNotificationUtil.setDeviceToUnreach(vertx, AP, "unknown");
        assertNone(notifications);
    }

    @Test
    void channelStatusKeepsOnlyTheChannelsParametersAndUnchangedValuesAsSet() throws Exception {
        // Channel 1 is a dimmer that has only LEVEL, so COLOR in the values below is not one of
        // its parameters.
        ShareableHMIPDevice device = device("D1", channel(null), channel(ChannelType.DIMMER_TRANSMITTER, "LEVEL"));
        Map<String, Object> values = new HashMap<>();
        values.put("LEVEL", 0.5);
        values.put("COLOR", 3);
        VertxNotificationUtil.tryToSetDeviceChannelStatusAndNotify(vertx, AP, "D1", 1, values);
        JsonObject status = next(notifications);
        assertEquals(1, status.getInteger("channelIndex"));
        assertEquals(new JsonObject().put("LEVEL", 0.5), status.getJsonObject("values"));
        // COLOR is left out of both the notification and the channel, because only the channel's
        // own parameters are kept.
        assertNull(device.getChannel(1).getParameterValue("COLOR"));

        // The same 0.5 is sent again; with Notify.Unchanged.Status true, an unchanged value is
        // still notified.
        VertxNotificationUtil.tryToSetDeviceChannelStatusAndNotify(vertx, AP, "D1", 1, values);
        assertEquals(0.5, next(notifications).getJsonObject("values").getDouble("LEVEL"));

        // With unchanged-status notification off and transactions on, the cleared fields make the
        // helper read these new settings.
        reload("Notify.Unchanged.Status", "false", "Notify.Channel.Status.Transaction", "true");
        VertxNotificationUtil.tryToSetDeviceChannelStatusAndNotify(vertx, AP, "D1", 1, values);
        // LEVEL is still 0.5 on the channel, so nothing is notified.
        assertNone(notifications);
        values.put("LEVEL", 0.7);
        // A changed value gives two notifications: the plain status first, then a transaction
        // whose channels object is keyed by the channel index as a string, here "1".
        VertxNotificationUtil.tryToSetDeviceChannelStatusAndNotify(vertx, AP, "D1", 1, values);
        assertEquals("RECEIVED_STATUS_DATA", next(notifications).getString("notificationType"));
        JsonObject transaction = next(notifications);
        assertEquals("RECEIVED_STATUS_DATA_TRANSACTION", transaction.getString("notificationType"));
        assertEquals(0.7, transaction.getJsonObject("channels").getJsonObject("1").getDouble("LEVEL"));
        // LEVEL is reset to an entry with a null value, so the same 0.7 counts as a change and is
        // notified again, even with unchanged-status notification off.
        device.getChannel(1).setParameterValue("LEVEL", 0, null); // an entry that holds no value yet
        VertxNotificationUtil.tryToSetDeviceChannelStatusAndNotify(vertx, AP, "D1", 1, values);
        assertEquals(0.7, next(notifications).getJsonObject("values").getDouble("LEVEL"));
        // This consumes the transaction notification that follows the status notification.
        next(notifications);

        // The device has no channel 2, so the test expects no notification.
        VertxNotificationUtil.tryToSetDeviceChannelStatusAndNotify(vertx, AP, "D1", 2, values);
        assertNone(notifications);
    }

    @Test
    void configurationPendingIsNotifiedAndSetWhereTheDeviceHasIt() {
        // The device is added to an access point so the pending notification can carry
        // accessPointId.
        ShareableHMIPAccessPoint ap = new ShareableHMIPAccessPoint(vertx, AP);
        ShareableHMIPDevice device = device("D1", channel(null, "CONFIG_PENDING"));
        ap.addDevice(device);
        // The pending flag is set before the call, and the notification at 173 reports it as true.
        device.setConfigurationTransmissionPending(true);
        VertxNotificationUtil.createAndSendConfigPending(vertx, device);
        JsonObject pending = next(notifications);
        assertEquals("DEVICE_CONFIGURATION_PENDING_CHANGED", pending.getString("notificationType"));
        assertEquals(AP, pending.getString("accessPointId"));
        assertEquals(true, pending.getBoolean("configurationPending"));
        // A device that has CONFIG_PENDING on channel 0 also gets a status notification, and the
        // value is stored on the channel.
        assertEquals(new JsonObject().put("CONFIG_PENDING", true), next(notifications).getJsonObject("values"));
        assertEquals(true, device.getChannel(0).getParameterValue("CONFIG_PENDING").getValue());

        // D2 has no CONFIG_PENDING parameter, so it gets only the pending-changed notification.
        ShareableHMIPDevice without = device("D2", channel(null));
        ap.addDevice(without);
        VertxNotificationUtil.createAndSendConfigPending(vertx, without);
        assertEquals("DEVICE_CONFIGURATION_PENDING_CHANGED", next(notifications).getString("notificationType"));
        assertNone(notifications);
    }

    @Test
    void dutyCycleOfAccessPointIsTheHighestOfAdapterAndRouters() {
        ShareableHMIPAccessPoint ap = new ShareableHMIPAccessPoint(vertx, AP);
        // With no adapter device and no routers there is no duty cycle to aggregate, and the test
        // expects no notification.
        VertxNotificationUtil.setAndNotifyAggregatedAccessPointDutyCycleValue(vertx, null, ap);
        assertNone(notifications);

        // The device whose id equals the access point id holds the adapter's duty cycle; the
        // routers R1 and R2 hold theirs on channel 0 as well.
        device(AP, channel(null, "DUTY_CYCLE_LEVEL")).getChannel(0).setParameterValue("DUTY_CYCLE_LEVEL", 0, 10.0);
        device("R1", channel(null, "DUTY_CYCLE_LEVEL")).getChannel(0).setParameterValue("DUTY_CYCLE_LEVEL", 0, 30.0);
        device("R2", channel(null, "DUTY_CYCLE_LEVEL")).getChannel(0).setParameterValue("DUTY_CYCLE_LEVEL", 0, 20.0);
        // Routers count only once their ids are in getRouterIds.
        ap.getRouterIds().add("R1");
        ap.getRouterIds().add("R2");
        VertxNotificationUtil.setAndNotifyAggregatedAccessPointDutyCycleValue(vertx, null, ap);
        JsonObject dutyCycle = next(notifications);
        assertEquals("DUTY_CYCLE_EVENT", dutyCycle.getString("notificationType"));
        // The highest of 10, 30 and 20 is 30, which goes into both the notification and the access
        // point.
        assertEquals(30f, dutyCycle.getFloat("dutyCycle"));
        assertEquals(30f, ap.getDutyCycle());

        // With 50 passed in, both the notification and the access point carry 50.
        VertxNotificationUtil.setAndNotifyAggregatedAccessPointDutyCycleValue(vertx, 50f, ap);
        assertEquals(50f, next(notifications).getFloat("dutyCycle"));
        assertEquals(50f, ap.getDutyCycle());
    }
}
