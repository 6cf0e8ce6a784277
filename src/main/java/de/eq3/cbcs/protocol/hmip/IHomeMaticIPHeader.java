/*
 * Declares the header fields of a HomeMatic IP frame as getter and setter pairs, plus conversion
 * from and to raw bytes. parseBytes fills the fields from the start of the frame data and returns
 * how many bytes it consumed, which marks where the payload begins. getRawHeaderData writes the
 * fields back into a buffer left positioned after the header, so a frame can append its payload
 * directly behind it.
 */
package de.eq3.cbcs.protocol.hmip;

import de.eq3.cbcs.protocol.hmip.mac.FrameContentType;
import de.eq3.cbcs.protocol.hmip.mac.IPAddressExtensionControl;
import de.eq3.cbcs.protocol.hmip.mac.MacSecurityControl;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * Header of a HomeMatic IP frame.
 */
public interface IHomeMaticIPHeader {

    boolean isMacFragmentationControl();

    void setMacFragmentationControl(boolean macFragmentationControl);

    boolean isCyclicMessageControl();

    void setCyclicMessageControl(boolean cyclicMessageControl);

    /**
     * Security control, content type and address extension control are typed as enums, so a setter
     * can only take a code the enum knows; a header byte holding an unknown code surfaces as
     * InvalidEnumValueException from parseBytes.
     */
    MacSecurityControl getMacSecurityControl();

    void setMacSecurityControl(MacSecurityControl macSecurityControl);

    FrameContentType getFrameContentType();

    void setFrameContentType(FrameContentType frameContentType);

    /**
     * This value tells which IP addresses follow the MAC addresses, so it governs what getIpSource
     * and getIpDestination carry.
     */
    IPAddressExtensionControl getIpAddressExtensionControl();

    void setIpAddressExtensionControl(IPAddressExtensionControl ipAddressExtensionControl);

    boolean isPiggybackACK();

    void setPiggybackACK(boolean piggybackACK);

    byte getHomeMaticIPVersion();

    void setHomeMaticIPVersion(byte homeMaticIPVersion);

    byte getLocalHopLimit();

    void setLocalHopLimit(byte localHopLimit);

    boolean isMacQoSLow();

    void setMacQoSLow(boolean macQoSLow);

    /**
     * MAC addresses are plain byte arrays; the interface itself sets no length for them.
     */
    byte[] getSource();

    void setSource(byte[] source);

    byte[] getDestination();

    void setDestination(byte[] destination);

    byte[] getMacSecurityNumber();

    void setMacSecurityNumber(byte[] macSecurityNumber);

    byte[] getMacIntegrityCode();

    void setMacIntegrityCode(byte[] macIntegrityCode);

    byte[] getIpSource();

    /**
     * The setter names spell IP in capitals while the matching getters use Ip.
     */
    void setIPSource(byte[] ipSource);

    byte[] getIpDestination();

    void setIPDestination(byte[] ipDestination);

    byte getCyclicTelegramCounter();

    void setCyclicTelegramCounter(byte cyclicTelegramCounter);

    /**
     * Reads the header from the raw data.
     *
     * @return the number of bytes read
     */
    int parseBytes(byte[] data) throws InvalidEnumValueException, InvalidParameterLengthException;

    /**
     * @return a buffer holding the header; its position is the end of the header
     */
    ByteBuffer getRawHeaderData() throws InvalidParameterLengthException;
}
