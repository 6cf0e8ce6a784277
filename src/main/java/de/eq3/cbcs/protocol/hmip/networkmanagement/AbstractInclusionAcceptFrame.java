package de.eq3.cbcs.protocol.hmip.networkmanagement;

import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPHeader;

/**
 * Common part of the inclusion accept frames: the one time key (OTK) and its protection.
 */
public abstract class AbstractInclusionAcceptFrame implements IHomeMaticIPFrame {

    /** The OTK mode. */
    protected InclusionKeyMode usedInclusionMode;

    /** The nonce Ks, 4 bytes. */
    protected byte[] nonceKS;

    /** The message integrity code of the OTK, 4 bytes. */
    protected byte[] oneTimeKeyMIC;

    /** The OTK, 8 bytes. */
    protected byte[] oneTimeKey;

    /** The authorization part of the security mechanism, 4 bytes. */
    protected byte[] networkKeyMIC;

    private final NetworkManagementHeader header;

    protected AbstractInclusionAcceptFrame(final NetworkManagementHeader header) {
        this.header = header;
    }

    @Override
    public IHomeMaticIPHeader getHeader() {
        return this.header;
    }
}
