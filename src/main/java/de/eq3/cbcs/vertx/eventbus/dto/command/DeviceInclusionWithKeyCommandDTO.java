/*
 * Adds the key bytes to the base command and carries them through the JSON round trip.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import io.vertx.core.json.JsonObject;

/**
 * Includes one device with its (local) key.
 */
public class DeviceInclusionWithKeyCommandDTO extends BaseCommandDTO {

    private byte[] key;

    public DeviceInclusionWithKeyCommandDTO() {
    }

    public DeviceInclusionWithKeyCommandDTO(String accessPointId, String deviceId, String callerId, int requestId, BackendCommandType commandType,
            byte[] key) {
        super(accessPointId, deviceId, callerId, requestId, commandType);
        this.key = key;
    }

    @Override
    public void init(JsonObject json) {
        super.init(json);
        // Vert.x keeps binary values in JSON as Base64 text, and getBinary decodes that text back
        // into bytes. A missing key gives null.
        key = json.getBinary("key");
    }

    @Override
    public JsonObject toJson() {
        // Vert.x encodes the byte array as Base64 text when the JSON is encoded.
        return super.toJson().put("key", key);
    }

    public byte[] getKey() {
        return key;
    }
}
