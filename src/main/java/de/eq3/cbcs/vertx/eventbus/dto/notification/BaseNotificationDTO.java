/*
 * Holds the caller, request id and notification type that all notifications share, and maps them
 * to and from the JSON keys "callerId", "requestId" and "notificationType". Subclasses call
 * super.init and super.toJson first and then handle their own keys, so one flat object carries the
 * whole notification.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonObject;

/**
 * The fields every notification has: caller, request id and type.
 */
public class BaseNotificationDTO implements INotificationDTO {

    private String callerId;
    /**
     * -1 marks an unknown request, both here and when init finds no "requestId" key.
     */
    private int requestId = -1;
    private BackendNotificationType notificationType;

    public BaseNotificationDTO() {
    }

    public BaseNotificationDTO(String callerId, int requestId, BackendNotificationType notificationType) {
        this.callerId = callerId;
        this.requestId = requestId;
        this.notificationType = notificationType;
    }

    @Override
    public void init(JsonObject json) {
        callerId = json.getString("callerId");
        requestId = json.getInteger("requestId", -1);
        String type = json.getString("notificationType");
        // The type travels as its enum name, e.g. "DUTY_CYCLE_EVENT". valueOf throws
        // IllegalArgumentException for a name that is not a constant, and a missing key gives
        // null.
        notificationType = type == null ? null : BackendNotificationType.valueOf(type);
    }

    @Override
    public JsonObject toJson() {
        return new JsonObject().put("callerId", callerId).put("requestId", requestId)
                .put("notificationType", notificationType == null ? null : notificationType.name());
    }

    @Override
    public String getCallerId() {
        return callerId;
    }

    @Override
    public BackendNotificationType getNotificationType() {
        return notificationType;
    }

    @Override
    public int getRequestId() {
        return requestId;
    }
}
