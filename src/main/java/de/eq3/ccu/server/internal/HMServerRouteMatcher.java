package de.eq3.ccu.server.internal;

import io.vertx.core.Vertx;
import io.vertx.ext.web.Router;

/**
 * Basis der Route Matcher des HM Servers: haelt den Router, den der Start an einen HTTP Server haengt.
 */
public class HMServerRouteMatcher
{
	protected final Vertx vertx;
	protected final Router router;

	public HMServerRouteMatcher(Vertx vertx)
	{
		this.vertx = vertx;
		this.router = Router.router(vertx);
	}

	public Router getRouter()
	{
		return router;
	}
}
