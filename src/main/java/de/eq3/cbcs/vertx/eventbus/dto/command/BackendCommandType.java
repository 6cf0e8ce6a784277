package de.eq3.cbcs.vertx.eventbus.dto.command;

/**
 * Types of the backend commands.
 */
public enum BackendCommandType {
    DEVICE_VALUE_SET,
    INCLUSION_ONE_WITH_KEY
}
