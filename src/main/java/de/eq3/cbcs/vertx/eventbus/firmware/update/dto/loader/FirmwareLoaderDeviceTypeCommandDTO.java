/*
 * Narrows a firmware loader command to one device type, which travels under "deviceType" as the
 * nested object written by DeviceTypeMapKey.toJson.
 */
package de.eq3.cbcs.vertx.eventbus.firmware.update.dto.loader;

import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;

import io.vertx.core.json.JsonObject;

/**
 * A firmware loader command for one device type.
 */
public class FirmwareLoaderDeviceTypeCommandDTO extends FirmwareLoaderBaseCommandDTO
{
	private DeviceTypeMapKey deviceType;

	public FirmwareLoaderDeviceTypeCommandDTO()
	{
	}

	public FirmwareLoaderDeviceTypeCommandDTO(String callerId, int requestId, FirmwareLoaderCommandType commandType, DeviceTypeMapKey deviceType)
	{
		super(callerId, requestId, commandType);
		this.deviceType = deviceType;
	}

	@Override
	public void init(JsonObject json)
	{
		super.init(json);
		// Null when the message has no "deviceType" object. toJson then writes a null entry, so a
		// round trip keeps it null.
		deviceType = DeviceTypeMapKey.fromJson(json.getJsonObject("deviceType"));
	}

	@Override
	public JsonObject toJson()
	{
		return super.toJson().put("deviceType", deviceType == null ? null : deviceType.toJson());
	}

	public DeviceTypeMapKey getDeviceType()
	{
		return deviceType;
	}
}
