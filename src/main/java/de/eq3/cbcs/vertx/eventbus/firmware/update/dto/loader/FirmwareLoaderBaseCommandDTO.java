/*
 * Carries the caller, request id and command type of a firmware loader command as the JSON keys
 * "callerId", "requestId" and "commandType". HmIPServer sends such an object with LOAD_ALL to
 * "firmware.update.loader.command" once the loader worker is deployed.
 */
package de.eq3.cbcs.vertx.eventbus.firmware.update.dto.loader;

import io.vertx.core.json.JsonObject;

/**
 * A command to a firmware loader.
 */
public class FirmwareLoaderBaseCommandDTO
{
	protected String callerId;
	protected int requestId;
	protected FirmwareLoaderCommandType commandType;

	public FirmwareLoaderBaseCommandDTO()
	{
	}

	public FirmwareLoaderBaseCommandDTO(String callerId, int requestId, FirmwareLoaderCommandType commandType)
	{
		this.callerId = callerId;
		this.requestId = requestId;
		this.commandType = commandType;
	}

	public void init(JsonObject json)
	{
		callerId = json.getString("callerId");
		requestId = json.getInteger("requestId", -1);
		String type = json.getString("commandType");
		// The type travels as its enum name. valueOf throws IllegalArgumentException for an
		// unknown name, and a missing key leaves the type null.
		commandType = type == null ? null : FirmwareLoaderCommandType.valueOf(type);
	}

	public JsonObject toJson()
	{
		return new JsonObject().put("callerId", callerId).put("requestId", requestId)
			.put("commandType", commandType == null ? null : commandType.name());
	}

	public FirmwareLoaderCommandType getCommandType()
	{
		return commandType;
	}
}
