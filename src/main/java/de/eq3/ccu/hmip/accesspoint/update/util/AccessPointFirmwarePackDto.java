/*
 * Describes one access point firmware pack: its file path, the application version read from it,
 * and a device type set later. It implements Shareable so it can be stored in a Vert.x LocalMap.
 */
package de.eq3.ccu.hmip.accesspoint.update.util;

import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.FirmwareVersion;

import io.vertx.core.shareddata.Shareable;

/**
 * Ein Access Point Firmware Pack (Wert der LocalMap UpdateServerData).
 */
public class AccessPointFirmwarePackDto implements Shareable
{
	private final String path;
	private final FirmwareVersion availableApplicationVersion;
	private DeviceTypeMapKey deviceType;

	public AccessPointFirmwarePackDto(String path, FirmwareVersion availableApplicationVersion)
	{
		this.path = path;
		this.availableApplicationVersion = availableApplicationVersion;
	}

	public FirmwareVersion getAvailableApplicationVersion()
	{
		return availableApplicationVersion;
	}

	public DeviceTypeMapKey getDeviceType()
	{
		return deviceType;
	}

	public void setDeviceType(DeviceTypeMapKey deviceType)
	{
		this.deviceType = deviceType;
	}

	@Override
	public Shareable copy()
	{
		// Returns itself instead of a copy, so every reader of the map gets the same object and
		// sees any later setDeviceType.
		return this;
	}

	@Override
	public String toString()
	{
		return path + " (" + deviceType + ", application " + availableApplicationVersion + ")";
	}
}
