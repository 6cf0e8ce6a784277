/*
 * Base for application frames: it holds the ApplicationHeader and builds the raw frame by writing
 * the subclass's payload behind the header bytes.
 */
package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPHeader;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * An application frame: an {@link ApplicationHeader} and the payload of its type.
 */
public abstract class AbstractApplicationFrame implements IHomeMaticIPFrame {

    private final ApplicationHeader header;

    protected AbstractApplicationFrame(final ApplicationHeader header) {
        this.header = header;
    }

    @Override
    public IHomeMaticIPHeader getHeader() {
        return this.header;
    }

    @Override
    public ByteBuffer getRawFrameData() throws InvalidParameterLengthException {
        // Relies on getRawHeaderData leaving the position after the header; the buffer must have
        // room for the payload or put throws BufferOverflowException.
        return this.header.getRawHeaderData().put(getPayload());
    }
}
