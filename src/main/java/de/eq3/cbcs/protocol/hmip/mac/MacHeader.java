/*
 * Maps a MAC frame header between a byte array and a set of fields, in both directions. parseBytes
 * reads three packed flag bytes, the 3-byte MAC source and destination, optional security fields,
 * an optional IP address extension and an optional cyclic counter, and returns how many bytes it
 * consumed. getRawHeaderData writes the same layout back from the fields into a ByteBuffer and
 * checks address lengths as it goes. In both directions, the extension control value in the second
 * byte decides which IP addresses follow and whether each one is 3, 4 or 16 bytes long.
 */
package de.eq3.cbcs.protocol.hmip.mac;

import de.eq3.cbcs.protocol.hmip.IHomeMaticIPHeader;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * Holds one header as mutable fields. The IP source and destination start out with the same
 * content as the MAC addresses and are replaced only when the extension control carries separate
 * addresses.
 */
public class MacHeader implements IHomeMaticIPHeader {

    /**
     * Ready-made 3-byte addresses, matching the 3-byte length the serializer checks for MAC
     * addresses.
     */
    public static final byte[] MULTICAST_ADDRESS_ALL_DEVICES = { (byte) 0xF0, 0x00, 0x01 };
    public static final byte[] MULTICAST_ADDRESS_ALL_ROUTERS = { (byte) 0xF0, 0x00, 0x02 };
    public static final byte[] MULTICAST_ADDRESS_ALL_ACCESS_CONTROLLERS = { (byte) 0xF0, 0x00, 0x03 };
    public static final byte[] MULTICAST_ADDRESS_ALL_WIRED_DEVICES = { (byte) 0xF0, 0x00, (byte) 0x81 };
    public static final byte[] MULTICAST_ADDRESS_ALL_THERMOSTATS = { (byte) 0xF0, 0x00, 0x04 };
    public static final byte[] MULTICAST_ADDRESS_ALL_SMOKE_SENSORS = { (byte) 0xF0, 0x00, 0x05 };

    public static final byte[] ANYCAST_ADDRESS_ANY_ROUTER = { (byte) 0xE0, 0x00, 0x02 };

    /**
     * Bit masks for the first flag byte: bit 7 is fragmentation, bit 6 is cyclic, bits 5-4 are
     * security control and bits 3-0 are frame content type. For example, 0xB3 parses to
     * fragmentation on, cyclic off, security value 3 and content type 3.
     */
    private static final byte MAC_FRAGMENTATION_CONTROL = (byte) 0x80;
    private static final byte CYCLIC_MESSAGE_CONTROL = (byte) 0x40;
    private static final byte MAC_SECURITY_CONTROL = (byte) 0x30;
    private static final byte FRAME_CONTENT_TYPE = (byte) 0x0F;
    /**
     * Masks for the second byte: bits 6-3 hold the address extension control (0..15 after shifting
     * by 3) and bit 0 holds the piggyback acknowledgement. Bits 7, 2 and 1 are ignored when
     * parsing.
     */
    private static final byte IP_ADDRESS_EXTENSION_CONTROL = (byte) 0x78;
    private static final byte PIGGYBACK_ACK = (byte) 0x01;
    /**
     * This mask is an int rather than a byte so it stays positive. Then data[index] & 0xF0 yields
     * 0..240, and the shift by 4 gives a version of 0..15 without sign extension.
     */
    private static final int HM_IP_VERSION = 0xF0;
    /**
     * Third byte: bits 7-4 are the version, bits 3-1 the local hop limit (0..7 after shifting by
     * 1) and bit 0 the low QoS flag. The defaults (version 8, hop limit 7, QoS off) serialize to
     * 0x80 | 0x0E = 0x8E.
     */
    private static final byte LOCAL_HOP_LIMIT = (byte) 0x0E;
    private static final byte MAC_QOS = (byte) 0x01;

    private boolean macFragmentationControl = false;

    private boolean cyclicMessageControl = false;

    /**
     * For this default value, parseBytes reads a 4-byte security number followed by a 4-byte
     * integrity code.
     */
    private MacSecurityControl macSecurityControl = MacSecurityControl.MAC_SECURITY_ENABLED;

    private FrameContentType frameContentType = FrameContentType.HM_IP_APPLICATION;

