package de.eq3.cbcs.protocol.hmip;

/**
 * The kinds of HomeMatic IP frames.
 */
public enum HomeMaticIPFrameType {
    HMIP_APP_ANSWER,
    HMIP_APP_STATUS,
    HMIP_APP_SERVICE,
    HMIP_APP_CONFIGURATION_RESPONSE,
    HMIP_ICMP,
    HMIP_NM_BACKBONE_INCLUSION_ACCEPT
}
