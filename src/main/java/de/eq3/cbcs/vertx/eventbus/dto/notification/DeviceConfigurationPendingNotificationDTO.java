/*
 * Reports whether a device behind an access point still has configuration waiting to be
 * transmitted. It adds "deviceId" and "configurationPending" to the access point notification's
 * JSON: init reads them after the parent fields, and toJson appends them to the parent's object.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonObject;

/**
 * Whether a configuration of a device still waits to be transmitted.
 */
public class DeviceConfigurationPendingNotificationDTO extends AccessPointNotificationDTO {

    private String deviceId;
    private boolean configurationPending;

    public DeviceConfigurationPendingNotificationDTO() {
    }

    public DeviceConfigurationPendingNotificationDTO(String accessPointId, String deviceId, String callerId, int requestId,
            BackendNotificationType notificationType, boolean configurationPending) {
        super(accessPointId, callerId, requestId, notificationType);
        this.deviceId = deviceId;
        this.configurationPending = configurationPending;
    }

    @Override
    public void init(JsonObject json) {
        super.init(json);
        deviceId = json.getString("deviceId");
        // A missing key counts as not pending, so a message without it never reports pending
        // configuration.
        configurationPending = json.getBoolean("configurationPending", false);
    }

    @Override
    public JsonObject toJson() {
        return super.toJson().put("deviceId", deviceId).put("configurationPending", configurationPending);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public boolean isConfigurationPending() {
        return configurationPending;
    }
}