    /**
     * SINGLE_HOP is not one of the switch cases, so parseBytes and the serializer both handle no
     * extension bytes for it.
     */
    private IPAddressExtensionControl ipAddressExtensionControl = IPAddressExtensionControl.SINGLE_HOP;

    private boolean piggybackACK = false;

    private byte homeMaticIPVersion = 0x08;

    private byte localHopLimit = 0x07;

    private boolean macQoSLow = false;

    /**
     * MAC addresses are always 3 bytes on the wire. The IP pair may be 3, 4 or 16 bytes, depending
     * on the extension control.
     */
    private byte[] macSource;

    private byte[] macDestination;

    /**
     * Filled by parseBytes only when security control selects one of the two secured layouts, and
     * written only when getRawHeaderData is asked for the security extension.
     */
    private byte[] macSecurityNumber;

    private byte[] macIntegrityCode;

    private byte[] ipSource;

    private byte[] ipDestination;

    /**
     * Present on the wire only when the cyclic flag is set, and always as the last header byte.
     */
    private byte cyclicTelegramCounter;

    /**
     * Erzeugt einen Header
     */
    public MacHeader() {

    }

    /**
     * Erzeugt einen Header fuer ein SingleHop-Telegramm
     *
     * @param source Quellgeraet
     * @param destination Zielgeraet
     * @param frameContentType Enum {@link FrameContentType}
     */
    public MacHeader(final byte[] source, final byte[] destination, final FrameContentType frameContentType) {
        // The same array references serve as both the MAC and the IP addresses, so the IP pair
        // equals the MAC pair until a setter rebinds one of them.
        this.macSource = source;
        this.macDestination = destination;
        this.ipSource = source;
        this.ipDestination = destination;
        this.frameContentType = frameContentType;
    }

    /**
     * Copy Constructor
     *
     * @param header zu kopierender Header
     */
    public MacHeader(final MacHeader header) {
        // Copies field by field. The byte arrays are shared by reference, so changing an address
        // array's contents shows in both headers, while a setter rebinds the field of one header
        // only.
        this.macFragmentationControl = header.macFragmentationControl;
        this.cyclicMessageControl = header.cyclicMessageControl;
        this.macSecurityControl = header.macSecurityControl;
        this.frameContentType = header.frameContentType;
        this.ipAddressExtensionControl = header.ipAddressExtensionControl;
        this.piggybackACK = header.piggybackACK;
        this.homeMaticIPVersion = header.homeMaticIPVersion;
        this.localHopLimit = header.localHopLimit;
        this.macQoSLow = header.macQoSLow;
        this.macSource = header.macSource;
        this.macDestination = header.macDestination;
        this.macSecurityNumber = header.macSecurityNumber;
        this.macIntegrityCode = header.macIntegrityCode;
        this.ipSource = header.ipSource;
        this.ipDestination = header.ipDestination;
        this.cyclicTelegramCounter = header.cyclicTelegramCounter;
    }

    @Override
    public boolean isMacFragmentationControl() {
        return macFragmentationControl;
    }

    @Override
    public void setMacFragmentationControl(final boolean macFragmentationControl) {
        this.macFragmentationControl = macFragmentationControl;
    }

    @Override
    public boolean isCyclicMessageControl() {
        return this.cyclicMessageControl;
    }

    @Override
    public void setCyclicMessageControl(final boolean cyclicMessageControl) {
        this.cyclicMessageControl = cyclicMessageControl;
    }

    @Override
    public MacSecurityControl getMacSecurityControl() {
        return macSecurityControl;
    }

    @Override
    public void setMacSecurityControl(final MacSecurityControl macSecurityControl) {
        this.macSecurityControl = macSecurityControl;
    }

    @Override
    public FrameContentType getFrameContentType() {
        return frameContentType;
    }

    @Override
    public void setFrameContentType(final FrameContentType frameContentType) {
        this.frameContentType = frameContentType;
    }

    @Override
    public IPAddressExtensionControl getIpAddressExtensionControl() {
        return ipAddressExtensionControl;
    }

    @Override
    public void setIpAddressExtensionControl(final IPAddressExtensionControl ipAddressExtensionControl) {
        this.ipAddressExtensionControl = ipAddressExtensionControl;
    }

    @Override
    public boolean isPiggybackACK() {
        return this.piggybackACK;
    }

