/*
 * Relays firmware update traffic between two Vert.x instances. Loader commands that arrive on the
 * crRFD bus are passed on to the HmIP server bus. Subsystem commands that arrive on the HmIP
 * server bus are passed on to crRFD. Before a check command is relayed, crRFD's shared firmware
 * map is refreshed from the access point firmware packs held by the HmIP server. The constructor
 * registers both consumers, so relaying starts as soon as the object is built.
 */
package de.eq3.ccu.server.ip.internal;

import de.eq3.cbcs.devicemanagement.FirmwareStage;
import de.eq3.cbcs.server.core.otau.util.FirmwareImage;
import de.eq3.cbcs.server.core.otau.util.StagedFirmware;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.command.OTAUBaseCommandDTO;
import de.eq3.ccu.hmip.accesspoint.update.util.AccessPointFirmwarePackDto;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

public class HmIPFirmwareUpdateDispatcher {

    private final Vertx crRFDVertx;
    private final Vertx hmipServerVertx;
    private LocalMap<String, AccessPointFirmwarePackDto> firmwarePack;
    private LocalMap<DeviceTypeMapKey, StagedFirmware> firmwareMap;

    public HmIPFirmwareUpdateDispatcher(Vertx crRFDVertx, Vertx hmipServerVertx) {
        super();

        this.crRFDVertx = crRFDVertx;
        this.hmipServerVertx = hmipServerVertx;

        // Local maps belong to one Vert.x instance, so each map is fetched from the instance that
        // owns it.
        firmwarePack = this.hmipServerVertx.sharedData().<String, AccessPointFirmwarePackDto>getLocalMap("UpdateServerData");
        firmwareMap = this.crRFDVertx.sharedData().<DeviceTypeMapKey, StagedFirmware>getLocalMap("server.core.vertx.firmwareimages");

        /* Register event bus for communication with loader thread */
        crRFDVertx.eventBus().consumer("firmware.update.loader.command", event ->
        {
            // The body is relayed unchanged; send delivers it to a single consumer and expects no
            // reply.
            hmipServerVertx.eventBus().send("firmware.update.loader.command", event.body());
        });

        /* Register event bus as receiver for the OTAU commands and forward them to crRFD */
        this.hmipServerVertx.eventBus().consumer("firmware.update.subsystem.command",
            new Handler<Message<JsonObject>>()
            {
                @Override
                public void handle(Message<JsonObject> event)
                {
                    handleOTAUCommand(event);
                }
            });
    }

    private void handleOTAUCommand(Message<JsonObject> event)
    {
        OTAUBaseCommandDTO dto = new OTAUBaseCommandDTO();
        dto.init(event.body());
        switch (dto.getCommandType())
        {
        case FIRMWARE_UPDATE_COMMAND_CHECK_ALL_DEVICES:
        case FIRMWARE_UPDATE_COMMAND_CHECK_ALL_DEVICES_OF_TYPE:
            // Both check variants stage every known pack, whatever device type the command names.
            for (AccessPointFirmwarePackDto firmwarePack : this.firmwarePack.values())
            {
                FirmwareImage image = new FirmwareImage(firmwarePack.getAvailableApplicationVersion(),
                    firmwarePack.getDeviceType());
                StagedFirmware stagedFirmware = new StagedFirmware();
                // Only the production stage is filled, and put replaces any earlier entry for the
                // same device type.
                stagedFirmware.addImageToStage(FirmwareStage.PRODUCTION, image);
                this.firmwareMap.put(firmwarePack.getDeviceType(), stagedFirmware);
            }
            break;
        default:
            break;
        }
        // Forwarding comes after the map update, so crRFD already sees the refreshed images; other
        // commands are forwarded unchanged.
        this.crRFDVertx.eventBus().send("firmware.update.subsystem.command", event.body());
    }

}
