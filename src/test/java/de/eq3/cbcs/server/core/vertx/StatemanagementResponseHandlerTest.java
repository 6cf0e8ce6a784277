/*
 * Deploys StatemanagementResponseHandler on its own Vert.x instance, publishes one state-restore
 * event on the event bus and reads what the handler sends to the backend command address. The test
 * expects one DEVICE_VALUE_SET command for each channel that has values, carrying the
 * RESTORE_STATE caller id, the device id and that channel's values.
 */
package de.eq3.cbcs.server.core.vertx;

import static de.eq3.cbcs.CoreTestSupport.assertNone;
import static de.eq3.cbcs.CoreTestSupport.await;
import static de.eq3.cbcs.CoreTestSupport.collect;
import static de.eq3.cbcs.CoreTestSupport.deploy;
import static de.eq3.cbcs.CoreTestSupport.next;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.eq3.cbcs.statemanagement.restore.interfacedefinition.events.RFDStateRestoreResponse;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.Test;

import java.util.Map;

class StatemanagementResponseHandlerTest {

    @Test
    void stateRestoreBecomesOneValueSetPerChannelWithValues() {
        Vertx vertx = deploy(new StatemanagementResponseHandler());
        try {
            var commands = collect(vertx, "backend.command.hmip");
            // Channel 2 has an empty value map, so exactly two commands are expected, for channels
            // 1 and 3; assertNone then shows that no command is sent for channel 2.
            RFDStateRestoreResponse restore = new RFDStateRestoreResponse("AP", "D1",
                    Map.of(1, Map.of("LEVEL", 0.5), 2, Map.of(), 3, Map.of("STATE", true)));
            vertx.eventBus().publish("/rfd/device/state/restore/event", JsonObject.mapFrom(restore));
            JsonObject first = next(commands);
            JsonObject second = next(commands);
            assertNone(commands);
            // The two commands may arrive in either order, so the channel-1 command is picked by
            // its channelIndex and the other one is taken as channel 3.
            JsonObject level = first.getInteger("channelIndex") == 1 ? first : second;
            JsonObject state = level == first ? second : first;
            assertEquals("DEVICE_VALUE_SET", level.getString("commandType"));
            assertEquals("RESTORE_STATE", level.getString("callerId"));
            assertEquals("D1", level.getString("deviceId"));
            assertEquals(new JsonObject().put("LEVEL", 0.5), level.getJsonObject("values"));
            assertEquals(3, state.getInteger("channelIndex"));
            assertEquals(new JsonObject().put("STATE", true), state.getJsonObject("values"));
        } finally {
            // Closing in finally stops the Vert.x instance even when an assertion fails, so its
            // threads do not run on into later tests.
            await(vertx.close());
        }
    }
}
