package de.eq3.ccu.hmip.accesspoint.update;

import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.command.OTAUBaseCommandDTO;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.command.OTAUCommandType;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.command.OTAUDeviceTypeCommandDTO;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.loader.FirmwareLoaderBaseCommandDTO;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.loader.FirmwareLoaderDeviceTypeCommandDTO;
import de.eq3.ccu.hmip.accesspoint.update.util.AccessPointFirmwarePackDto;
import de.eq3.ccu.hmip.accesspoint.update.util.AccessPointFirmwarePackZipReader;
import de.eq3.lib.util.Eq3Logger;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Scanner;

/**
 * Ein Access Point Firmware Loader.
 * Er durchsucht das Filesystem des CCUs nach Access Point Firmware Images und stellt sie bei Bedarf
 * zur nutzung durch anderer Services zur Verfügung.
 */
public class AccessPointUpdateLoaderWorker extends AbstractVerticle implements Handler<Message<JsonObject>>
{
	/**
	 * Caller id sent with every OTAU command this loader issues.
	 */
	private static final String FIRMWARE_LOADER_CALLER_ID = "Firmware.loader.access.point";

	private static final String TYPE_HMIP_WLAN_HAP = "HMIP-WLAN-HAP";
	private static final String TYPE_HMIPW_DRAP = "HMIPW-DRAP";
	private static final String TYPE_HMIP_HAP_TARGA = "HMIP-HAP-B1";
	private static final String TYPE_HMIP_HAP = "HMIP-HAP";

	/**
	 * start() reads the CCU firmware directory from the config key below, not from this constant.
	 */
	public static final String CCU_PROVIDED_AC_FW_DIRECTORY = File.separator + "firmware"
			+ File.separator + "access-controller";

	public static final String CCU_PROVIDED_AC_FW_DIRECTORY_PROPERTY_KEY = "ccuAcFwDirectory";

    private static Eq3Logger logger = new Eq3Logger(AccessPointUpdateLoaderWorker.class);

	/**
	 * Shared local map UpdateServerData, keyed by the upper-cased type name from a fwmap or info
	 * file; other verticles in the same Vert.x instance see these entries.
	 */
	private LocalMap<String, AccessPointFirmwarePackDto> firmwarePack;

	private String firmwareDirectory;

	private String ccuSuppliedAcFirmwareDirectory;

	/**
	 * @see AbstractVerticle#start()
	 */
	@Override
	public void start() throws Exception
	{
		super.start();

		// Both directories are optional; an unset one is skipped when the map is built, and only a
		// missing configured directory is logged here.
		this.firmwareDirectory = vertx.getOrCreateContext().config().getString("directory");
		this.ccuSuppliedAcFirmwareDirectory = vertx.getOrCreateContext().config().getString(CCU_PROVIDED_AC_FW_DIRECTORY_PROPERTY_KEY);

		if (this.firmwareDirectory == null || this.firmwareDirectory.length() < 1)
		{
			logger.warn("SYSTEM: Firmware update directory missing in config file");
		}
		else
		{
			logger.info("SYSTEM: Firmware update directory is set to {}", this.firmwareDirectory);
		}

		// Get the shared map... we will store all loaded data there
		this.firmwarePack = vertx.sharedData().getLocalMap("UpdateServerData");

		// Associate the message handler with an event bus
		vertx.eventBus().consumer("firmware.update.loader.command", this);
	}

	/**
	 * @see io.vertx.core.AbstractVerticle#stop()
	 */
	@Override
	public void stop() throws Exception
	{
		super.stop();
	}

	/**
	 * Handle the message
	 */
	@Override
	public void handle(Message<JsonObject> message)
	{
		FirmwareLoaderBaseCommandDTO commandDTO = new FirmwareLoaderBaseCommandDTO();

		commandDTO.init(message.body());

		// No command gets a reply; the results go out as OTAU check commands instead, and unknown
		// commands do nothing.
		switch (commandDTO.getCommandType())
		{
			case FIRMWARE_UPDATE_COMMAND_LOAD_ALL:
				// just reload all links to the firmware files and store them in the map
				handleCommandLoadAll();
				break;
			case FIRMWARE_UPDATE_COMMAND_LOAD_TYPE:
				// just reload all links to the firmware files for one type and store them in the map
				handleCommandLoadType(message);
				break;
			default:
				// just ignore this...
		}
	}

