package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonObject;

/**
 * A notification of the backend (address backend.notification.hmip).
 */
public interface INotificationDTO {

    /**
     * Reads the values of {@link #toJson()} back.
     */
    void init(JsonObject json);

    JsonObject toJson();

    String getCallerId();

    BackendNotificationType getNotificationType();

    int getRequestId();
}
