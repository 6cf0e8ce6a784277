package de.eq3.cbcs.protocol.hmip;

import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * A HomeMatic IP frame: header and payload.
 */
public interface IHomeMaticIPFrame {

    HomeMaticIPFrameType getFrameType();

    IHomeMaticIPHeader getHeader();

    /**
     * @return the payload, i.e. the frame data after the header
     */
    byte[] getPayload() throws InvalidParameterLengthException;

    /**
     * Reads the payload, i.e. the frame data after the header.
     */
    void setPayload(byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException;

    /**
     * @return a buffer holding header and payload; its position is the end of the frame
     */
    ByteBuffer getRawFrameData() throws InvalidParameterLengthException;
}
