package de.eq3.tools.liblandevice.utils;

import de.eq3.tools.liblandevice.exceptions.InvalidFirmwareFileException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A firmware file (.eq3): ASCII hex text of records, each 4 hex digits frame
 * length in bytes (big-endian) followed by the frame's bytes as hex. White
 * space between the digits is ignored.
 */
public class FirmwareFile {

	private final List<byte[]> frames = new ArrayList<byte[]>();

	/**
	 * reads all frames from the stream and closes it
	 * 
	 * @throws InvalidFirmwareFileException
	 *             when the stream can not be read, holds no frame, a
	 *             character that is no hex digit or a truncated record
	 */
	public FirmwareFile(InputStream inputStream) throws InvalidFirmwareFileException {
		StringBuilder hex = new StringBuilder();
		try (InputStream in = inputStream) {
			for (byte b : in.readAllBytes()) {
				if (!Character.isWhitespace((char) b)) {
					hex.append((char) (b & 0xFF));
				}
			}
		} catch (IOException e) {
			throw new InvalidFirmwareFileException("Cannot read firmware file", e);
		}

		int index = 0;
		while (index < hex.length()) {
			int length = readHex(hex, index, 2 * 2);
			index += 4;
			if (index + 2 * length > hex.length()) {
				throw new InvalidFirmwareFileException("Truncated frame at " + (index - 4));
			}
			byte[] frame = new byte[length];
			for (int i = 0; i < length; i++) {
				frame[i] = (byte) readHex(hex, index, 2);
				index += 2;
			}
			frames.add(frame);
		}
		if (frames.isEmpty()) {
			throw new InvalidFirmwareFileException("Firmware file holds no frame");
		}
	}

	private static int readHex(CharSequence hex, int index, int digits) throws InvalidFirmwareFileException {
		if (index + digits > hex.length()) {
			throw new InvalidFirmwareFileException("Truncated record at " + index);
		}
		int value = 0;
		for (int i = index; i < index + digits; i++) {
			int digit = Character.digit(hex.charAt(i), 16);
			if (digit < 0) {
				throw new InvalidFirmwareFileException("No hex digit at " + i);
			}
			value = (value << 4) | digit;
		}
		return value;
	}

	/**
	 * @return the frames in file order
	 */
	public List<byte[]> getFrames() {
		return frames;
	}
}
