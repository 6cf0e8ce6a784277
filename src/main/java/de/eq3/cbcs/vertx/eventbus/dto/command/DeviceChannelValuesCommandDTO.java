/*
 * Adds a channel index and a map of value names to values to the base command. Both go through the
 * JSON round trip after the base fields.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Sets values of one channel of a device.
 */
public class DeviceChannelValuesCommandDTO extends BaseCommandDTO {

    private int channelIndex;
    private Map<String, Object> values = new HashMap<>();

    public DeviceChannelValuesCommandDTO() {
    }

    public DeviceChannelValuesCommandDTO(String accessPointId, String deviceId, int channelIndex, String callerId, int requestId,
            BackendCommandType commandType, Map<String, Object> values) {
        super(accessPointId, deviceId, callerId, requestId, commandType);
        this.channelIndex = channelIndex;
        this.values = values;
    }

    @Override
    public void init(JsonObject json) {
        super.init(json);
        // A missing channelIndex key reads as 0.
        channelIndex = json.getInteger("channelIndex", 0);
        JsonObject valuesJson = json.getJsonObject("values");
        // Copies the top level of the JSON values into a new HashMap, so putting or removing keys
        // in the JsonObject later does not change this DTO. Nested maps are still shared. A
        // missing values key gives an empty map.
        values = valuesJson == null ? new HashMap<>() : new HashMap<>(valuesJson.getMap());
    }

    @Override
    public JsonObject toJson() {
        // Wraps a copy of the map, so the JSON that is returned does not share this DTO's values
        // map.
        return super.toJson().put("channelIndex", channelIndex).put("values", new JsonObject(new HashMap<>(values)));
    }

    public int getChannelIndex() {
        return channelIndex;
    }

    public Map<String, Object> getValues() {
        return values;
    }
}
