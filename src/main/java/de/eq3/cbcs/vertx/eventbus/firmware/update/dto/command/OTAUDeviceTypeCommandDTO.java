/*
 * Extends the OTAU command with the device type it applies to, stored under "deviceType" as a
 * nested object holding manufacturer code and device type.
 */
package de.eq3.cbcs.vertx.eventbus.firmware.update.dto.command;

import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;

import io.vertx.core.json.JsonObject;

/**
 * An OTAU command for one device type.
 */
public class OTAUDeviceTypeCommandDTO extends OTAUBaseCommandDTO
{
	private DeviceTypeMapKey deviceType;

	public OTAUDeviceTypeCommandDTO()
	{
	}

	public OTAUDeviceTypeCommandDTO(String callerId, int requestId, OTAUCommandType commandType, DeviceTypeMapKey deviceType)
	{
		super(callerId, requestId, commandType);
		this.deviceType = deviceType;
	}

	@Override
	public void init(JsonObject json)
	{
		super.init(json);
		// A missing "deviceType" object reads as null, because fromJson returns null for null.
		// toJson then writes null back for it.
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
