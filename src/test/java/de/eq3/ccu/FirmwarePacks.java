package de.eq3.ccu;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Writes access point firmware packs and their directories as the loader reads them. */
public final class FirmwarePacks
{
	private FirmwarePacks()
	{
	}

	/** A pack .zip whose available_versions.txt names the application version. */
	public static Path pack(Path zip, String applicationVersion) throws IOException
	{
		// The parent must exist before the zip stream opens; tree paths such as more/hap rely on
		// it being created here.
		Files.createDirectories(zip.getParent());
		// Closing the stream finishes the zip, so the pack is complete and readable once this
		// method returns.
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip)))
		{
			out.putNextEntry(new ZipEntry("pack/available_versions.txt"));
			// Only the application line varies; the bootloader is always 1.0.0. For "2.6.0" the
			// entry reads "bootloader=1.0.0\napplication=2.6.0\n".
			out.write(("bootloader=1.0.0\napplication=" + applicationVersion + "\n").getBytes(StandardCharsets.US_ASCII));
			out.closeEntry();
		}
		return zip;
	}

	/** A directory of the configured tree: an info file and a pack. */
	public static void infoDirectory(Path dir, String type, String version) throws IOException
	{
		Files.createDirectories(dir);
		Files.writeString(dir.resolve("info"), "# pack\nName=" + type + "\nFirmwareVersion=" + version + "\n");
		// The pack is named type-version.zip, e.g. HmIPW-DRAP-2.6.0.zip, the name the tests later
		// delete.
		pack(dir.resolve(type + "-" + version + ".zip"), version);
	}

	/** The CCU directory: an fwmap file with "type file" lines and the packs it names. */
	public static void ccuDirectory(Path dir, String... typeFileVersion) throws IOException
	{
		StringBuilder fwmap = new StringBuilder("# type file\n\n");
		// Arguments come as triples of type, file and version; a count not divisible by three
		// throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < typeFileVersion.length; i += 3)
		{
			// Type and file are separated by two spaces, e.g. "HmIPW-DRAP  drap.zip".
			fwmap.append(typeFileVersion[i]).append("  ").append(typeFileVersion[i + 1]).append('\n');
			pack(dir.resolve(typeFileVersion[i + 1]), typeFileVersion[i + 2]);
		}
		// Only pack() creates dir, so with no triples this write fails unless dir already exists.
		Files.writeString(dir.resolve("fwmap"), fwmap);
	}
}
