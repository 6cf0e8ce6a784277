/*
 * Identifies a device type by manufacturer code and device type as an immutable value. equals
 * compares both fields and hashCode matches it, so the key works in hash maps. toJson and fromJson
 * write and read it as an object with "manufacturerCode" and "deviceType".
 */
package de.eq3.cbcs.vertx.eventbus.firmware.update.dto;

import io.vertx.core.json.JsonObject;

import java.io.Serializable;

/**
 * Key of a device type for firmware: a manufacturer code and a device (product) type.
 */
public class DeviceTypeMapKey implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final int manufacturerCode;
	private final int deviceType;

	public DeviceTypeMapKey(int manufacturerCode, int deviceType)
	{
		this.manufacturerCode = manufacturerCode;
		this.deviceType = deviceType;
	}

	/**
	 * Reads a key written by {@link #toJson()}; null for null.
	 */
	public static DeviceTypeMapKey fromJson(JsonObject json)
	{
		return json == null ? null : new DeviceTypeMapKey(json.getInteger("manufacturerCode"), json.getInteger("deviceType"));
	}

	public JsonObject toJson()
	{
		return new JsonObject().put("manufacturerCode", manufacturerCode).put("deviceType", deviceType);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (!(obj instanceof DeviceTypeMapKey))
		{
			return false;
		}
		DeviceTypeMapKey other = (DeviceTypeMapKey) obj;
		return manufacturerCode == other.manufacturerCode && deviceType == other.deviceType;
	}

	@Override
	public int hashCode()
	{
		// Equal keys always give equal hashes; e.g. manufacturer code 1 and device type 5 give
		// 65536 + 5 = 65541.
		return manufacturerCode * 65536 + deviceType;
	}

	@Override
	public String toString()
	{
		// Printed as code/type, e.g. "1/5".
		return manufacturerCode + "/" + deviceType;
	}
}