	/**
	 * Reload the firmware for all types that we find in the file system
	 */
	private void handleCommandLoadAll()
	{
		logger.debug("System: Reload all firmware packages");

		// Clearing first drops packs whose files are gone; until the rebuild finishes, readers see
		// an empty or partial map.
		this.firmwarePack.clear();

		buildFirmwareMap(null);

		OTAUBaseCommandDTO otauCommand =
			new OTAUBaseCommandDTO(FIRMWARE_LOADER_CALLER_ID, -1, OTAUCommandType.FIRMWARE_UPDATE_COMMAND_CHECK_ALL_DEVICES);

		// Sent only after the map is rebuilt, so the update subsystem checks all devices against
		// the reloaded packs.
		vertx.eventBus().send("firmware.update.subsystem.command", otauCommand.toJson());
	}

	/**
	 * Reload the firmware cor a device type from the filesystem. All other types remain untouched
	 *
	 * @param message the message with the device type to reload
	 */
	private void handleCommandLoadType(Message<JsonObject> message)
	{
		FirmwareLoaderDeviceTypeCommandDTO devicetypeCommandDTO = new FirmwareLoaderDeviceTypeCommandDTO();

		devicetypeCommandDTO.init(message.body());

		logger.debug("System: Reload firmware packages of device {}", devicetypeCommandDTO.getDeviceType());
		// as for all types, only the files decide: drop the loaded firmware of this type first
		for (String type : this.firmwarePack.keySet())
		{
			// Matched on the stored DeviceTypeMapKey, because the map keys are type names, not
			// device types.
			if (this.firmwarePack.get(type).getDeviceType().equals(devicetypeCommandDTO.getDeviceType()))
			{
				this.firmwarePack.remove(type);
			}
		}
		// buildFirmwareMap skips every other type, so only entries of this type are reloaded.
		buildFirmwareMap(devicetypeCommandDTO.getDeviceType());

		OTAUDeviceTypeCommandDTO otauDevicetypeCommandDTO =
			new OTAUDeviceTypeCommandDTO(FIRMWARE_LOADER_CALLER_ID, -1, OTAUCommandType.FIRMWARE_UPDATE_COMMAND_CHECK_ALL_DEVICES_OF_TYPE,
				devicetypeCommandDTO.getDeviceType());

		vertx.eventBus().send("firmware.update.subsystem.command", otauDevicetypeCommandDTO.toJson());
	}

	/**
	 * Check the CCU provided and the configured firmware directories and locate the firmwares there.
	 * Then build all the kind of devices and store them in our memory
	 *
	 * @param updateDeviceType If not null, then just load the firmware of this type. else reload all firmware
	 */
	private void buildFirmwareMap(DeviceTypeMapKey updateDeviceType)
	{
		// first check if we find provided firmware from the CCU
		if (this.ccuSuppliedAcFirmwareDirectory != null && !this.ccuSuppliedAcFirmwareDirectory.isEmpty())
		{
			// prerequisites are met: we have a ccu provided firmware directory that is not empty
            File firmwareDir = new File(ccuSuppliedAcFirmwareDirectory);
            // CCU-provided firmware is loaded first; later packs replace an entry only when
            // strictly newer, so the CCU pack wins on equal versions.
            if (!firmwareDir.exists())
            {
                logger.warn("SYSTEM: Firmware update directory is no valid directory: {}", this.ccuSuppliedAcFirmwareDirectory);
			}
            else
            {
                if (firmwareDir.exists() && firmwareDir.isDirectory())
                {
					buildFirmwareMapOfCCUProvidedFirmware(updateDeviceType, firmwareDir);
				}
			}
		}

		// check if we find some other firmware directory from the config file
		if (this.firmwareDirectory != null && !this.firmwareDirectory.isEmpty())
		{
			// prerequisites are met: we have a non empty setting for the firmware update folder
            File firmwareDir = new File(firmwareDirectory);
            if (!firmwareDir.exists())
            {
                logger.warn("SYSTEM: Firmware update directory in config file is no valid directory: {}", this.firmwareDirectory);

				// Ends only this call; packs already loaded from the CCU directory stay in the
				// map.
				return;
			}
            else
            {
                if (firmwareDir.exists() && firmwareDir.isDirectory())
                {
					buildFirmwareMapOfDirectory(updateDeviceType, firmwareDir);
				}
			}
		}
	}

