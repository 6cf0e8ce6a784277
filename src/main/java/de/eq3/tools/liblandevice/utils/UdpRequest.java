/*
 * Builds the byte form of one request sent to a device over UDP. A plain request keeps the
 * caller's opcode and payload. The constructor that takes a Cipher wraps the real opcode and
 * payload in a padded block, encrypts it and sends it under the Crypt opcode. getBytes lays out
 * the header and payload in one array.
 */
package de.eq3.tools.liblandevice.utils;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

import javax.crypto.Cipher;

public class UdpRequest {

	/**
	 * UDP protocol version written into each request */
	private final byte ProtocolVersion = 2;

	private int senderId;

	private byte senderCounter;

	private String serialNumber;

	private String deviceTypeId;

	private UdpOpcode opcode;

	private byte[] payload;


	public UdpRequest(int senderId, byte senderCounter, String deviceTypeId, String serialNumber, UdpOpcode opcode) {
		this(senderId, senderCounter, deviceTypeId, serialNumber, opcode, new byte[0]);
	}

	public UdpRequest(int senderId, byte senderCounter, String deviceTypeId, String serialNumber, UdpOpcode opcode, byte[] payload) {
		this.senderId = senderId;
		this.senderCounter = senderCounter;
		this.serialNumber = serialNumber;
		this.deviceTypeId = deviceTypeId;
		this.opcode = opcode;
		this.payload = payload;
	}

	public UdpRequest(int senderId, byte senderCounter, String deviceTypeId, String serialNumber, UdpOpcode opcode, byte[] payload, Cipher symCipher) {
		this.senderId = senderId;
		this.senderCounter = senderCounter;
		this.serialNumber = serialNumber;
		this.deviceTypeId = deviceTypeId;
		// The opcode parameter is not stored: it travels inside the encrypted payload, while the
		// header carries Crypt.
		this.opcode = UdpOpcode.Crypt;

		// Create secure random data
		SecureRandom generator = new SecureRandom();

		// Plain payload: 16 random bytes, magic string, 0x00, original opcode,
		// original payload, random padding up to a multiple of 16 bytes
		ByteBuffer payloadBuffer = ByteBuffer.allocate(2048);
		for (int i = 0; i < 16; i++) {
			payloadBuffer.put((byte) generator.nextInt());
		}
		payloadBuffer.put("eQ-3__UDP-Crypt".getBytes());
		payloadBuffer.put((byte) 0x00);

		payloadBuffer.put(opcode.toByte());
		payloadBuffer.put(payload);

		// Example: 16 random bytes, the 15-character marker, the zero and the opcode make 33
		// bytes. A 10-byte payload brings this to 43, and five random bytes pad it to 48.
		while (payloadBuffer.position() % 16 != 0) {
			payloadBuffer.put((byte) generator.nextInt());
		}

		// get the resulting bytes
		final int position = payloadBuffer.position();
		payloadBuffer.position(0);
		byte[] unencryptedPayload = new byte[position];
		payloadBuffer.get(unencryptedPayload);

		// finally encrypt the payload data
		try {
			// The caller must already have initialised the cipher. Any failure is rethrown as
			// IllegalStateException, so no request object is built with unencrypted data.
			this.payload = symCipher.doFinal(unencryptedPayload);
		} catch (Exception e) {
			throw new IllegalStateException("Encrypting the request failed", e);
		}

	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getDeviceTypeId() {
		return deviceTypeId;
	}

	public UdpOpcode getOpcode() {
		return opcode;
	}

	public byte[] getPayload() {
		return payload;
	}

	public byte[] getBytes() {
		// Everything must fit in 2048 bytes, or put throws BufferOverflowException; the same bound
		// holds for the plaintext built before encryption.
		ByteBuffer byteBuffer = ByteBuffer.allocate(2048);
		byteBuffer.put(ProtocolVersion);

		// Write the sender ID as a 3-byte big-endian uint
		for (int i = 2; i >= 0; i--) {
			// Example: senderId 0x012345 gives the bytes 0x01, 0x23, 0x45; bits above the lowest
			// 24 are dropped.
			byteBuffer.put((byte) (senderId >> (8 * i) & 0xff));
		}

		byteBuffer.put(senderCounter);

		// Strings are encoded in the platform default charset and each ends with a zero byte, the
		// framing that UdpResponse reads back.
		byteBuffer.put(deviceTypeId.getBytes());
		byteBuffer.put((byte) 0x00);

		byteBuffer.put(serialNumber.getBytes());
		byteBuffer.put((byte) 0x00);

		byteBuffer.put(opcode.toByte());
		byteBuffer.put(payload);

		final int position = byteBuffer.position();
		byteBuffer.position(0);

		byte[] result = new byte[position];
		byteBuffer.get(result);
		return result;
	}

	public byte getSenderCounter() {
		return senderCounter;
	}

}