    @Override
    public void setPiggybackACK(final boolean piggybackACK) {
        this.piggybackACK = piggybackACK;
    }

    @Override
    public byte getHomeMaticIPVersion() {
        return homeMaticIPVersion;
    }

    @Override
    public void setHomeMaticIPVersion(final byte homeMaticIPVersion) {
        this.homeMaticIPVersion = homeMaticIPVersion;
    }

    @Override
    public byte getLocalHopLimit() {
        return localHopLimit;
    }

    @Override
    public void setLocalHopLimit(final byte localHopLimit) {
        this.localHopLimit = localHopLimit;
    }

    @Override
    public boolean isMacQoSLow() {
        return this.macQoSLow;
    }

    @Override
    public void setMacQoSLow(final boolean macQoSLow) {
        this.macQoSLow = macQoSLow;
    }

    @Override
    public byte[] getSource() {
        return macSource;
    }

    @Override
    public void setSource(final byte[] source) {
        // Changes only the MAC source. ipSource keeps its old array, which toString still prints.
        this.macSource = source;
    }

    @Override
    public byte[] getDestination() {
        return macDestination;
    }

    @Override
    public void setDestination(final byte[] destination) {
        this.macDestination = destination;
    }

    @Override
    public byte[] getMacSecurityNumber() {
        return macSecurityNumber;
    }

    @Override
    public void setMacSecurityNumber(final byte[] macSecurityNumber) {
        this.macSecurityNumber = macSecurityNumber;
    }

    @Override
    public byte[] getMacIntegrityCode() {
        return macIntegrityCode;
    }

    @Override
    public void setMacIntegrityCode(final byte[] macIntegrityCode) {
        this.macIntegrityCode = macIntegrityCode;
    }

    @Override
    public byte[] getIpSource() {
        return this.ipSource;
    }

    @Override
    public void setIPSource(final byte[] ipSource) {
        this.ipSource = ipSource;
    }

    @Override
    public byte[] getIpDestination() {
        return this.ipDestination;
    }

    @Override
    public void setIPDestination(final byte[] ipDestination) {
        this.ipDestination = ipDestination;
    }

    @Override
    public byte getCyclicTelegramCounter() {
        return this.cyclicTelegramCounter;
    }

    @Override
    public void setCyclicTelegramCounter(final byte cyclicTelegramCounter) {
        this.cyclicTelegramCounter = cyclicTelegramCounter;
    }

