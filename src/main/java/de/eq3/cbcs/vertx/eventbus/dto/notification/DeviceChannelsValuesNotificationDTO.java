/*
 * Carries the values of several channels of one device, keyed by channel index. In JSON they sit
 * under "channels" as an object whose keys are the indexes written as strings, so
 * {"channels":{"1":{...},"3":{...}}} reads back as channels 1 and 3.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The values of several channels of a device, sent as one transaction.
 */
public class DeviceChannelsValuesNotificationDTO extends AccessPointNotificationDTO {

    private String deviceId;
    /**
     * A TreeMap keeps the channels in ascending index order, so getChannels and the written
     * "channels" object list them from lowest to highest.
     */
    private Map<Integer, Map<String, Object>> channelValues = new TreeMap<>();

    public DeviceChannelsValuesNotificationDTO() {
    }

    public DeviceChannelsValuesNotificationDTO(String accessPointId, String deviceId, int channelIndex, String callerId, int requestId,
            BackendNotificationType notificationType, Map<String, Object> values) {
        super(accessPointId, callerId, requestId, notificationType);
        this.deviceId = deviceId;
        // The constructor records exactly one channel.
        this.channelValues.put(channelIndex, values);
    }

    @Override
    public void init(JsonObject json) {
        super.init(json);
        deviceId = json.getString("deviceId");
        // Starts from an empty map, so a repeated init replaces the channels instead of merging
        // them. Integer.valueOf throws NumberFormatException for a key that is not a number.
        channelValues = new TreeMap<>();
        JsonObject channelsJson = json.getJsonObject("channels");
        if (channelsJson != null) {
            for (String channel : channelsJson.fieldNames()) {
                channelValues.put(Integer.valueOf(channel), new HashMap<>(channelsJson.getJsonObject(channel).getMap()));
            }
        }
    }

    @Override
    public JsonObject toJson() {
        JsonObject channelsJson = new JsonObject();
        channelValues.forEach((channel, values) -> channelsJson.put(String.valueOf(channel), new JsonObject(new HashMap<>(values))));
        return super.toJson().put("deviceId", deviceId).put("channels", channelsJson);
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * @return the indexes of the channels that have values
     */
    public Set<Integer> getChannels() {
        return channelValues.keySet();
    }

    public Map<String, Object> getValues(int channelIndex) {
        // Returns null for a channel index that has no entry.
        return channelValues.get(channelIndex);
    }
}
