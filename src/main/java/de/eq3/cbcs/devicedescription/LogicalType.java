package de.eq3.cbcs.devicedescription;

/**
 * Type of a parameter value as the server handles it.
 */
public enum LogicalType {
    INTEGER,
    FLOAT,
    ENUM,
    LONG,
    BOOLEAN,
    STRING
}
