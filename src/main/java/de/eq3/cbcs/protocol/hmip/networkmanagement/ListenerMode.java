/*
 * Listening behaviours of a device; the entries carry no wire value of their own, only their
 * declaration order.
 */
package de.eq3.cbcs.protocol.hmip.networkmanagement;

/**
 * How a device listens for frames.
 */
public enum ListenerMode {
    PERMANENT_LISTENER,
    SINGLE_BURST_LISTENER,
    TRIPLE_BURST_LISTENER,
    EVENT_LISTENER,
    EVENT_LISTENER_WITH_POWER_SAVE,
    CYCLIC_LISTENER,
    CYCLIC_AND_SINGLE_BURST_LISTENER,
    CYCLIC_AND_TRIPLE_BURST_LISTENER,
    PERMANENT_LISTENER_WIRED
}
