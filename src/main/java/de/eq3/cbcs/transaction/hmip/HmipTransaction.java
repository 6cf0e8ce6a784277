package de.eq3.cbcs.transaction.hmip;

import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;

/**
 * A frame to be sent through an access point on behalf of a caller.
 */
public class HmipTransaction {

    private final String accessPointId;
    private final String callerId;
    private final IHomeMaticIPFrame frame;

    public HmipTransaction(String accessPointId, String callerId, IHomeMaticIPFrame frame) {
        this.accessPointId = accessPointId;
        this.callerId = callerId;
        this.frame = frame;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public String getCallerId() {
        return callerId;
    }

    public IHomeMaticIPFrame getFrame() {
        return frame;
    }

    /**
     * @return the IP destination of the frame
     */
    public byte[] getDestinationAddress() {
        return frame.getHeader().getIpDestination();
    }
}
