/*
 * Holds an immutable success flag and text that toJson turns into one JSON object; a null text is
 * written as an explicit null entry.
 */
package de.eq3.ccu.http.service;

import io.vertx.core.json.JsonObject;

/**
 * Antwort an die WebUI: {"isSuccessful":..., "content":...}.
 */
public class JsonResponse
{
	private final boolean isSuccessful;
	private final String content;

	public JsonResponse(final boolean aIsSuccessful, final String aContent)
	{
		this.isSuccessful = aIsSuccessful;
		this.content = aContent;
	}

	public JsonObject toJson()
	{
		return new JsonObject().put("isSuccessful", isSuccessful).put("content", content);
	}
}
