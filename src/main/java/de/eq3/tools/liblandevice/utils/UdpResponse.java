/*
 * Parses one datagram from a device into header fields and payload, reading the fields in order
 * with a running index. The layout follows the request's, with a response marker byte before the
 * opcode and a return code after it.
 */
package de.eq3.tools.liblandevice.utils;

public class UdpResponse {

	private byte protocolVersion;

	private int senderId;

	private byte senderCounter;

	private String deviceTypeId;

	private String serialNumber;

	private byte responseOpcode;

	private byte opcode;

	private byte returnCode;

	private byte[] payload;


	/**
	 * A buffer too short for the fixed fields throws IndexOutOfBoundsException from the array
	 * reads.
	 */
	public UdpResponse(byte[] buffer) throws IndexOutOfBoundsException {

		int index = 0;

		this.protocolVersion = buffer[index++];

		/* Protocol version specific handling */
		if (this.protocolVersion >= 2) {
			// The version byte is signed, so only values 2 to 127 reach this branch. Other
			// versions carry no sender ID or counter, and those fields stay 0.
			this.senderId = ByteArrayUtils.readInt(buffer, index, 3);
			index += 3;

			this.senderCounter = buffer[index++];
		}

		this.deviceTypeId = ByteArrayUtils.readString(buffer, index);
		// Steps past the string and the zero byte that ends it.
		index += this.deviceTypeId.length() + 1;

		this.serialNumber = ByteArrayUtils.readString(buffer, index);
		index += this.serialNumber.length() + 1;

		this.responseOpcode = buffer[index++];
		this.opcode = buffer[index++];

		this.returnCode = buffer[index++];

		this.payload = ByteArrayUtils.readToEnd(buffer, index);
	}

	public byte getProtocolVersion() {
		return protocolVersion;
	}

	public int getSenderId() {
		return senderId;
	}

	public byte getSenderCounter() {
		return senderCounter;
	}

	public String getDeviceTypeId() {
		return deviceTypeId;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public byte getResponseOpcode() {
		return responseOpcode;
	}

	public byte getOpcode() {
		return opcode;
	}

	public byte getReturnCode() {
		return returnCode;
	}

	public byte[] getPayload() {
		return payload;
	}

	public boolean isResponse() {
		// A message counts as a response only when its marker byte is 0x3E.
		return 0x3E == this.responseOpcode;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Serial Number:");
		sb.append(this.serialNumber);
		sb.append(" Device Type:");
		sb.append(this.deviceTypeId);
		return sb.toString();
	}

}
