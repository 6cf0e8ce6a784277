package de.eq3.cbcs.vertx.eventbus.firmware.update.dto.command;

/**
 * Commands to the over-the-air update (OTAU) subsystem.
 */
public enum OTAUCommandType
{
	FIRMWARE_UPDATE_COMMAND_CHECK_ALL_DEVICES,
	FIRMWARE_UPDATE_COMMAND_CHECK_ALL_DEVICES_OF_TYPE
}
