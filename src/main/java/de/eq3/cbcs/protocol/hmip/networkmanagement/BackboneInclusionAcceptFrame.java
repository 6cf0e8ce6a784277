package de.eq3.cbcs.protocol.hmip.networkmanagement;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.mac.IPAddressExtensionControl;
import de.eq3.cbcs.protocol.hmip.mac.MacSecurityControl;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * This {@link BackboneInclusionAcceptFrame} implements the message frame BACKBONE_INCLUSION_ACCEPT.
 */
public class BackboneInclusionAcceptFrame extends AbstractInclusionAcceptFrame {

    /**
     * Length of the encrypted inclusion data chunk that belongs to the network part.
     */
    private static final int INCLUSION_DATA_LENGTH_NETWORK = 16;

    /**
     * Length of the encrypted inclusion data chunk that belongs to the backbone part.
     */
    private static final int INCLUSION_DATA_LENGTH_BACKBONE = 16;

    /**
     * Length of the encrypted inclusion data if both the network and the backbone chunk are present.
     */
    private static final int INCLUSION_DATA_LENGTH_ALL = INCLUSION_DATA_LENGTH_NETWORK + INCLUSION_DATA_LENGTH_BACKBONE;

    /**
     * The encrypted inclusion data, either one chunk of 16 bytes or both chunks with 32 bytes.
     */
    private byte[] encryptedInclusionData;

    /**
     * The new device address if the device is included in a mesh network as a regular mains powered device.<br>
     * The value of this byte array must be the length of 3, otherwise a {@link InvalidParameterLengthException} will be thrown.
     */
    private byte[] newDeviceAddress;

    /**
     * The new device sequence number if the device is included in a mesh network as a regular mains powered device.<br>
     * The value of this byte array must be the length of 4, otherwise a {@link InvalidParameterLengthException} will be thrown.
     */
    private byte[] newMACSequenceNumber;

    /**
     * The new backbone address if the device is included as a backbone member.<br>
     * The value of this byte array must be the length of 3, otherwise a {@link InvalidParameterLengthException} will be thrown.
     */
    private byte[] newBackboneAddress;

    /**
     * The new backbone sequence number if the device is included as a backbone member.<br>
     * The value of this bytes must be exactly 8 bytes long, otherwise a {@link InvalidParameterLengthException} will be thrown.
     */
    private byte[] newBackboneSequenceNumber;

    /**
     * Instantiate a new {@link BackboneInclusionAcceptFrame} from a parsed header.
     *
     * @param header the {@link NetworkManagementHeader}
     */
    public BackboneInclusionAcceptFrame(NetworkManagementHeader header) {
        // Only the header is set here; all payload fields stay null until setPayload parses the
        // bytes.
        super(header);

    }

