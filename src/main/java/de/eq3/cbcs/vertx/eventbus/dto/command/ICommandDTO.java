package de.eq3.cbcs.vertx.eventbus.dto.command;

import io.vertx.core.json.JsonObject;

/**
 * A command to the backend (address backend.command.hmip).
 */
public interface ICommandDTO {

    /**
     * Reads the values of {@link #toJson()} back.
     */
    void init(JsonObject json);

    JsonObject toJson();
}
