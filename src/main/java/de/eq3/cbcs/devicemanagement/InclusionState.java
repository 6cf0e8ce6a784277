package de.eq3.cbcs.devicemanagement;

/**
 * Whether a device is included in the system.
 */
public enum InclusionState {
    NOT_INCLUDED,
    INCLUDED
}