    /**
     * Einlesen der Rohdaten und setzen der internen Werte als Attribute dieser Nachricht.
     *
     * @param data Array of Bytes, das die Daten enthaelt.
     * @return Anzahl der gelesenen Bytes
     * @throws InvalidEnumValueException Bei ungültigen Enumerationswerten
     * @throws InvalidParameterLengthException bei ungültigen Bereichenn der Parameter
     */
    @Override
    public int parseBytes(final byte[] data) throws InvalidEnumValueException, InvalidParameterLengthException {

        // Precondition: data holds the header from index 0, with every field the flags announce. A
        // shorter array cannot be parsed.
        int index = 0;

        this.macFragmentationControl = (data[index] & MacHeader.MAC_FRAGMENTATION_CONTROL) != 0;

        this.cyclicMessageControl = (data[index] & MacHeader.CYCLIC_MESSAGE_CONTROL) != 0;

        // The enum lookups may throw InvalidEnumValueException for a bit pattern with no constant.
        // The fragmentation and cyclic fields have already been overwritten by then.
        this.macSecurityControl = MacSecurityControl.getByValue((data[index] & MacHeader.MAC_SECURITY_CONTROL) >> 4);

        this.frameContentType = FrameContentType.getByValue(data[index] & MacHeader.FRAME_CONTENT_TYPE);

        index++;

        // Masking with 0x78 before shifting keeps bit 7 out of the value. For example, a second
        // byte of 0x11 gives control value 2 with piggyback on.
        this.ipAddressExtensionControl = IPAddressExtensionControl.getByValue((data[index] & MacHeader.IP_ADDRESS_EXTENSION_CONTROL) >> 3);
        this.piggybackACK = (data[index] & MacHeader.PIGGYBACK_ACK) != 0;

        index++;

        // Example: a third byte of 0x8E gives version 8, hop limit 7 and QoS off.
        this.homeMaticIPVersion = (byte) ((data[index] & MacHeader.HM_IP_VERSION) >> 4);
        this.localHopLimit = (byte) ((data[index] & MacHeader.LOCAL_HOP_LIMIT) >> 1);
        this.macQoSLow = (data[index] & MacHeader.MAC_QOS) != 0;

        index++;

        // MAC and IP addresses are read in separate calls from the same offset. The IP fields
        // therefore start with the MAC values and are overwritten below only if the extension
        // control carries explicit addresses.
        this.macSource = ByteArrayUtils.readBytes(data, index, 3);
        this.ipSource = ByteArrayUtils.readBytes(data, index, 3);

        index += 3;

        this.macDestination = ByteArrayUtils.readBytes(data, index, 3);
        this.ipDestination = ByteArrayUtils.readBytes(data, index, 3);

        index += 3;

        // Any other security control value consumes no security bytes and leaves macSecurityNumber
        // and macIntegrityCode as they were before the call.
        if (this.macSecurityControl == MacSecurityControl.MAC_SECURITY_ENABLED) {

            this.macSecurityNumber = ByteArrayUtils.readBytes(data, index, 4);
            index += 4;
            this.macIntegrityCode = ByteArrayUtils.readBytes(data, index, 4);
            index += 4;

        } else if (this.macSecurityControl == MacSecurityControl.MAC_SECURITY_ENABLED_2) {

            // Second variant: a 4-byte security number followed by an 8-byte integrity code, 12
            // bytes in all instead of 8.
            this.macSecurityNumber = ByteArrayUtils.readBytes(data, index, 4);
            index += 4;
            this.macIntegrityCode = ByteArrayUtils.readBytes(data, index, 8);
            index += 8;
        }

        // The extension bytes come after the security fields. Where both addresses are present,
        // the destination comes first. The IP6 and IP4 variants widen one address to 16 or 4
        // bytes, and any other address present stays at 3.
        switch (this.ipAddressExtensionControl) {

        // Only the destination is carried, so ipSource keeps the MAC source read above.
        case FIRST_ROUTED:

            this.ipDestination = ByteArrayUtils.readBytes(data, index, 3);
            index += 3;
            break;

        case IN_PATH:

            this.ipDestination = ByteArrayUtils.readBytes(data, index, 3);
            index += 3;
            this.ipSource = ByteArrayUtils.readBytes(data, index, 3);
            index += 3;
            break;

        // Only the source is carried, so ipDestination keeps the MAC destination read above.
        case LAST_ROUTED:

            this.ipSource = ByteArrayUtils.readBytes(data, index, 3);
            index += 3;
            break;

        case FIRST_ROUTED_IP6:

            this.ipDestination = ByteArrayUtils.readBytes(data, index, 16);
            index += 16;
            break;

        case IN_PATH_TO_IP6:

            this.ipDestination = ByteArrayUtils.readBytes(data, index, 16);
            index += 16;
            this.ipSource = ByteArrayUtils.readBytes(data, index, 3);
            index += 3;
            break;

        case IN_PATH_FROM_IP6:

            this.ipDestination = ByteArrayUtils.readBytes(data, index, 3);
            index += 3;
            this.ipSource = ByteArrayUtils.readBytes(data, index, 16);
            index += 16;
            break;

        case LAST_ROUTED_IP6:

            this.ipSource = ByteArrayUtils.readBytes(data, index, 16);
            index += 16;
            break;

        case FIRST_ROUTED_IP4:

            this.ipDestination = ByteArrayUtils.readBytes(data, index, 4);
            index += 4;
            break;

        case IN_PATH_TO_IP4:

            this.ipDestination = ByteArrayUtils.readBytes(data, index, 4);
            index += 4;
            this.ipSource = ByteArrayUtils.readBytes(data, index, 3);
            index += 3;
            break;

        case IN_PATH_FROM_IP4:

            this.ipDestination = ByteArrayUtils.readBytes(data, index, 3);
            index += 3;
            this.ipSource = ByteArrayUtils.readBytes(data, index, 4);
            index += 4;
            break;

        case LAST_ROUTED_IP4:

            this.ipSource = ByteArrayUtils.readBytes(data, index, 4);
            index += 4;
            break;

        // SINGLE_HOP and any other value read nothing here, so both IP addresses keep the MAC
        // address bytes.
        default:
            break;
        }

        // The counter byte follows everything else in the header.
        if (this.cyclicMessageControl) {
            this.cyclicTelegramCounter = data[index];
            index++;
        }

        // The returned count is the offset of the first byte after the header. For example, a
        // single-hop frame secured with 4 + 4 bytes and no counter gives 3 + 3 + 3 + 8 = 17, and
        // an IN_PATH extension brings it to 23.
        return index;
    }

