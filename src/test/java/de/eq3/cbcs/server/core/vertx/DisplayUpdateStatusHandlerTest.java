/*
 * Checks DisplayUpdateStatusHandler: once a display channel is registered over the event bus,
 * status values reported by a linked actor become DEVICE_VALUE_SET commands on
 * "backend.command.hmip". Each command writes a text into the display's DISPLAY_DATA_STRING. start
 * deploys the handler, collects commands, registers an access point, creates a display and an
 * actor device, links the actor to the display channel and sends the registration. shown reports
 * one value through VertxNotificationUtil and returns the text of the next command, after checking
 * that it targets display channel 1. The tests cover percent text, processing state, shading
 * inversion, switch state, unset partners and unregistration.
 */
package de.eq3.cbcs.server.core.vertx;

import static de.eq3.cbcs.CoreTestSupport.assertNone;
import static de.eq3.cbcs.CoreTestSupport.await;
import static de.eq3.cbcs.CoreTestSupport.channel;
import static de.eq3.cbcs.CoreTestSupport.collect;
import static de.eq3.cbcs.CoreTestSupport.deploy;
import static de.eq3.cbcs.CoreTestSupport.next;
import static de.eq3.cbcs.CoreTestSupport.settings;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.eq3.cbcs.CoreTestSupport;
import de.eq3.cbcs.devicedescription.ChannelType;
import de.eq3.cbcs.devicemanagement.HMIPChannel;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.interfacedefinition.endpoints.RFDDisplayUpdateStatusRegistrationRequest;
import de.eq3.cbcs.server.core.interfacedefinition.endpoints.RFDDisplayUpdateStatusUnregistrationRequest;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelsValuesNotificationDTO;

import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.concurrent.BlockingQueue;

class DisplayUpdateStatusHandlerTest {

    private static final String AP = "3014F711A0000000000000A1";

    private Vertx vertx;
    private BlockingQueue<Message<JsonObject>> commands;
    private ShareableHMIPDevice display;

    private void start(String actorId, ChannelType type, String parameter) {
        // Each start deploys on a fresh Vert.x instance, so a test that starts twice must stop in
        // between.
        vertx = deploy(new DisplayUpdateStatusHandler());
        commands = collect(vertx, "backend.command.hmip");
        // The access point is placed in the shared local map under its id before any device is
        // created.
        vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints").put(AP, new ShareableHMIPAccessPoint(vertx, AP));
        HMIPChannel displayChannel = channel(null, "DISPLAY_DATA_STRING");
        // channel(null) takes index 0, so the display channel is index 1, the index registered and
        // asserted below.
        display = CoreTestSupport.device(vertx, "DISPLAY", ListenerMode.PERMANENT_LISTENER, channel(null), displayChannel);
        // a virtual receiver channel stands for the transmitter channel before it
        CoreTestSupport.device(vertx, actorId, ListenerMode.PERMANENT_LISTENER, channel(null), channel(type, parameter, "PROCESS"),
                channel(ChannelType.SWITCH_VIRTUAL_RECEIVER));
        displayChannel.getLinkPartners().add(new LinkPartner(actorId, 2));
        // The registration names channel 1 of DISPLAY; send delivers it to a single consumer.
        vertx.eventBus().send("/rfd/display/update/status/register/request",
                JsonObject.mapFrom(new RFDDisplayUpdateStatusRegistrationRequest(AP, "DISPLAY", 1)));
    }

    @AfterEach
    void stop() {
        await(vertx.close());
    }

    /** The actor reports a value, the way VertxNotificationUtil does. */
    private String shown(String actorId, String parameter, Object value) {
        // The value is reported for actor channel 1, the transmitter channel created in start.
        VertxNotificationUtil.tryToSetDeviceChannelStatusAndNotify(vertx, AP, actorId, 1, Map.of(parameter, value));
        JsonObject command = next(commands);
        assertEquals("DISPLAY", command.getString("deviceId"));
        assertEquals(1, command.getInteger("channelIndex"));
        assertEquals("DEVICE_VALUE_SET", command.getString("commandType"));
        return command.getJsonObject("values").getString("DISPLAY_DATA_STRING");
    }

