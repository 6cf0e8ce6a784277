/*
 * Adds an access point id to the base notification fields. Every device notification class here
 * extends it, so its init and toJson run between the base class and the subclass, and all keys end
 * up in one flat JSON object.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonObject;

/**
 * A notification about one access point.
 */
public class AccessPointNotificationDTO extends BaseNotificationDTO {

    private String accessPointId;

    public AccessPointNotificationDTO() {
    }

    public AccessPointNotificationDTO(String accessPointId, String callerId, int requestId, BackendNotificationType notificationType) {
        super(callerId, requestId, notificationType);
        this.accessPointId = accessPointId;
    }

    @Override
    public void init(JsonObject json) {
        super.init(json);
        accessPointId = json.getString("accessPointId");
    }

    @Override
    public JsonObject toJson() {
        return super.toJson().put("accessPointId", accessPointId);
    }

    public String getAccessPointId() {
        return accessPointId;
    }
}
