/*
 * Carries the values of one device channel as a name-to-value map next to the access point fields.
 * init and toJson each copy the map into a fresh HashMap, so the JSON object and the DTO never
 * share a map. The constructor stores the given map as it is, and getValues returns the stored map
 * itself.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The values of one channel of a device.
 */
public class DeviceChannelValuesNotificationDTO extends AccessPointNotificationDTO {

    private String deviceId;
    private int channelIndex;
    private Map<String, Object> values = new HashMap<>();

    public DeviceChannelValuesNotificationDTO() {
    }

    public DeviceChannelValuesNotificationDTO(String accessPointId, String deviceId, int channelIndex, String callerId, int requestId,
            BackendNotificationType notificationType, Map<String, Object> values) {
        super(accessPointId, callerId, requestId, notificationType);
        this.deviceId = deviceId;
        this.channelIndex = channelIndex;
        this.values = values;
    }

    @Override
    public void init(JsonObject json) {
        super.init(json);
        deviceId = json.getString("deviceId");
        // A missing "channelIndex" reads as channel 0.
        channelIndex = json.getInteger("channelIndex", 0);
        JsonObject valuesJson = json.getJsonObject("values");
        // A missing "values" object gives an empty map rather than null, so getValues returns a
        // map after any init.
        values = valuesJson == null ? new HashMap<>() : new HashMap<>(valuesJson.getMap());
    }

    @Override
    public JsonObject toJson() {
        return super.toJson().put("deviceId", deviceId).put("channelIndex", channelIndex).put("values", new JsonObject(new HashMap<>(values)));
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getChannelIndex() {
        return channelIndex;
    }

    public Map<String, Object> getValues() {
        return values;
    }
}
