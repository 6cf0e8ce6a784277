/*
 * Turns state restore responses from the event bus into DEVICE_VALUE_SET commands for the HMIP
 * backend, sending one command per channel that has target values.
 */
package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.statemanagement.restore.interfacedefinition.events.RFDStateRestoreResponse;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesCommandDTO;
import de.eq3.vertx.manager.contract.WaitForCondition;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.util.Map;

/**
 * Turns state restore responses into device value set commands.
 *
 */
@WaitForCondition("transaction.management.ready")
public class StatemanagementResponseHandler extends AbstractVerticle {

    private static final String CALLER_ID = "RESTORE_STATE";
    /**
     * The request id starts at 666 and is increased once for each command sent, across all
     * responses this instance handles.
     */
    private int requestId = 666;

    /**
     * Logger instance
     */
    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(StatemanagementResponseHandler.class);

    private Handler<Message<JsonObject>> stateRestoreResponseHandler = message -> {

        RFDStateRestoreResponse stateRestoreResponse = message.body().mapTo(RFDStateRestoreResponse.class);

        for (Integer channelIndex : stateRestoreResponse.getTargetStateParameters().keySet()) {
            Map<String, Object> values = stateRestoreResponse.getTargetStateParameters().get(channelIndex);
            // A channel with an empty value map is skipped, so no command is sent for it.
            if (values.size() > 0) {
                DeviceChannelValuesCommandDTO commandDTO = new DeviceChannelValuesCommandDTO(stateRestoreResponse.getAccessPointId(), stateRestoreResponse.getDeviceId(), channelIndex,
                        CALLER_ID, requestId++, BackendCommandType.DEVICE_VALUE_SET, values);
                // The request is sent without a reply handler, so any reply or failure is not
                // looked at here.
                vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
            }
        }

    };

    @Override
    public void start() throws Exception {
        super.start();

        //register state restore response events
        vertx.eventBus().consumer("/rfd/device/state/restore/event", stateRestoreResponseHandler);

        logger.info("SYSTEM: {} Verticle or Worker started", this.getClass().getSimpleName());
    }

}