	/**
	 * Build the firmware map of the CCU provided firmware files
	 * @param updateDeviceType the type we should load
     * @param directory the directory to check
	 */
	private void buildFirmwareMapOfCCUProvidedFirmware(DeviceTypeMapKey updateDeviceType, File directory)
    {
		if (logger.isTraceEnabled())
		{
			logger.trace("Loading CCU firmware provided device firmware.");
		}

		// CCU provided firmware has a fwmap file providing information about the firmware
		File[] files = directory.listFiles();
		// iterate over all files to find the fwmap file
		for (File file : files)
		{
			// Only the first file whose name ends in fwmap is read; the return after it stops the
			// scan, so any further fwmap files are ignored.
			if (file.getName().endsWith("fwmap"))
			{

				// read the mapping file
				try (Scanner scanner = new Scanner(file))
				{
					String line;

					// not end of file
					while (scanner.hasNextLine())
					{

						line = scanner.nextLine().trim();

						// skip empty or comment lines
						if (line.isEmpty() || line.startsWith("#"))
						{
							continue;
						}

						// Each line reads as type and file name separated by whitespace, for
						// example "HMIP-HAP hap_fw.zip"; extra tokens are ignored and single-token
						// lines are skipped.
						String[] tokens = line.split("\\s+");
						if (tokens.length >= 2)
						{
							// ok, we have at least two elements in here, let's read information
							String devType = tokens[0].trim();
							String filename = tokens[1].trim();

							if (logger.isTraceEnabled())
							{
								logger.trace("Found {} with type {}", filename, devType);
							}

							// Type names not known to determineDeviceType give null, so that line
							// is skipped.
							DeviceTypeMapKey deviceType = determineDeviceType(devType);
							if (deviceType == null)
							{
								// unknown device type, ignore it
								continue;
							}

							// On a reload of one type, lines of every other type are skipped.
							if (updateDeviceType != null)
							{
								if (!deviceType.equals(updateDeviceType))
								{
									continue;
								}
							}

							// this is the firmware image. Let's read it; one that can't be read skips only its own line
							AccessPointFirmwarePackDto pack;
							try
							{
								// The file name is taken relative to the directory holding the
								// fwmap file.
								pack = AccessPointFirmwarePackZipReader.readHapFirmwarePackZip(directory.getAbsolutePath() + File.separator + filename);
							}
							catch (IOException e)
							{
								logger.warn("SYSTEM: Could not load firmware pack", e);
								continue;
							}
							pack.setDeviceType(deviceType);

							// check if we already have a firmware for this type.
							// replace it only if it is newer than the one we already have
							AccessPointFirmwarePackDto existing = this.firmwarePack.get(devType.toUpperCase());
							// Keys are upper-cased so the same type in a different case shares one
							// entry.
							if (existing != null)
							{
								// For a duplicate type, only a strictly higher version replaces;
								// an equal or lower one keeps the pack read first.
								int existingVersion = existing.getAvailableApplicationVersion().getVersionAsInt();
								int packVersion = pack.getAvailableApplicationVersion().getVersionAsInt();
								if (existingVersion < packVersion)
								{
									logger.debug("SYSTEM: replacing already loaded firmware update pack with newer version ({}/{})", filename, devType);
									this.firmwarePack.put(devType.toUpperCase(), pack);
								}
							}
							else
							{
								logger.debug("SYSTEM: load firmware update pack {} for type {}", filename, devType);
								// did not find an exiting one, store it
								this.firmwarePack.put(devType.toUpperCase(), pack);
							}
						}
					}
				}
				catch (Exception e)
				{
                    // A failure here stops reading the rest of the fwmap file, but packs stored
                    // from earlier lines stay in the map.
                    if (logger.isInfoEnabled())
                    {
						logger.info("Error reading or parsing fwmap file from " + directory.getAbsolutePath(), e);
					}
				}

				// done with reading the fwmap file
				return;
			}
		}
	}

