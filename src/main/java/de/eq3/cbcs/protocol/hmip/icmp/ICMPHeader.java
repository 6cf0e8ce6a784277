/*
 * Reads and writes the MAC header of a compressed ICMP frame plus one type byte. parseBytes lets
 * MacHeader read its part and then reads the type byte at the index it returns. getRawHeaderData
 * appends that byte after MacHeader has written its fields.
 */
package de.eq3.cbcs.protocol.hmip.icmp;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.mac.FrameContentType;
import de.eq3.cbcs.protocol.hmip.mac.MacHeader;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * MAC header of a compressed ICMP frame, followed by the byte of its {@link ICMPType}.
 */
public class ICMPHeader extends MacHeader {

    /**
     * Stays UNKNOW for a header built by the no-argument constructor until parseBytes reads the
     * type byte.
     */
    private ICMPType frameType = ICMPType.UNKNOW;

    /**
     * Creates a header to be read by {@link #parseBytes(byte[])}.
     */
    public ICMPHeader() {
        setFrameContentType(FrameContentType.COMPRESSED_ICMP);
    }

    public ICMPHeader(final byte[] source, final byte[] destination, final ICMPType frameType) {
        super(source, destination, FrameContentType.COMPRESSED_ICMP);
        this.frameType = frameType;
    }

    public ICMPType getFrameType() {
        return this.frameType;
    }

    @Override
    public int parseBytes(final byte[] data) throws InvalidEnumValueException, InvalidParameterLengthException {
        int index = super.parseBytes(data);
        // The type byte must come right after the MAC part. If that part ends at index 10, data
        // needs at least 11 bytes and 11 is returned, so the caller goes on reading there.
        if (data.length < index + 1) {
            throw new InvalidParameterLengthException("ICMPHeader has no ICMP type");
        }
        // A byte that is not a known type gives UNKNOW, not an exception.
        this.frameType = ICMPType.getByValue(data[index]);
        return index + 1;
    }

    @Override
    public ByteBuffer getRawHeaderData(final int buffersize, final boolean withSecurityExtension) throws InvalidParameterLengthException {
        final ByteBuffer bb = super.getRawHeaderData(buffersize, withSecurityExtension);
        // Put at the position the MAC fields leave, so the byte sits where parseBytes expects it.
        bb.put(this.frameType.getValue());
        return bb;
    }
}
