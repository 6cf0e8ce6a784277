package de.eq3.cbcs.devicedescription.channelspecification.stateparameter;

/**
 * Values of the state parameter PROCESS: whether the channel is still moving towards its target.
 */
public enum ProcessState {
    STABLE,
    NOT_STABLE
}
