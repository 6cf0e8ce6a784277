package de.eq3.tools.liblandevice.exceptions;

/**
 * Thrown when a firmware file (.eq3) can not be read as firmware frames.
 */
public class InvalidFirmwareFileException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidFirmwareFileException(String message) {
		super(message);
	}

	public InvalidFirmwareFileException(String message, Throwable cause) {
		super(message, cause);
	}
}