    /**
     * Erzeugt die Rohdaten entsprechend der gesetzten Parameter.
     *
     * @return Einen ByteBuffer mit den Daten der Nachricht.
     * @throws InvalidParameterLengthException bei ungültigen Bereichenn der Parameter
     */
    @Override
    public ByteBuffer getRawHeaderData() throws InvalidParameterLengthException {
        // 100 bytes exceeds the longest header produced from parsed fields: 3 flag bytes, 6 MAC
        // address bytes, up to 12 security bytes, up to 19 extension bytes and 1 counter byte, 41
        // in all.
        return getRawHeaderData(100);
    }

    /**
     * Erzeugt die Rohdaten entsprechend der gesetzten Parameter.
     *
     * @param buffersize Buffergröße des erzeugten Buffers
     * @return Einen ByteBuffer mit den Daten der Nachricht.
     * @throws InvalidParameterLengthException bei ungültigen Bereichenn der Parameter
     *
     */
    public ByteBuffer getRawHeaderData(final int buffersize) throws InvalidParameterLengthException {
        // Leaves out the security number and integrity code even when security control is set,
        // although that control value is still written into the first byte.
        return getRawHeaderData(buffersize, false);
    }

    /**
     * Erzeugt die Rohdaten entsprechend der gesetzten Parameter.
     *
     * @param buffersize Buffergröße des erzeugten Buffers
     * @param withSecurityExtension Security-Nummer und Integritaetscode mit ausgeben
     * @return Einen ByteBuffer mit den Daten der Nachricht.
     * @throws InvalidParameterLengthException bei ungültigen Bereichenn der Parameter
     *
     */
    public ByteBuffer getRawHeaderData(final int buffersize, final boolean withSecurityExtension) throws InvalidParameterLengthException {

        // The returned buffer is not flipped. Its position sits just after the header and its
        // limit at buffersize, so callers can append a payload and must flip before reading. A
        // header longer than buffersize makes put throw BufferOverflowException.
        final ByteBuffer bb = ByteBuffer.allocate(buffersize);
        byte tempvalue = 0x00;

        if (this.macFragmentationControl) {
            tempvalue |= MacHeader.MAC_FRAGMENTATION_CONTROL;
        }
        if (this.cyclicMessageControl) {
            tempvalue |= MacHeader.CYCLIC_MESSAGE_CONTROL;
        }

        // The shifts are not masked, so a security value above 3 or a content type above 15 would
        // spill into neighbouring bits. The compound assignment narrows each result back to a
        // byte.
        tempvalue |= this.macSecurityControl.getValue() << 4;

        tempvalue |= this.frameContentType.getValue();

        bb.put(tempvalue);
        tempvalue = 0x00;

        // An extension control value above 15 would reach bit 7, which parseBytes ignores.
        tempvalue |= this.ipAddressExtensionControl.getValue() << 3;

        if (this.piggybackACK) {
            tempvalue |= MacHeader.PIGGYBACK_ACK;
        }

        bb.put(tempvalue);
        tempvalue = 0x00;

        // The version must stay within 0..15 and the hop limit within 0..7, otherwise their
        // shifted bits overlap. With version 8 and hop limit 7 this writes 0x8E.
        tempvalue |= this.homeMaticIPVersion << 4;
        tempvalue |= this.localHopLimit << 1;

        if (this.macQoSLow) {
            tempvalue |= MacHeader.MAC_QOS;
        }

        bb.put(tempvalue);

        // Source and destination must be set before serializing, and each is checked for a length
        // of 3 bytes. A header from the no-argument constructor has neither.
        ByteArrayUtils.validateParameterLength(this.macSource, 3, "macSource");
        bb.put(this.macSource);
        ByteArrayUtils.validateParameterLength(this.macDestination, 3, "macDestination");
        bb.put(this.macDestination);

        // The security fields are written in whatever length they hold, whatever
        // macSecurityControl says. After parseBytes they reproduce the 8 or 12 bytes read, placed
        // between the MAC addresses and the IP extension where parseBytes expects them.
        if (withSecurityExtension) {
            bb.put(this.macSecurityNumber);
            bb.put(this.macIntegrityCode);
        }
        // Mirrors the parse switch case for case. Each address is checked against the width its
        // variant uses before it is written, so a parsed header writes back the same extension
        // bytes.
        switch (this.ipAddressExtensionControl) {

        case FIRST_ROUTED:

            ByteArrayUtils.validateParameterLength(this.ipDestination, 3, "ipDestination");
            bb.put(this.ipDestination);
            break;

        case IN_PATH:

            ByteArrayUtils.validateParameterLength(this.ipDestination, 3, "ipDestination");
            bb.put(this.ipDestination);
            ByteArrayUtils.validateParameterLength(this.ipSource, 3, "ipSource");
            bb.put(this.ipSource);
            break;

        case LAST_ROUTED:

            ByteArrayUtils.validateParameterLength(this.ipSource, 3, "ipSource");
            bb.put(this.ipSource);
            break;

        case FIRST_ROUTED_IP6:

            ByteArrayUtils.validateParameterLength(this.ipDestination, 16, "ipDestination");
            bb.put(this.ipDestination);
            break;

        case IN_PATH_TO_IP6:

            ByteArrayUtils.validateParameterLength(this.ipDestination, 16, "ipDestination");
            bb.put(this.ipDestination);
            ByteArrayUtils.validateParameterLength(this.ipSource, 3, "ipSource");
            bb.put(this.ipSource);
            break;

        case IN_PATH_FROM_IP6:

            ByteArrayUtils.validateParameterLength(this.ipDestination, 3, "ipDestination");
            bb.put(this.ipDestination);
            ByteArrayUtils.validateParameterLength(this.ipSource, 16, "ipSource");
            bb.put(this.ipSource);
            break;

        case LAST_ROUTED_IP6:

            ByteArrayUtils.validateParameterLength(this.ipSource, 16, "ipSource");
            bb.put(this.ipSource);
            break;

        case FIRST_ROUTED_IP4:

            ByteArrayUtils.validateParameterLength(this.ipDestination, 4, "ipDestination");
            bb.put(this.ipDestination);
            break;

        case IN_PATH_TO_IP4:

            ByteArrayUtils.validateParameterLength(this.ipDestination, 4, "ipDestination");
            bb.put(this.ipDestination);
            ByteArrayUtils.validateParameterLength(this.ipSource, 3, "ipSource");
            bb.put(this.ipSource);
            break;

        case IN_PATH_FROM_IP4:

            ByteArrayUtils.validateParameterLength(this.ipDestination, 3, "ipDestination");
            bb.put(this.ipDestination);
            ByteArrayUtils.validateParameterLength(this.ipSource, 4, "ipSource");
            bb.put(this.ipSource);
            break;

        case LAST_ROUTED_IP4:

            ByteArrayUtils.validateParameterLength(this.ipSource, 4, "ipSource");
            bb.put(this.ipSource);
            break;

        // SINGLE_HOP and any other value write no IP addresses, so ipSource and ipDestination are
        // not checked at all.
        default:
            break;
        }

        // Written last, at the position parseBytes reads it from.
        if (this.cyclicMessageControl) {
            bb.put(this.cyclicTelegramCounter);
        }

        return bb;
    }

    @Override
    public String toString() {
        // IP addresses that are null or empty print as an empty string, while the MAC addresses go
        // straight to getHexString.
        return String.format(
                "MacHeader [frameContentType= %s, macSource=%s, macDestination=%s, ipSource=%s, ipDestination=%s]", this.frameContentType,
                ByteArrayUtils.getHexString(this.macSource), ByteArrayUtils.getHexString(this.macDestination),
                this.getIpSource() != null && this.getIpSource().length > 0 ? ByteArrayUtils.getHexString(this.getIpSource()) : "",
                this.getIpDestination() != null && this.getIpDestination().length > 0 ? ByteArrayUtils.getHexString(this.getIpDestination()) : "");
    }
}