    @Test
    void linkedActorStatusIsShownUntilTheDisplayIsUnregistered() {
        start("DIMMER", ChannelType.DIMMER_TRANSMITTER, "LEVEL");
        // A level of 0.5 is shown as "50 %".
        assertEquals("50 %", shown("DIMMER", "LEVEL", 0.5));
        assertEquals("\u0091", shown("DIMMER", "PROCESS", "NOT_STABLE")); // the display's processing glyph 0x91
        // STABLE brings the level text back, so the handler keeps the last level it saw.
        assertEquals("50 %", shown("DIMMER", "PROCESS", "STABLE"));

        // A status transaction notification with no values still yields a command, which next
        // consumes so that the later assertNone sees only what follows unregistration.
        vertx.eventBus().publish("backend.notification.hmip", new DeviceChannelsValuesNotificationDTO(AP, "DIMMER", 1, "event", -1,
                BackendNotificationType.RECEIVED_STATUS_DATA_TRANSACTION, Map.of()).toJson());
        next(commands);

        vertx.eventBus().send("/rfd/display/update/status/unregister/request",
                JsonObject.mapFrom(new RFDDisplayUpdateStatusUnregistrationRequest(AP, "DISPLAY", 1)));
        // After unregistration, a new level produces no command at all.
        VertxNotificationUtil.tryToSetDeviceChannelStatusAndNotify(vertx, AP, "DIMMER", 1, Map.of("LEVEL", 0.8));
        assertNone(commands);
    }

    @Test
    void partnerWhoseLevelHoldsNoValueYetLeavesTheStatusToTheOthers() {
        start("DIMMER", ChannelType.DIMMER_TRANSMITTER, "LEVEL");
        // The UNSET partner's LEVEL is set to null so that it holds no value.
        CoreTestSupport.device(vertx, "UNSET", ListenerMode.PERMANENT_LISTENER, channel(null), channel(ChannelType.DIMMER_TRANSMITTER, "LEVEL"))
                .getChannel(1).setParameterValue("LEVEL", 0, null);
        ((HMIPChannel) display.getChannel(1)).getLinkPartners().add(new LinkPartner("UNSET", 1)); // first in the partner set
        // Even though UNSET is the first partner, the text comes from DIMMER's level.
        assertEquals("50 %", shown("DIMMER", "LEVEL", 0.5));
    }

    @Test
    void shadingIsShownInvertedUnlessLanRoutingIsEnabled() {
        start("SHUTTER", ChannelType.SHUTTER_TRANSMITTER, "LEVEL");
        // Shutter level 0.3 is shown inverted as 100 - 30 = 70 %.
        assertEquals("70 %", shown("SHUTTER", "LEVEL", 0.3));
        // The instance is closed before the setting changes, and start redeploys afterwards.
        stop();
        // With LAN routing enabled the same 0.3 is shown as 30 %; the finally block restores false
        // for later tests.
        settings("Lan.Routing.Enabled", "true");
        try {
            start("SHUTTER", ChannelType.SHUTTER_TRANSMITTER, "LEVEL");
            assertEquals("30 %", shown("SHUTTER", "LEVEL", 0.3));
        } finally {
            settings("Lan.Routing.Enabled", "false");
        }
    }

    @Test
    void switchStateIsShownAsFullOrNothing() {
        start("SWITCH", ChannelType.SWITCH_TRANSMITTER, "STATE");
        // A switch state maps to 100 % for true and 0 % for false.
        assertEquals("100 %", shown("SWITCH", "STATE", true));
        assertEquals("0 %", shown("SWITCH", "STATE", false));
    }

    @Test
    void displayThatIsNoLongerIncludedIsUnregistered() {
        start("DIMMER", ChannelType.DIMMER_TRANSMITTER, "LEVEL");
        // A display that is no longer included yields no command. Even after it is included again,
        // new values yield none, so its registration was dropped rather than paused.
        display.setInclusionState(InclusionState.NOT_INCLUDED);
        vertx.eventBus().publish("backend.notification.hmip", new DeviceChannelValuesNotificationDTO(AP, "DIMMER", 1, "event", -1,
                BackendNotificationType.RECEIVED_STATUS_DATA, Map.of()).toJson());
        assertNone(commands);
        display.setInclusionState(InclusionState.INCLUDED);
        VertxNotificationUtil.tryToSetDeviceChannelStatusAndNotify(vertx, AP, "DIMMER", 1, Map.of("LEVEL", 0.8));
        assertNone(commands);
    }
}
