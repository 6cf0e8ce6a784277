package de.eq3.cbcs.vertx.eventbus.firmware.update.dto.loader;

/**
 * Commands to a firmware loader (address firmware.update.loader.command).
 */
public enum FirmwareLoaderCommandType
{
	FIRMWARE_UPDATE_COMMAND_LOAD_ALL,
	FIRMWARE_UPDATE_COMMAND_LOAD_TYPE
}