    /**
     * Instantiate a new {@link BackboneInclusionAcceptFrame}.
     *
     * @param source                   the address of the source device
     * @param destination              the address of the destination device
     * @param usedInclusionMode        the OTK mode
     * @param nonceKS                  the nonce Ks
     * @param oneTimeKeyMIC            the message integrity code of the OTK
     * @param oneTimeKey               the OTK
     * @param encryptedInclusionData   the encrypted inclusion data
     * @param newDeviceAddress         the new device address if the device is included in a mesh network as a regular mains
     *                                 powered device
     * @param newMACSequenceNumber     the new device sequence number if the device is included in a mesh network as a
     *                                 regular mains powered device
     * @param newBackboneAddress       the new backbone address if the device is included as a backbone member
     * @param newBackboneSequenceNumber the new backbone sequence number if the device is included as a backbone member
     * @param networkKeyAuthentication the authorization part of the security mechanism
     */
    public BackboneInclusionAcceptFrame(byte[] source, byte[] destination, InclusionKeyMode usedInclusionMode, byte[] nonceKS, byte[] oneTimeKeyMIC,
            byte[] oneTimeKey, byte[] encryptedInclusionData, byte[] newDeviceAddress, byte[] newMACSequenceNumber, byte[] newBackboneAddress,
            byte[] newBackboneSequenceNumber, byte[] networkKeyAuthentication) {

        // The header comes from a static helper because it must be passed to the super constructor
        // before any field is set.
        super(createBackboneInclusionAcceptHeader(source, destination));

        // No length is checked here; every array is validated only when generatePayload runs, so a
        // bad length surfaces at getPayload or getRawFrameData.
        this.usedInclusionMode = usedInclusionMode;
        this.nonceKS = nonceKS;
        this.oneTimeKeyMIC = oneTimeKeyMIC;
        this.oneTimeKey = oneTimeKey;
        this.encryptedInclusionData = encryptedInclusionData;
        this.newDeviceAddress = newDeviceAddress;
        this.newMACSequenceNumber = newMACSequenceNumber;
        this.newBackboneAddress = newBackboneAddress;
        this.newBackboneSequenceNumber = newBackboneSequenceNumber;
        // Stored as networkKeyMIC; generatePayload requires exactly 4 bytes.
        this.networkKeyMIC = networkKeyAuthentication;
    }

    /**
     * Return the encrypted inclusion data. The length is either {@value #INCLUSION_DATA_LENGTH_NETWORK},
     * {@value #INCLUSION_DATA_LENGTH_BACKBONE} or {@value #INCLUSION_DATA_LENGTH_ALL}.
     *
     * @return the encrypted inclusion data
     */
    public byte[] getEncryptedInclusionData() {
        return this.encryptedInclusionData;
    }

    /**
     * Set the encrypted inclusion data. The length must be {@value #INCLUSION_DATA_LENGTH_NETWORK},
     * {@value #INCLUSION_DATA_LENGTH_BACKBONE} or {@value #INCLUSION_DATA_LENGTH_ALL}.
     *
     * @param encryptedInclusionData encrypted inclusion data
     */
    public void setEncryptedInclusionData(byte[] encryptedInclusionData) {
        // Null or a wrong length is accepted here and rejected only during payload generation.
        this.encryptedInclusionData = encryptedInclusionData;
    }

    /**
     * Get the new device address if the device is included in a mesh network as a regular mains powered device.
     *
     * @return the new device address if the device is included in a mesh network as a regular mains powered device
     */
    public byte[] getNewDeviceAddress() {
        return this.newDeviceAddress;
    }

    /**
     * Set the new device address if the device is included in a mesh network as a regular mains powered device. The length of the data must be 3 bytes, otherwise
     * a {@link InvalidParameterLengthException} will be thrown.
     *
     * @param newDeviceAddress the new device address if the device is included in a mesh network as a regular mains powered device
     */
    public void setNewDeviceAddress(byte[] newDeviceAddress) {
        // As with the other setters, the length check happens only in generatePayload, not here.
        this.newDeviceAddress = newDeviceAddress;
    }

    /**
     * Get the new device sequence number if the device is included as a regular mains powered device in the mesh network.
     *
     * @return the new device sequence number if the device is included as a regular mains powered device in the mesh network
     */
    public byte[] getNewMACSequenceNumber() {
        return this.newMACSequenceNumber;
    }

    /**
     * Set the new device sequence number if the device is included as a regular mains powered device in the mesh network. The length of the data must be 4
     * bytes, otherwise a {@link InvalidParameterLengthException} will be thrown.
     *
     * @param newMACSequenceNumber the new device sequence number if the device is included as a regular mains powered device in the mesh network
     */
    public void setNewMACSequenceNumber(byte[] newMACSequenceNumber) {
        this.newMACSequenceNumber = newMACSequenceNumber;
    }

    /**
     * Get the new backbone address if the device is included as a backbone member.
     *
     * @return the new backbone address if the device is included as a backbone member
     */
    public byte[] getNewBackboneAddress() {
        return this.newBackboneAddress;
    }

