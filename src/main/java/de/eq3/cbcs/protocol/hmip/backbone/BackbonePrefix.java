package de.eq3.cbcs.protocol.hmip.backbone;

import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

/**
 * The 3 byte address prefix of a HomeMatic IP device or router on the backbone.
 */
public class BackbonePrefix {

    private final byte[] address;

    public BackbonePrefix(final byte[] address) throws InvalidParameterLengthException {
        ByteArrayUtils.validateParameterLength(address, 3, "address");
        this.address = address;
    }

    public byte[] getAddress() {
        return this.address;
    }
}
