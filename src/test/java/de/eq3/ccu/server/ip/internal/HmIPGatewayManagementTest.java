/*
 * Deploys HmIPGatewayManagementRequestWorker as a worker verticle on one Vert.x instance,
 * hmserver, and uses a second instance for crRFD. Worker calls that change access points go out as
 * JSON requests on the management request address, and JSON replies sent to the response address
 * change what the worker's query methods return, so each test sends a reply and then polls with
 * await. HmIPGatewayManagementDispatcher links the two instances, so a local-key inclusion started
 * on the worker arrives as a backend command in crRFD.
 */
package de.eq3.ccu.server.ip.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceInclusionWithKeyCommandDTO;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.ThreadingModel;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

class HmIPGatewayManagementTest
{
	private Vertx hmserver;
	private Vertx crRFD;
	private HmIPGatewayManagementRequestWorker worker;

	@BeforeEach
	void setUp() throws Exception
	{
		hmserver = Vertx.vertx();
		crRFD = Vertx.vertx();
		worker = new HmIPGatewayManagementRequestWorker();
		// The worker deployment must be finished before a test calls its methods, so setUp blocks
		// for up to 5 seconds.
		hmserver.deployVerticle(worker, new DeploymentOptions().setThreadingModel(ThreadingModel.WORKER))
			.toCompletionStage().toCompletableFuture().get(5, TimeUnit.SECONDS);
	}

	@AfterEach
	void tearDown()
	{
		// Both instances are closed and joined, so no event bus consumers are left running into
		// the next test.
		hmserver.close().toCompletionStage().toCompletableFuture().join();
		crRFD.close().toCompletionStage().toCompletableFuture().join();
	}

	/**
	 * Checks up to 50 times, 100 ms apart, and then asserts once more, so a condition that never
	 * holds fails the test instead of passing quietly.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 50 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	void actionsGoOutAsRequestsAndResponsesAnswerTheQueries() throws Exception
	{
		LinkedBlockingQueue<JsonObject> requests = new LinkedBlockingQueue<>();
		// Collects every request the worker sends, in order.
		hmserver.eventBus().<JsonObject>consumer("access.point.management.http.request", message -> requests.add(message.body()));

		worker.setAccessPointName("AP1", "Cellar");
		assertEquals(new JsonObject().put("command", "set.gateway.name").put("id", "AP1").put("name", "Cellar"), requests.poll(5, TimeUnit.SECONDS));
		worker.addAccessPointAsRouter("AP2", "secret", false);
		JsonObject assign = requests.poll(5, TimeUnit.SECONDS);
		assertEquals("gateway.router.assign", assign.getString("command"));
		// The router key is sent as the hex string of the bytes that convertKeyStringToBytes makes
		// from the plain key.
		assertEquals(ByteArrayUtils.getHexString(ByteArrayUtils.convertKeyStringToBytes("secret")), assign.getString("local.key"));

		// A gateway list that names only AP1, as primary and active.
		JsonObject gateways = new JsonObject().put("AP1", new JsonObject().put("primary", true).put("active", true));
		hmserver.eventBus().send("access.point.management.http.response",
			new JsonObject().put("command", "list.known.gateways").put("gateway.list", gateways));
		// The reply is handled on the worker's own thread, so the test waits until the primary id
		// is set before asking the other queries.
		await(() -> "AP1".equals(worker.getPrimaryAccessPointId()));
		assertTrue(worker.isAccessPointAsRouterAcknowledged("AP1"));
		// AP1 is still listed, so its deletion is not acknowledged, while AP2 is not listed and
		// counts as deleted.
		assertFalse(worker.isAccessPointDeletionAcknowledged("AP1"));
		assertTrue(worker.isAccessPointDeletionAcknowledged("AP2"));

		hmserver.eventBus().send("access.point.management.http.response",
			new JsonObject().put("command", "gateway.router.assign").put("id", "AP1").put("error.code", "INVALID_KEY"));
		// An error reply for the router assignment stores its error code and withdraws the earlier
		// acknowledgement for AP1.
		await(() -> "INVALID_KEY".equals(worker.getAccessPointAsRouterErrorCode("AP1")));
		assertFalse(worker.isAccessPointAsRouterAcknowledged("AP1"));
	}

	@Test
	void localKeyInclusionBecomesACommandToTheFirstAccessPointOfCrRFD() throws Exception
	{
		// Links the crRFD instance to hmserver, so worker calls can reach crRFD's event bus.
		new HmIPGatewayManagementDispatcher(crRFD).initHmServerVertx(hmserver);
		// The command is sent to the access point in crRFD's shared access point map, so one is
		// put there first.
		crRFD.sharedData().getLocalMap("devicemanagement.hmip.accesspoints")
			.put("3014F711A0000000000000A1", new ShareableHMIPAccessPoint(crRFD, "3014F711A0000000000000A1"));
		LinkedBlockingQueue<JsonObject> commands = new LinkedBlockingQueue<>();
		crRFD.eventBus().<JsonObject>consumer("backend.command.hmip", message -> commands.add(message.body()));

		// One key is 16 hex digits and the other is free text; both calls must succeed.
		assertTrue(worker.startInclusionModeWithLocalKey("3014F711A0000000000000B7", "00112233445566FF"));
		assertTrue(worker.startInclusionModeWithLocalKey("3014F711A0000000000000B8", "my local key"));

		// Expected keys in call order: the hex key turned into its bytes directly, and the text
		// key through convertKeyStringToBytes.
		for (byte[] key : new byte[][] { ByteArrayUtils.getBytes("00112233445566FF"), ByteArrayUtils.convertKeyStringToBytes("my local key") })
		{
			DeviceInclusionWithKeyCommandDTO command = new DeviceInclusionWithKeyCommandDTO();
			command.init(commands.poll(5, TimeUnit.SECONDS));
			assertEquals("3014F711A0000000000000A1", command.getAccessPointId());
			assertEquals(BackendCommandType.INCLUSION_ONE_WITH_KEY, command.getCommandType());
			assertArrayEquals(key, command.getKey());
		}
	}
}
