/*
 * Reads and writes the MAC header of a network management frame plus one frame type byte. A header
 * built for sending must get its type through setFrameType before getRawHeaderData is called. A
 * header filled by parseBytes takes its type from the byte after the MAC part. In both directions
 * MacHeader handles its fields first and the type byte follows them.
 */
package de.eq3.cbcs.protocol.hmip.networkmanagement;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.mac.FrameContentType;
import de.eq3.cbcs.protocol.hmip.mac.MacHeader;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * MAC header of a network management frame, followed by the byte of its {@link NetworkManagementFrameType}.
 */
public class NetworkManagementHeader extends MacHeader {

    /**
     * Null until setFrameType or parseBytes sets it, and getRawHeaderData calls getValue on it.
     */
    private NetworkManagementFrameType frameType;

    /**
     * Creates a header to be read by {@link #parseBytes(byte[])}.
     */
    public NetworkManagementHeader() {
        setFrameContentType(FrameContentType.HM_IP_NETWORK_MANAGEMENT);
    }

    public NetworkManagementHeader(final byte[] source, final byte[] destination) {
        super(source, destination, FrameContentType.HM_IP_NETWORK_MANAGEMENT);
    }

    public NetworkManagementFrameType getFrameType() {
        return this.frameType;
    }

    public void setFrameType(final NetworkManagementFrameType frameType) {
        this.frameType = frameType;
    }

    @Override
    public int parseBytes(final byte[] data) throws InvalidEnumValueException, InvalidParameterLengthException {
        int index = super.parseBytes(data);
        // One byte is needed beyond the MAC part. If that part ends at index 10, data of 10 bytes
        // throws, while 11 bytes returns 11, where the frame body starts.
        if (data.length < index + 1) {
            throw new InvalidParameterLengthException("NetworkManagementHeader has no frame type");
        }
        this.frameType = NetworkManagementFrameType.getByValue(data[index]);
        return index + 1;
    }

    @Override
    public ByteBuffer getRawHeaderData(final int buffersize, final boolean withSecurityExtension) throws InvalidParameterLengthException {
        final ByteBuffer bb = super.getRawHeaderData(buffersize, withSecurityExtension);
        // Appended after the MAC fields so the layout matches what parseBytes reads back.
        bb.put(this.frameType.getValue());
        return bb;
    }
}
