package de.eq3.tools.liblandevice.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Reads and writes the values of the UDP protocol in byte arrays.
 */
public class ByteArrayUtils {

	/**
	 * @return the text from index on up to the next 0 byte or the end of the
	 *         array, one byte a char
	 */
	public static String readString(byte[] data, int index) {
		int end = index;
		while (end < data.length && data[end] != 0) {
			end++;
		}
		StringBuilder sb = new StringBuilder(end - index);
		for (int i = index; i < end; i++) {
			sb.append((char) (data[i] & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * @return the unsigned big-endian number in length bytes from index on
	 */
	public static int readInt(byte[] data, int index, int length) {
		return (int) readLong(data, index, length);
	}

	/**
	 * @return the unsigned big-endian number in length bytes from index on
	 */
	public static long readLong(byte[] data, int index, int length) {
		byte[] bytes = readBytes(data, index, length);
		long value = 0;
		for (byte b : bytes) {
			value = (value << 8) | (b & 0xFF);
		}
		return value;
	}

	/**
	 * @return a copy of length bytes from index on
	 * @throws IndexOutOfBoundsException
	 *             when the array is shorter
	 */
	public static byte[] readBytes(byte[] data, int index, int length) {
		if (index < 0 || length < 0 || index + length > data.length) {
			throw new IndexOutOfBoundsException("Cannot read " + length + " bytes at " + index + " of " + data.length);
		}
		return Arrays.copyOfRange(data, index, index + length);
	}

	/**
	 * @return a copy of the bytes from index to the end (empty past the end)
	 */
	public static byte[] readToEnd(byte[] data, int index) {
		if (index >= data.length) {
			return new byte[0];
		}
		return Arrays.copyOfRange(data, index, data.length);
	}

	/**
	 * @return value big-endian in length bytes
	 */
	public static byte[] getBytes(long value, int length) {
		byte[] result = new byte[length];
		for (int i = length - 1; i >= 0; i--) {
			result[i] = (byte) (value & 0xFF);
			value >>= 8;
		}
		return result;
	}

	/**
	 * @return the AES-128 key of a passphrase: the MD5 digest of its bytes
	 */
	public static byte[] getBytesFromPassphrase(String passphrase) {
		try {
			return MessageDigest.getInstance("MD5").digest(passphrase.getBytes());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
