package de.eq3.cbcs.server.core.task;

import de.eq3.cbcs.devicemanagement.HMIPAccessPoint;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPFrame;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPHeader;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPType;
import de.eq3.cbcs.transaction.hmip.HmipTransaction;

/**
 * Creates the transactions that the server sends by itself. The source of their frames is the access point, which
 * fills in its own address when it sends them.
 */
public final class TransactionTaskFactory {

    /** ICMP neighbor advertisement flag "override" */
    private static final byte OVERRIDE_FLAG = 0x20;

    private TransactionTaskFactory() {
    }

    /**
     * @return an ICMP destination unreachable to destinationAddress, naming the unreachable address
     */
    public static HmipTransaction createDestinationUnreachableIcmpTransaction(HMIPAccessPoint ap, byte[] destinationAddress, String callerId,
            byte[] unreachableAddress) {
        ICMPFrame frame = new ICMPFrame(new ICMPHeader(null, destinationAddress, ICMPType.DESTINATION_UNREACHABLE));
        frame.setPayload(unreachableAddress);
        return new HmipTransaction(ap.getID(), callerId, frame);
    }

    /**
     * @return an ICMP frame of the given type: first byte the flags (reserved bits, override flag if replace), then
     *         the option type
     */
    public static HmipTransaction createIcmpTransaction(HMIPAccessPoint ap, byte[] destinationAddress, ICMPType type, boolean replace,
            String callerId, Byte reserved, byte optionType) {
        byte flags = reserved == null ? 0 : reserved;
        if (replace) {
            flags |= OVERRIDE_FLAG;
        }
        ICMPFrame frame = new ICMPFrame(new ICMPHeader(null, destinationAddress, type));
        frame.setPayload(new byte[] { flags, optionType });
        return new HmipTransaction(ap.getID(), callerId, frame);
    }
}
