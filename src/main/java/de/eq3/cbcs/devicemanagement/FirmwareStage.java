package de.eq3.cbcs.devicemanagement;

/**
 * The stage of a firmware image offered to devices.
 */
public enum FirmwareStage
{
	PRODUCTION
}
