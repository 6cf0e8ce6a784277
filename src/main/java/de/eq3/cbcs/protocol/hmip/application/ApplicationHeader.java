/*
 * Extends the MAC header with two bytes, the application frame type and the application sequence
 * number, which parseBytes reads right after the MAC fields and getRawHeaderData writes right
 * after them. The no-argument constructor fixes the content type and leaves both fields unset
 * until parseBytes fills them.
 */
package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.mac.FrameContentType;
import de.eq3.cbcs.protocol.hmip.mac.MacHeader;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * MAC header of an application frame, followed by the {@link ApplicationFrameType} byte and the application
 * sequence number.
 */
public class ApplicationHeader extends MacHeader {

    private ApplicationFrameType frameType;

    private byte applicationSequencenumber;

    /**
     * Creates a header to be read by {@link #parseBytes(byte[])}.
     */
    public ApplicationHeader() {
        setFrameContentType(FrameContentType.HM_IP_APPLICATION);
    }

    public ApplicationHeader(final byte[] source, final byte[] destination, final ApplicationFrameType frameType,
            final byte applicationSequencenumber) {
        super(source, destination, FrameContentType.HM_IP_APPLICATION);
        this.frameType = frameType;
        this.applicationSequencenumber = applicationSequencenumber;
    }

    public ApplicationFrameType getFrameType() {
        return this.frameType;
    }

    public byte getApplicationSequencenumber() {
        return this.applicationSequencenumber;
    }

    @Override
    public int parseBytes(final byte[] data) throws InvalidEnumValueException, InvalidParameterLengthException {
        int index = super.parseBytes(data);
        // index is where the MAC fields end and both extra bytes must fit after it, e.g. MAC
        // fields ending at 9 need at least 11 bytes.
        if (data.length < index + 2) {
            throw new InvalidParameterLengthException("ApplicationHeader has no frame type and sequence number");
        }
        this.frameType = ApplicationFrameType.getByValue(data[index++]);
        this.applicationSequencenumber = data[index++];
        // The returned index points past the sequence number, where the payload begins.
        return index;
    }

    @Override
    public ByteBuffer getRawHeaderData(final int buffersize, final boolean withSecurityExtension) throws InvalidParameterLengthException {
        final ByteBuffer bb = super.getRawHeaderData(buffersize, withSecurityExtension);
        // Same order as parseBytes reads them, after the MAC fields that super put into the
        // buffer.
        bb.put(this.frameType.getValue());
        bb.put(this.applicationSequencenumber);
        return bb;
    }

    @Override
    public String toString() {
        // Masking with 0xFF prints the sequence number unsigned, so byte -1 shows as 255.
        return String.format("%s, %s, applicationSequencenumber=%d", super.toString(), this.frameType,
                this.applicationSequencenumber & 0xFF);
    }
}