	/**
	 * Gather the firmware files in a directory structure and store the discovered package files in the map
     * @param updateDeviceType the type we should load
	 * @param directory the directory to check
	 */
	private void buildFirmwareMapOfDirectory(DeviceTypeMapKey updateDeviceType, File directory)
	{
		if (logger.isTraceEnabled())
		{
			logger.trace("Loading user-provided device firmware.");
		}

		// look for the info file and a firmware pack file in the directory
		String typeName = null;
		String version = null;
		File firmwarePackFile = null;
		// A firmware directory holds one info file and one pack file; subdirectories are handled
		// recursively, each on its own. If several files match the pack pattern, the last one
		// listed is used.
		for (File file : directory.listFiles())
		{
			if (file.isFile())
			{
				// check the file. Check if it is the info file
				if (file.getName().equals("info") && file.canRead())
				{
					try (Scanner scanner = new Scanner(new FileInputStream(file)))
					{
						// Reading stops once both Name and FirmwareVersion are set, so later
						// duplicate entries are ignored.
						while (scanner.hasNextLine() && (version == null || typeName == null))
						{
							String line = scanner.nextLine();

							line = line.trim();
							// skip empty or comment lines
							if (line.isEmpty() || line.startsWith("#"))
							{
								continue;
							}

							// read the info
							String[] parts = line.split("=", 2);
							// Split at the first "=" only, so "FirmwareVersion=1.2.3" gives the
							// key FirmwareVersion and the value 1.2.3; lines without "=" are
							// ignored.
							if ((parts != null) && (parts.length == 2))
							{
								switch (parts[0].trim())
								{
									case "Name":
										typeName = parts[1].trim();
										break;
									case "FirmwareVersion":
										version = parts[1].trim();
										break;
								}
							}
						}
					}
					catch (FileNotFoundException e)
					{
						if (logger.isErrorEnabled())
						{
							logger.error("Error reading info file", e);
						}
					}
				}
				else if (AccessPointFirmwarePackZipReader.isMatchingFileType(file))
				{
					// this is a file, check if it matches the expected pkg file name pattern
					firmwarePackFile = file;
				}
			}
			else if (file.isDirectory())
			{
				// in case we got a directory, go down the rabbit hole
				buildFirmwareMapOfDirectory(updateDeviceType, file);
			}
		}

		// we got all information...check if it matches
		if ((firmwarePackFile != null) && (version != null) && (typeName != null))
		{
			try
			{
				DeviceTypeMapKey deviceType = determineDeviceType(typeName);
				// Unknown type names are skipped without loading the pack file.
				if (deviceType == null)
				{
					// unknown type, just ignore...
					return;
				}
				// On a reload of one type, directories of other types are left alone.
				if (updateDeviceType != null)
				{
					if (!deviceType.equals(updateDeviceType))
					{
						return;
					}
				}

				// all well...let's read the firmware pack
				AccessPointFirmwarePackDto pack = AccessPointFirmwarePackZipReader.readHapFirmwarePackZip(firmwarePackFile.getAbsolutePath());
				pack.setDeviceType(deviceType);

				// check if we already have a firmware for this type.
				// replace it only if it is newer than the one we already have
				AccessPointFirmwarePackDto existing = firmwarePack.get(typeName.toUpperCase());
				if (existing != null)
				{
					int existingVersion = existing.getAvailableApplicationVersion().getVersionAsInt();
					// The candidate's version comes from the info file, so an unparsable
					// FirmwareVersion gives 0 and never replaces an existing pack.
					int packVersion = getVersionAsInt(version);
					if (existingVersion < packVersion)
					{
						logger.debug("SYSTEM: replacing already loaded firmware update pack with newer version ({}/{})", firmwarePackFile.getName(), typeName);
						this.firmwarePack.put(typeName.toUpperCase(), pack);
					}
				}
				else
				{
					logger.debug("SYSTEM: load firmware update pack {} / {}", firmwarePackFile.getName(), typeName);
					// did not find an exiting one, store it
					this.firmwarePack.put(typeName.toUpperCase(), pack);
				}
			}
			catch (IOException e)
			{
                if (logger.isWarnEnabled())
                {
					logger.warn("SYSTEM: Could not load firmware pack", e);
				}
			}
		}
		else
		{
			// we don't have all information, just skip it
			if (logger.isDebugEnabled())
			{
				logger.debug("Skip firmware due to incomplete information");
			}
		}
	}

	/**
	 * Get the version as integer from a string that looks like "1.2.3".
	 * Integer will look like that:
	 * first 2 hex digits => Main
	 * second 2 hex digits => Minor
	 * third 2 hex digits => Revision
	 *
	 * @param versionString String to parse
	 * @return Integer version
	 */
	private int getVersionAsInt(String versionString)
	{
		if (versionString != null)
		{
			String[] vParts = versionString.split("\\.", 3);
			if ((vParts != null) && (vParts.length == 3))
			{
				try
				{
					int major = Integer.parseInt(vParts[0].trim());
					int minor = Integer.parseInt(vParts[1].trim());
					int patch = Integer.parseInt(vParts[2].trim());
					return (major * 65536) + (minor * 256) + patch;
				}
				catch (Exception e)
				{
                    if (logger.isWarnEnabled())
                    {
						logger
								.warn(String.format("Error parsing version %s from access controller firmware update file", versionString), e);
					}

					return 0;
				}
			}
		}

		return 0;
	}

	/**
	 * Determine the DeviceType of a device from the type string in the firmware file
	 *
	 * @param type String of the type
	 * @return DeviceTypeMapKey with the device type or null, if the type is unknown
	 */
	private DeviceTypeMapKey determineDeviceType(String type)
	{
		// The type is matched case-insensitively against the constants; any other name returns
		// null, and callers skip it.
		switch (type.toUpperCase())
		{
			case TYPE_HMIP_HAP:
				return new DeviceTypeMapKey(1, 270);
			case TYPE_HMIP_HAP_TARGA:
				return new DeviceTypeMapKey(6, 270);
			case TYPE_HMIPW_DRAP:
				return new DeviceTypeMapKey(1, 349);
			case TYPE_HMIP_WLAN_HAP:
				return new DeviceTypeMapKey(1, 388);
		}

		return null;
	}
}
