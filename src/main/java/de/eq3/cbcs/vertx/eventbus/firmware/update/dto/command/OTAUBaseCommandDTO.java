/*
 * Carries the caller, request id and command type of an OTAU command and maps them to and from the
 * JSON keys "callerId", "requestId" and "commandType". The fields are protected so subclasses can
 * read them, and subclasses add their own keys after calling these methods.
 */
package de.eq3.cbcs.vertx.eventbus.firmware.update.dto.command;

import io.vertx.core.json.JsonObject;

/**
 * A command to the OTAU subsystem (address firmware.update.subsystem.command).
 */
public class OTAUBaseCommandDTO
{
	protected String callerId;
	protected int requestId;
	protected OTAUCommandType commandType;

	public OTAUBaseCommandDTO()
	{
	}

	public OTAUBaseCommandDTO(String callerId, int requestId, OTAUCommandType commandType)
	{
		this.callerId = callerId;
		this.requestId = requestId;
		this.commandType = commandType;
	}

	public void init(JsonObject json)
	{
		callerId = json.getString("callerId");
		// init gives -1 for a missing request id, whereas the no-argument constructor leaves it at
		// 0.
		requestId = json.getInteger("requestId", -1);
		String type = json.getString("commandType");
		commandType = type == null ? null : OTAUCommandType.valueOf(type);
	}

	public JsonObject toJson()
	{
		return new JsonObject().put("callerId", callerId).put("requestId", requestId)
			.put("commandType", commandType == null ? null : commandType.name());
	}

	public OTAUCommandType getCommandType()
	{
		return commandType;
	}
}
