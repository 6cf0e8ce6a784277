/*
 * Turns each HTTP request into one event bus request that carries a fixed command number, the
 * "sid" parameter and, if asked for, the request body. The string reply is written back as the
 * HTTP response. handle only gathers the inputs, and send does the round trip.
 */
package de.eq3.ccu.server.internal;

import de.eq3.lib.util.Eq3Logger;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

/**
 * Leitet eine HTTP Anfrage als {"COMMAND":..,"SID":..,"BODY":..} an eine Event Bus Adresse weiter
 * und schreibt die Antwort (ein String) zurueck.
 */
public class RouteHandler implements Handler<RoutingContext>
{
	private static final Eq3Logger logger = new Eq3Logger(RouteHandler.class);

	private final Vertx vertx;
	private final String address;
	private final int command;
	private final boolean withBody;

	/**
	 * @param withBody true, wenn der Empfaenger den Body der Anfrage liest
	 */
	public RouteHandler(Vertx vertx, String address, int command, boolean withBody)
	{
		this.vertx = vertx;
		this.address = address;
		this.command = command;
		this.withBody = withBody;
	}

	@Override
	public void handle(RoutingContext context)
	{
		String sid = context.request().getParam("sid");
		if (withBody)
		{
			// The body arrives asynchronously, so sending waits for it. If reading the body fails,
			// the routing context fails instead of sending.
			context.request().body()
				.onSuccess(body -> send(context, sid, body.toString()))
				.onFailure(context::fail);
		}
		else
		{
			send(context, sid, null);
		}
	}

	private void send(RoutingContext context, String sid, String body)
	{
		JsonObject request = new JsonObject().put("COMMAND", command).put("SID", sid).put("BODY", body);
		vertx.eventBus().<String>request(address, request).onComplete(reply -> {
			if (reply.succeeded())
			{
				// String.valueOf turns a null reply body into the text "null".
				context.response().putHeader("Content-Type", "text/html; charset=UTF-8").end(String.valueOf(reply.result().body()));
			}
			else
			{
				logger.warn("No answer from {} for command {}: {}", address, command, reply.cause().toString());
				// Any failed request, such as no consumer or no reply in time, answers with status
				// 500 and the cause message as body.
				context.response().setStatusCode(500).end(reply.cause().getMessage());
			}
		});
	}
}