    /**
     * Set the new backbone address if the device is included as a backbone member. The length of the data must be 3 bytes, otherwise a
     * {@link InvalidParameterLengthException} will be thrown.
     *
     * @param newBackboneAddress the new backbone address if the device is included as a backbone member
     */
    public void setNewBackboneAddress(byte[] newBackboneAddress) {
        this.newBackboneAddress = newBackboneAddress;
    }

    /**
     * Get the new backbone sequence number if the device is included as a backbone member.
     *
     * @return the new backbone sequence number if the device is included as a backbone member
     */
    public byte[] getNewBackboneSequenceNumber() {
        return this.newBackboneSequenceNumber;
    }

    /**
     * Set the new backbone sequence number if the device is included as a backbone member. The length of the data must be 8 bytes, otherwise a
     * {@link InvalidParameterLengthException} will be thrown.
     *
     * @param newBackboneSequenceNumber the new backbone sequence number if the device is included as a backbone member
     */
    public void setNewBackboneSequenceNumber(byte[] newBackboneSequenceNumber) {
        this.newBackboneSequenceNumber = newBackboneSequenceNumber;
    }

    @Override
    public byte[] getPayload() throws InvalidParameterLengthException {
        // The payload is rebuilt on every call, so changes made through the setters are always
        // reflected.
        return this.generatePayload();
    }

