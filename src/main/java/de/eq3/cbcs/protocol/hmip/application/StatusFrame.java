package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

/**
 * Status frame of a device. The first payload byte holds the flags (0x01: the frame acknowledges the application
 * frame before it, 0x02: the device has just booted), the status data of the channel follow.
 */
public class StatusFrame extends AbstractApplicationFrame {

    private static final byte PIGGYBACK_APP_ACK = 0x01;
    private static final byte BOOTED = 0x02;

    private boolean piggybackAppACK;

    private boolean booted;

    private byte[] statusData = new byte[0];

    public StatusFrame(final ApplicationHeader header) {
        super(header);
    }

    public boolean isPiggybackAppACK() {
        return this.piggybackAppACK;
    }

    public boolean isBooted() {
        return this.booted;
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_APP_STATUS;
    }

    @Override
    public byte[] getPayload() {
        final byte[] payload = new byte[this.statusData.length + 1];
        payload[0] = (byte) ((this.piggybackAppACK ? PIGGYBACK_APP_ACK : 0) | (this.booted ? BOOTED : 0));
        System.arraycopy(this.statusData, 0, payload, 1, this.statusData.length);
        return payload;
    }

    @Override
    public void setPayload(final byte[] payload) throws InvalidParameterLengthException {
        if (payload.length < 1) {
            throw new InvalidParameterLengthException("StatusFrame has no payload");
        }
        this.piggybackAppACK = (payload[0] & PIGGYBACK_APP_ACK) != 0;
        this.booted = (payload[0] & BOOTED) != 0;
        this.statusData = ByteArrayUtils.readToEnd(payload, 1);
    }
}
