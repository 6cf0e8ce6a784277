/*
 * Carries an access point notification plus one duty cycle value. init and toJson first run the
 * parent chain and then read or add the single key "dutyCycle" in the same flat JSON object.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonObject;

/**
 * The duty cycle of an access point (the highest of it and its routers).
 */
public class AccessPointDutyCycleNotificationDTO extends AccessPointNotificationDTO {

    /**
     * Boxed so it can be absent: init leaves it null when the key is missing, and toJson then
     * writes a null entry.
     */
    private Float dutyCycle;

    public AccessPointDutyCycleNotificationDTO() {
    }

    public AccessPointDutyCycleNotificationDTO(String accessPointId, String callerId, int requestId, BackendNotificationType notificationType,
            Float dutyCycle) {
        super(accessPointId, callerId, requestId, notificationType);
        this.dutyCycle = dutyCycle;
    }

    @Override
    public void init(JsonObject json) {
        super.init(json);
        dutyCycle = json.getFloat("dutyCycle");
    }

    @Override
    public JsonObject toJson() {
        return super.toJson().put("dutyCycle", dutyCycle);
    }

    public Float getDutyCycle() {
        return dutyCycle;
    }
}