    @Override
    public void setPayload(byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException {
        this.parsePayload(payload);
    }

    @Override
    public ByteBuffer getRawFrameData() throws InvalidParameterLengthException {
        // The payload is appended behind the header in the same buffer, which is returned as
        // written, without a flip.
        final ByteBuffer bb = getHeader().getRawHeaderData();

        final byte[] payload = this.generatePayload();
        bb.put(payload);

        return bb;
    }

    @Override
    public String toString() {
        return String.format("BackboneInclusionAcceptFrame : %s", getHeader());
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_NM_BACKBONE_INCLUSION_ACCEPT;
    }

    /**
     * Parse the payload of this frame.
     *
     * @return the number of bytes read
     * @throws InvalidParameterLengthException
     * @throws InvalidEnumValueException
     */
    protected int parsePayload(byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException {
        // The fixed part is 1 + 4 + 4 + 8 = 17 bytes, so the inclusion data always starts at
        // offset 17.
        int index = 0;
        try {

            // On an empty payload this access throws an index exception, which the catch turns
            // into InvalidParameterLengthException.
            this.usedInclusionMode = InclusionKeyMode.getByValue(payload[index]);
            index += 1;

            this.nonceKS = ByteArrayUtils.readBytes(payload, index, 4);
            index += 4;
            this.oneTimeKeyMIC = ByteArrayUtils.readBytes(payload, index, 4);
            index += 4;
            this.oneTimeKey = ByteArrayUtils.readBytes(payload, index, 8);
            index += 8;

            // network data only: inclusion data, device address and MAC sequence number
            if ((payload.length - index - 4 - INCLUSION_DATA_LENGTH_NETWORK) == 7) {

                // The layout is chosen from the total length. After the 17-byte fixed part, the
                // 4-byte MIC and the first 16-byte chunk, 7 bytes left (3 address + 4 sequence)
                // means network data only, a 44-byte payload.
                this.encryptedInclusionData = ByteArrayUtils.readBytes(payload, index, INCLUSION_DATA_LENGTH_NETWORK);
                index += INCLUSION_DATA_LENGTH_NETWORK;

                this.newDeviceAddress = ByteArrayUtils.readBytes(payload, index, 3);
                index += 3;
                this.newMACSequenceNumber = ByteArrayUtils.readBytes(payload, index, 4);
                index += 4;
            }
            // backbone data only: inclusion data, backbone address and backbone sequence number
            else if ((payload.length - index - 4 - INCLUSION_DATA_LENGTH_NETWORK) == 11) {

                // 11 bytes left (3 address + 8 sequence) means backbone data only, a 48-byte
                // payload. The single chunk is read with the network constant; both constants are
                // 16.
                this.encryptedInclusionData = ByteArrayUtils.readBytes(payload, index, INCLUSION_DATA_LENGTH_NETWORK);
                index += INCLUSION_DATA_LENGTH_NETWORK;

                this.newBackboneAddress = ByteArrayUtils.readBytes(payload, index, 3);
                index += 3;
                this.newBackboneSequenceNumber = ByteArrayUtils.readBytes(payload, index, 8);
                index += 8;
            }
            // network data + backbone data
            else {

                // Every other length is read as the combined layout of 17 + 23 + 27 + 4 = 71
                // bytes; bytes beyond 71 are not read.
                final byte[] tempInclusionDataNWK = ByteArrayUtils.readBytes(payload, index, INCLUSION_DATA_LENGTH_NETWORK);
                index += INCLUSION_DATA_LENGTH_NETWORK; // 16

                this.newDeviceAddress = ByteArrayUtils.readBytes(payload, index, 3);
                index += 3;
                this.newMACSequenceNumber = ByteArrayUtils.readBytes(payload, index, 4);
                index += 4;

                final byte[] tempInclusionDataBBK = ByteArrayUtils.readBytes(payload, index, INCLUSION_DATA_LENGTH_BACKBONE); // 16
                index += INCLUSION_DATA_LENGTH_BACKBONE;

                // Both chunks are kept back to back in one 32-byte array, network chunk first,
                // which generatePayload splits apart again.
                this.encryptedInclusionData = new byte[INCLUSION_DATA_LENGTH_ALL];

                System.arraycopy(tempInclusionDataNWK, 0, this.encryptedInclusionData, 0, INCLUSION_DATA_LENGTH_NETWORK);
                System.arraycopy(tempInclusionDataBBK, 0, this.encryptedInclusionData, INCLUSION_DATA_LENGTH_NETWORK, INCLUSION_DATA_LENGTH_BACKBONE);

                this.newBackboneAddress = ByteArrayUtils.readBytes(payload, index, 3);
                index += 3;
                this.newBackboneSequenceNumber = ByteArrayUtils.readBytes(payload, index, 8);
                index += 8;
            }

            // read the MIC
            this.networkKeyMIC = ByteArrayUtils.readBytes(payload, index, 4);
            index += 4;

            // The count covers exactly the bytes consumed, including the MIC.
            return index;
        }
        catch (final IndexOutOfBoundsException ex) {
            throw new InvalidParameterLengthException("DeviceInclusionAccept has invalid payload length", ex);
        }
    }

    /**
     * Generate the payload for this frame.
     *
     * @return the payload
     * @throws InvalidParameterLengthException
     */
    protected byte[] generatePayload() throws InvalidParameterLengthException {
        // 80 bytes covers the largest layout: 17 + 16 + 7 + 16 + 11 + 4 = 71.
        final ByteBuffer bb = ByteBuffer.allocate(80);

        bb.put(this.usedInclusionMode.getValue());

        ByteArrayUtils.validateParameterLength(this.nonceKS, 4, "nonceKS");
        bb.put(this.nonceKS);

        ByteArrayUtils.validateParameterLength(this.oneTimeKeyMIC, 4, "oneTimeKeyMIC");
        bb.put(this.oneTimeKeyMIC);

        ByteArrayUtils.validateParameterLength(this.oneTimeKey, 8, "oneTimeKey");
        bb.put(this.oneTimeKey);

        // Null is rejected here too, so the reads below always find at least 16 bytes.
        validateInclusionDataLength(this.encryptedInclusionData);

        // copy only the first chunk into the payload
        bb.put(ByteArrayUtils.readBytes(this.encryptedInclusionData, 0, INCLUSION_DATA_LENGTH_NETWORK));

        // A non-null device address decides whether the device block is written; its sequence
        // number is validated only then. For parsePayload to read the result back, set only the
        // device fields with 16 bytes of inclusion data, only the backbone fields with 16 bytes,
        // or both with 32 bytes.
        if (this.newDeviceAddress != null) {
            ByteArrayUtils.validateParameterLength(this.newDeviceAddress, 3, "newDeviceAddress");
            bb.put(this.newDeviceAddress);

            ByteArrayUtils.validateParameterLength(this.newMACSequenceNumber, 4, "newDeviceSecuritySequence");
            bb.put(this.newMACSequenceNumber);
        }

        // copy the second chunk into the payload
        if (this.encryptedInclusionData.length == INCLUSION_DATA_LENGTH_ALL) {
            // The second 16-byte chunk goes after the device block and before the backbone block,
            // the order parsePayload expects.
            bb.put(ByteArrayUtils.readToEnd(this.encryptedInclusionData, INCLUSION_DATA_LENGTH_NETWORK));
        }

        // Same rule as the device block: a null backbone address leaves the backbone block out.
        if (this.newBackboneAddress != null) {
            ByteArrayUtils.validateParameterLength(this.newBackboneAddress, 3, "newBackboneAddress");
            bb.put(this.newBackboneAddress);

            ByteArrayUtils.validateParameterLength(this.newBackboneSequenceNumber, 8, "newBackboneSequenceNumber");
            bb.put(this.newBackboneSequenceNumber);
        }

        ByteArrayUtils.validateParameterLength(this.networkKeyMIC, 4, "networkKeyAuthentication");
        bb.put(this.networkKeyMIC);

        return ByteArrayUtils.getUsedData(bb);
    }

    /**
     * Helper function to create a header for a BACKBONE_INCLUSION_ACCEPT message.
     *
     * @param source
     *                    the address of the source device
     * @param destination
     *                    the address of the destination device
     * @return the header with
     *         <ul>
     *         <li>{@link MacSecurityControl#MAC_SECURITY_DISABLED}</li>
     *         <li>{@link IPAddressExtensionControl#SINGLE_HOP}</li>
     *         <li>the local hop limit to 7</li>
     *         <li>{@link NetworkManagementFrameType#BACKBONE_INCLUSION_ACCEPT}</li>
     *         </ul>
     */
    private static NetworkManagementHeader createBackboneInclusionAcceptHeader(byte[] source, byte[] destination) {
        // MAC security is disabled in the header; the payload carries its own integrity codes in
        // oneTimeKeyMIC and networkKeyMIC.
        final NetworkManagementHeader header = new NetworkManagementHeader(source, destination);
        header.setMacSecurityControl(MacSecurityControl.MAC_SECURITY_DISABLED);
        header.setIpAddressExtensionControl(IPAddressExtensionControl.SINGLE_HOP);
        header.setLocalHopLimit((byte) 7);
        header.setMacFragmentationControl(false);
        header.setHomeMaticIPVersion((byte) 8);
        header.setMacQoSLow(false);
        header.setFrameType(NetworkManagementFrameType.BACKBONE_INCLUSION_ACCEPT);
        return header;
    }

    private void validateInclusionDataLength(byte[] data) throws InvalidParameterLengthException {
        // Both chunk constants are 16, so in effect only 16 or 32 bytes pass.
        if (data == null || (data.length != INCLUSION_DATA_LENGTH_NETWORK && data.length != INCLUSION_DATA_LENGTH_BACKBONE && data.length != INCLUSION_DATA_LENGTH_ALL)) {
            throw new InvalidParameterLengthException("The parameter encryptedInclusionData must be " + INCLUSION_DATA_LENGTH_NETWORK
                    + ", " + INCLUSION_DATA_LENGTH_BACKBONE + " or " + INCLUSION_DATA_LENGTH_ALL + " byte long");
        }
    }
}
