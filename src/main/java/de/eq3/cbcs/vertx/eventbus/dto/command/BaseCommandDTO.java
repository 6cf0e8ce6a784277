/*
 * Holds the command fields and converts them to and from JSON. init reads them from a JsonObject
 * and toJson writes them back. Subclasses call super in both methods and add their own keys. The
 * command type travels as the name of its enum constant.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import io.vertx.core.json.JsonObject;

/**
 * The fields every command to a device has: access point, device, caller, request id and type.
 */
public class BaseCommandDTO implements ICommandDTO {

    private String accessPointId;
    private String deviceId;
    private String callerId;
    /**
     * -1 marks a command without a request id. init falls back to the same value when the
     * requestId key is missing.
     */
    private int requestId = -1;
    private BackendCommandType commandType;

    public BaseCommandDTO() {
    }

    public BaseCommandDTO(String accessPointId, String deviceId, String callerId, int requestId, BackendCommandType commandType) {
        this.accessPointId = accessPointId;
        this.deviceId = deviceId;
        this.callerId = callerId;
        this.requestId = requestId;
        this.commandType = commandType;
    }

    @Override
    public void init(JsonObject json) {
        accessPointId = json.getString("accessPointId");
        deviceId = json.getString("deviceId");
        callerId = json.getString("callerId");
        requestId = json.getInteger("requestId", -1);
        String type = json.getString("commandType");
        // valueOf throws IllegalArgumentException for any name that is not a BackendCommandType
        // constant, for example the lower-case "device_value_set". A missing type stays null.
        commandType = type == null ? null : BackendCommandType.valueOf(type);
    }

    @Override
    public JsonObject toJson() {
        // Null fields are written as JSON null, so every key is present in the output, and init
        // reads each one back as null, or as -1 for requestId.
        return new JsonObject().put("accessPointId", accessPointId).put("deviceId", deviceId).put("callerId", callerId)
                .put("requestId", requestId).put("commandType", commandType == null ? null : commandType.name());
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getCallerId() {
        return callerId;
    }

    public int getRequestId() {
        return requestId;
    }

    public BackendCommandType getCommandType() {
        return commandType;
    }
}
