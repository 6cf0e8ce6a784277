/*
 * Loads one settings file into two property stores and builds two Vert.x instances that the
 * dispatchers connect. It then starts four things side by side: the firmware loader, the blocking
 * request worker, a local HTTP server and the crRFD verticles. The returned future succeeds only
 * when all four have started and then yields the server object. stop closes both instances.
 */
package de.eq3.ccu.server.ip;

import de.eq3.cbcs.lib.accesspointconnectionmanagement.verticles.AccessPointCompoundManagementHandler;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.verticles.AccessPointConnectionHandler;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.verticles.AccessPointConnectionWatchdog;
import de.eq3.cbcs.server.core.vertx.DisplayUpdateStatusHandler;
import de.eq3.cbcs.server.core.vertx.RoutingNotificationHandler;
import de.eq3.cbcs.server.core.vertx.StatemanagementResponseHandler;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.loader.FirmwareLoaderBaseCommandDTO;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.loader.FirmwareLoaderCommandType;
import de.eq3.ccu.hmip.accesspoint.update.AccessPointUpdateLoaderWorker;
import de.eq3.ccu.server.ip.internal.HmIPFirmwareUpdateDispatcher;
import de.eq3.ccu.server.ip.internal.HmIPGatewayManagementDispatcher;
import de.eq3.ccu.server.ip.internal.HmIPGatewayManagementRequestWorker;
import de.eq3.ccu.server.ip.internal.HmIPGatewayManagementServerRouteMatcher;
import de.eq3.lib.util.Eq3Logger;
import de.eq3.lib.util.PropertyHolder;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.ThreadingModel;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.function.Supplier;

/**
 * Start des HmIP Servers: zwei Vert.x Instanzen (crRFD und hmserver), die Dispatcher dazwischen,
 * der Firmware Loader, die Access Point Verwaltungsseite ueber HTTP und die crRFD Verticles.
 * Aufruf: HmIPServer &lt;Einstellungsdatei&gt;
 */
public class HmIPServer
{
	public static final String HTTP_PORT_KEY = "HmIPServer.HTTP.Port";
	public static final String FIRMWARE_DIRECTORY_KEY = "AccessPoint.Firmware.Directory";
	public static final String CCU_FIRMWARE_DIRECTORY_KEY = "AccessPoint.Firmware.CCU.Directory";

	private static final Eq3Logger logger = new Eq3Logger(HmIPServer.class);

	private final Vertx crRFD;
	private final Vertx hmserver;
	/**
	 * Set only when listen succeeds, so getHttpPort works only after the start future has
	 * succeeded.
	 */
	private HttpServer httpServer;

	private HmIPServer(Vertx crRFD, Vertx hmserver)
	{
		this.crRFD = crRFD;
		this.hmserver = hmserver;
	}

	public static void main(String[] args) throws Exception
	{
		// Without an argument, the file hmipserver.properties in the working directory is used.
		String settingsFile = args.length > 0 ? args[0] : "hmipserver.properties";
		start(settingsFile)
			.onSuccess(server -> logger.info("HmIP server started, HTTP port {}", server.getHttpPort()))
			.onFailure(e -> {
				logger.error("HmIP server start failed", e);
				System.exit(1);
			});
	}

	/**
	 * Loads the settings file and starts everything.
	 */
	public static Future<HmIPServer> start(String settingsFile) throws Exception
	{
		ServiceProperties.load(settingsFile);
		// Both stores read the same file. ServiceProperties supplies the values read in startAll,
		// and PropertyHolder the ones read elsewhere, such as the session service URL.
		PropertyHolder.getInstance().load(settingsFile);

		HmIPServer server = new HmIPServer(Vertx.vertx(), Vertx.vertx());
		return server.startAll().map(server);
	}

	private Future<Void> startAll()
	{
		// The dispatchers are created before any deployment and are not kept in a field; each gets
		// both the crRFD and the hmserver instance.
		new HmIPGatewayManagementDispatcher(crRFD).initHmServerVertx(hmserver);
		new HmIPFirmwareUpdateDispatcher(crRFD, hmserver);

		// "directory" is null if the settings lack FIRMWARE_DIRECTORY_KEY, while the CCU firmware
		// directory falls back to the worker's default constant.
		JsonObject loaderConfig = new JsonObject()
			.put("directory", ServiceProperties.get(FIRMWARE_DIRECTORY_KEY))
			.put(AccessPointUpdateLoaderWorker.CCU_PROVIDED_AC_FW_DIRECTORY_PROPERTY_KEY,
				ServiceProperties.get(CCU_FIRMWARE_DIRECTORY_KEY, AccessPointUpdateLoaderWorker.CCU_PROVIDED_AC_FW_DIRECTORY));

		// LOAD_ALL is sent only after the deployment has succeeded, so the worker has started
		// before it is asked to load every pack. onSuccess returns the same future, so loader
		// still reports the deployment result.
		Future<String> loader = hmserver.deployVerticle(new AccessPointUpdateLoaderWorker(), new DeploymentOptions().setConfig(loaderConfig))
			.onSuccess(id -> hmserver.eventBus().send("firmware.update.loader.command",
				new FirmwareLoaderBaseCommandDTO(HmIPServer.class.getSimpleName(), -1, FirmwareLoaderCommandType.FIRMWARE_UPDATE_COMMAND_LOAD_ALL).toJson()));

		// one worker instance: the controller blocks and keeps its state in it
		Future<String> requestWorker = hmserver.deployVerticle(new HmIPGatewayManagementRequestWorker(),
			new DeploymentOptions().setThreadingModel(ThreadingModel.WORKER));

		// Listens on localhost only, on the configured port or 8181, and passes every request to
		// the gateway management route matcher's router.
		Future<HttpServer> http = hmserver.createHttpServer()
			.requestHandler(new HmIPGatewayManagementServerRouteMatcher(hmserver).getRouter())
			.listen(ServiceProperties.getInt(HTTP_PORT_KEY, 8181), "localhost")
			.onSuccess(s -> httpServer = s);

		List<Supplier<AbstractVerticle>> crRFDVerticles = List.of(AccessPointConnectionHandler::new,
			AccessPointCompoundManagementHandler::new, AccessPointConnectionWatchdog::new, RoutingNotificationHandler::new,
			DisplayUpdateStatusHandler::new, StatemanagementResponseHandler::new);
		// The chain starts from a completed future and composes each deployment on the previous
		// one. So the six crRFD verticles deploy strictly in list order, each instance is created
		// only when its turn comes, and a failure stops the rest from deploying.
		Future<String> crRFDDeployed = Future.succeededFuture();
		for (Supplier<AbstractVerticle> verticle : crRFDVerticles)
		{
			crRFDDeployed = crRFDDeployed.compose(previous -> crRFD.deployVerticle(verticle.get()));
		}

		// Future.all fails as soon as any of the four fails; on success the value is dropped.
		return Future.all(loader, requestWorker, http, crRFDDeployed).mapEmpty();
	}

	public int getHttpPort()
	{
		return httpServer.actualPort();
	}

	public Vertx getCrRFD()
	{
		return crRFD;
	}

	public Future<Void> stop()
	{
		// Closes both instances at the same time; the future completes once both are closed.
		return Future.all(hmserver.close(), crRFD.close()).mapEmpty();
	}
}
