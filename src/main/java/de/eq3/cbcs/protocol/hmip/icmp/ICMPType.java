package de.eq3.cbcs.protocol.hmip.icmp;

/**
 * Type of a compressed ICMP frame: the byte that follows the MAC header (numbers as in ICMPv6).
 */
public enum ICMPType {
    DESTINATION_UNREACHABLE((byte) 1),
    PACKET_TOO_BIG((byte) 2),
    TIME_EXCEEDED((byte) 3),
    PARAMETER_PROBLEM((byte) 4),
    ECHO_REQUEST((byte) 128),
    ECHO_REPLY((byte) 129),
    ROUTER_SOLICITATION((byte) 133),
    ROUTER_ADVERTISEMENT((byte) 134),
    NEIGHBOR_SOLICITATION((byte) 135),
    NEIGHBOR_ADVERTISEMENT((byte) 136),
    REDIRECT_MESSAGE((byte) 137),
    /** Any other type byte. */
    UNKNOW((byte) 0);

    private final byte value;

    ICMPType(final byte value) {
        this.value = value;
    }

    public byte getValue() {
        return this.value;
    }

    /**
     * @return the type of the byte, {@link #UNKNOW} for a byte that is no known type
     */
    public static ICMPType getByValue(final byte value) {
        for (final ICMPType entry : values()) {
            if (entry.value == value) {
                return entry;
            }
        }
        return UNKNOW;
    }
}
