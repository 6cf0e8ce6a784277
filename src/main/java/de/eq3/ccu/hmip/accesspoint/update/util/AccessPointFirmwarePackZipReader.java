/*
 * Opens a firmware pack zip and finds the entry whose name ends with the versions suffix. It reads
 * that entry as a properties file and turns its "application" value into a FirmwareVersion inside
 * a new pack DTO. Each failure is reported as an IOException that names the path.
 */
package de.eq3.ccu.hmip.accesspoint.update.util;

import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.FirmwareVersion;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Liest ein Access Point Firmware Pack: ein .zip, dessen Eintrag *available_versions.txt
 * key=value Zeilen enthaelt, "application=x.y.z" ist die verfuegbare Applikationsversion.
 */
public final class AccessPointFirmwarePackZipReader
{
	private static final String PACK_FILE_SUFFIX = ".zip";
	private static final String VERSIONS_ENTRY_SUFFIX = "available_versions.txt";

	private AccessPointFirmwarePackZipReader()
	{
	}

	public static AccessPointFirmwarePackDto readHapFirmwarePackZip(String path) throws IOException
	{
		try (ZipFile zip = new ZipFile(path))
		{
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements())
			{
				ZipEntry entry = entries.nextElement();
				// Only the first matching file entry in the zip's order is read; any later match
				// is ignored, because the method returns or throws inside this branch.
				if (!entry.isDirectory() && entry.getName().endsWith(VERSIONS_ENTRY_SUFFIX))
				{
					Properties versions = new Properties();
					try (InputStream in = zip.getInputStream(entry))
					{
						versions.load(in);
					}
					String application = versions.getProperty("application");
					if (application == null)
					{
						throw new IOException("No application version in " + path);
					}
					try
					{
						// The new pack has no device type yet; setDeviceType must fill it in.
						return new AccessPointFirmwarePackDto(path, FirmwareVersion.parse(application));
					}
					catch (IllegalArgumentException e)
					{
						// A malformed version such as "1.2" is rethrown as IOException, so bad
						// pack content always surfaces as IOException.
						throw new IOException("Invalid application version in " + path, e);
					}
				}
			}
		}
		throw new IOException("No " + VERSIONS_ENTRY_SUFFIX + " in " + path);
	}

	public static boolean isMatchingFileType(File file)
	{
		// The suffix check ignores case, so "PACK.ZIP" matches; directories never do.
		return file.isFile() && file.getName().toLowerCase().endsWith(PACK_FILE_SUFFIX);
	}
}
