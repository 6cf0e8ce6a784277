/*
 * Compressed ICMP frame that keeps the message body as opaque bytes: setPayload stores the array,
 * getPayload returns it, and getRawFrameData writes it behind the ICMPHeader bytes.
 */
package de.eq3.cbcs.protocol.hmip.icmp;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPHeader;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * A compressed ICMP frame: an {@link ICMPHeader} and the message body of its type.
 */
public class ICMPFrame implements IHomeMaticIPFrame {

    private final ICMPHeader header;

    /**
     * Empty by default so getRawFrameData works before any payload is set; setPayload stores the
     * caller's array itself, so later changes to that array alter this frame.
     */
    private byte[] payload = new byte[0];

    public ICMPFrame(final ICMPHeader header) {
        this.header = header;
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_ICMP;
    }

    @Override
    public IHomeMaticIPHeader getHeader() {
        return this.header;
    }

    @Override
    public byte[] getPayload() {
        return this.payload;
    }

    @Override
    public void setPayload(final byte[] payload) {
        this.payload = payload;
    }

    @Override
    public ByteBuffer getRawFrameData() throws InvalidParameterLengthException {
        // Depends on getRawHeaderData leaving the position after the header, so the body is
        // appended behind it.
        return this.header.getRawHeaderData().put(this.payload);
    }
}
