/*
 * Holds an immutable major.minor.patch version that parse builds from text and that can be turned
 * back into text or packed into one int.
 */
package de.eq3.cbcs.vertx.eventbus.firmware.update.dto;

import java.io.Serializable;

/**
 * A firmware version major.minor.patch.
 */
public class FirmwareVersion implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final int major;
	private final int minor;
	private final int patch;

	public FirmwareVersion(int major, int minor, int patch)
	{
		this.major = major;
		this.minor = minor;
		this.patch = patch;
	}

	/**
	 * Parses "x.y.z".
	 *
	 * @throws IllegalArgumentException if the text is no such version
	 */
	public static FirmwareVersion parse(String version)
	{
		// A null text yields no parts and so fails the count check below. Surrounding blanks are
		// trimmed first, so " 1.2.3 " parses.
		String[] parts = version == null ? new String[0] : version.trim().split("\\.");
		if (parts.length != 3)
		{
			throw new IllegalArgumentException("No version x.y.z: " + version);
		}
		// Each part is trimmed before parsing. A non-numeric part, as in "1.x.3", throws
		// NumberFormatException, which is itself an IllegalArgumentException.
		return new FirmwareVersion(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
	}

	public String getVersionAsMajorMinorPatch()
	{
		return major + "." + minor + "." + patch;
	}

	/**
	 * @return major * 65536 + minor * 256 + patch
	 */
	public int getVersionAsInt()
	{
		// Example: 1.2.3 gives 65536 + 512 + 3 = 66051.
		return (major * 65536) + (minor * 256) + patch;
	}

	@Override
	public String toString()
	{
		return getVersionAsMajorMinorPatch();
	}
}
