/*
 * Holds a firmware version together with the device type it is meant for, in final fields set once
 * by the constructor. It implements Serializable but does not override equals or hashCode, so two
 * instances compare by identity.
 */
package de.eq3.cbcs.server.core.otau.util;

import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.FirmwareVersion;

import java.io.Serializable;

/**
 * A firmware image available for a device type.
 */
public class FirmwareImage implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final FirmwareVersion version;
	private final DeviceTypeMapKey deviceType;

	public FirmwareImage(FirmwareVersion version, DeviceTypeMapKey deviceType)
	{
		this.version = version;
		this.deviceType = deviceType;
	}

	public FirmwareVersion getVersion()
	{
		return version;
	}

	public DeviceTypeMapKey getDeviceType()
	{
		return deviceType;
	}
}
