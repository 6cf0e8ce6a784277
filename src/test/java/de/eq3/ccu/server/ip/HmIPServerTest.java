/*
 * Starts the whole HmIPServer from a properties file against LanAccessPointStandIn devices and
 * drives its access point page with HTTP POSTs in the order the page's script uses: show,
 * waitInitDone, searchAccessPoints, then update, rescue or reset, and waitForUpdateCompleted for
 * polling. Firmware packs are written once per class into a shared temp directory; they give the
 * page its available versions and are the images the server stages in its crRFD Vert.x, where
 * loader commands are checked as well. Every call carries a session issued by
 * SignInServiceStandIn, and the class runs only inside the private network namespace.
 */
package de.eq3.ccu.server.ip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.cbcs.devicemanagement.FirmwareStage;
import de.eq3.cbcs.server.core.otau.util.StagedFirmware;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.command.OTAUCommandType;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.command.OTAUDeviceTypeCommandDTO;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.loader.FirmwareLoaderCommandType;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.loader.FirmwareLoaderDeviceTypeCommandDTO;
import de.eq3.ccu.FirmwarePacks;
import de.eq3.tools.liblandevice.utils.FirmwareFile;

import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.FileInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.LanAccessPointStandIn;
import standin.SignInServiceStandIn;

/**
 * The HmIP server as its start joins it: the access point page over HTTP against stand-in access points
 * (inside the private network namespace), the firmware loader and its dispatch to crRFD.
 */
class HmIPServerTest
{
	/**
	 * The ids differ only in their last two digits, so the page's order by id is HAP_B1, HAP,
	 * DRAP, DRAP_TO_RESCUE, as checked in the first test.
	 */
	private static final String DRAP = "3014F711A0001F5A4993BA03";
	private static final String HAP = "3014F711A0001F5A4993BA02";
	private static final String HAP_B1 = "3014F711A0001F5A4993BA01";
	private static final String DRAP_TO_RESCUE = "3014F711A0001F5A4993BA05";
	/**
	 * A fixed absolute path, so setUpAll creates the file only when it is missing; the rescue test
	 * compares the device's received frames with the frames parsed from it.
	 */
	private static final String RESCUE_FILE = "/firmware/access-controller/HmIPW-DRAP-web_bootloader_update.eq3";

	/**
	 * Static so the one directory written in setUpAll serves every test; a test that adds to it
	 * must remove what it added.
	 */
	@TempDir
	static Path tmp;

	private static SignInServiceStandIn signIn;
	private static Path settings;
	/**
	 * New paths are put at index 0, so the list is in reverse order of creation and tearDownAll
	 * deletes the file before its directory and the inner directory before the outer one.
	 */
	private static final List<Path> created = new ArrayList<>();

	private final HttpClient http = HttpClient.newHttpClient();
	private LanAccessPointStandIn accessPoints;
	private HmIPServer server;
	private String sid;

	@BeforeAll
	static void setUpAll() throws Exception
	{
		// Without HMIP_PRIVATE_NETNS set to "1", the whole class is skipped rather than failed.
		Assumptions.assumeTrue("1".equals(System.getenv("HMIP_PRIVATE_NETNS")), "searches devices: run inside scripts/netns-run.sh");
		for (Path path : List.of(Path.of("/firmware"), Path.of("/firmware/access-controller")))
		{
			if (!Files.exists(path))
			{
				// Only paths this class creates are recorded, so existing directories and files
				// are never deleted.
				created.add(0, Files.createDirectory(path));
			}
		}
		if (!Files.exists(Path.of(RESCUE_FILE)))
		{
			created.add(0, Files.writeString(Path.of(RESCUE_FILE), "0004DEADBEEF0002CAFE0003010203"));
		}

		signIn = new SignInServiceStandIn(0);
		// Arguments come in threes: type, file name and version; this writes an fwmap with two
		// entries and a DRAP pack at 2.4.12 and a HAP pack at 2.2.0.
		FirmwarePacks.ccuDirectory(tmp.resolve("ccu"), "HmIPW-DRAP", "drap.zip", "2.4.12", "HMIP-HAP", "hap.zip", "2.2.0");
		// The tree holds an older HAP pack, 2.1.9; the staging test expects the CCU's 2.2.0 for
		// that type.
		FirmwarePacks.infoDirectory(tmp.resolve("tree/hap"), "HMIP-HAP", "2.1.9");
		// The HTTP port is set to 0, so call builds its URL from server.getHttpPort(). The limit
		// 3.0.0 drops the device at 3.1.0 from the page.
		settings = Files.writeString(tmp.resolve("hmipserver.properties"), String.join("\n",
			"HmIPServer.HTTP.Port=0",
			"AccessPoint.Firmware.Directory=" + tmp.resolve("tree"),
			"AccessPoint.Firmware.CCU.Directory=" + tmp.resolve("ccu"),
			"WebUI.SessionService.URL=" + signIn.getAliveUrl(),
			"apMigrationVersionLimit=3.0.0"));
	}

	@AfterAll
	static void tearDownAll() throws Exception
	{
		if (signIn != null)
		{
			signIn.stop();
		}
		for (Path path : created)
		{
			Files.delete(path);
		}
	}

	@BeforeEach
	void setUp() throws Exception
	{
		// A fresh set of devices for each test: the DRAP offers 2.4.12 and takes 1500 ms for its
		// web update, and every device has encryption on.
		accessPoints = new LanAccessPointStandIn();
		// the access points want their password (the AES key) for all but identify
		accessPoints.addDevice("eQ3-HmIPW-DRAP-App", DRAP, "2.0.10", "secret").setUpdateVersion("2.4.12").setWebUpdateMillis(1500);
		accessPoints.addDevice("eQ3-HMIP-HAP-App", HAP, "2.1.0", "secret");
		accessPoints.addDevice("eQ3-HMIP-HAP-B1-App", HAP_B1, "2.1.0", "secret");
		accessPoints.addDevice("eQ3-HmIP-WLAN-HAP-App", "307C6BDB90CB47CCF70E2EAA", "2.0.0", "secret");
		accessPoints.addDevice("eQ3-HMIP-HAP-App", "3088D52688A00C5B27931EE3", "3.1.0", "secret");
		accessPoints.addDevice("eQ3-HmIPW-DRAP-App", DRAP_TO_RESCUE, "2.0.16", "secret");
		accessPoints.getDevices().forEach(device -> device.setCryptEnabled(true));
		accessPoints.start();
		// The server gets the properties path and must be up within 10 seconds.
		server = HmIPServer.start(settings.toString()).toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
		// Each test gets a new session; the refusals test shows that every operation refuses an
		// unknown session or no session at all.
		sid = signIn.issueSession();
	}

	@AfterEach
	void tearDown() throws Exception
	{
		if (server != null)
		{
			// Reset comes before stop so that a search or update still running from the test is
			// ended first.
			call("reset", sid, null);
			server.stop().toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
		}
		accessPoints.stop();
	}

	private String call(String operation, String sessionId, String body) throws Exception
	{
		// The session travels as the sid query parameter; with a null session no query is added.
		String query = sessionId == null ? "" : "?sid=" + sessionId;
		HttpRequest.Builder request = HttpRequest.newBuilder(
			URI.create("http://localhost:" + server.getHttpPort() + "/pages/jpages/hmip/AccessPoint/" + operation + query));
		request.POST(body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
		// Refusals come back with status 200 and a message in the body, so every call checks only
		// the status and returns the body for the test to inspect.
		assertEquals(200, response.statusCode(), response.body());
		return response.body();
	}

	/** show, waitInitDone and searchAccessPoints as the page's script calls them; returns the page after the search */
	private String showAndSearch(String body) throws Exception
	{
		// The first show, with an optional body, must render the script that starts with
		// onInitialState and waitInitDone; the searched list shows only in the show that follows
		// the search.
		String page = call("show", sid, body);
		assertTrue(page.contains("onInitialState();\nwaitInitDone();"), page);
		assertEquals("1", call("waitInitDone", sid, null));
		assertEquals("true", call("searchAccessPoints", sid, null));
		return call("show", sid, null);
	}

	private static String update(String accessPointId, String pwd)
	{
		// The JSON body that both updateAccessPoint and rescueAccessPoint read.
		return new JsonObject().put("accessPointId", accessPointId).put("pwd", pwd).encode();
	}

	/**
	 * Polls while the answer is "0", at most six times, and keeps every answer so tests can check
	 * both the first and the last one.
	 */
	private List<String> waitForUpdateCompleted() throws Exception
	{
		List<String> answers = new ArrayList<>();
		do
		{
			answers.add(call("waitForUpdateCompleted", sid, null));
		}
		while ("0".equals(answers.get(answers.size() - 1)) && answers.size() < 6);
		return answers;
	}

	@Test
	void pageListsTheAccessPointsAndUpdatesOne() throws Exception
	{
		String page = showAndSearch(null);
		// After the search the page is not in migration mode and is in its search-finished state.
		assertTrue(page.contains("var migrationMode=false;\nonApSearchFinishedState();"), page);
		// eQ-3 access points below apMigrationVersionLimit, sorted by id
		int b1 = page.indexOf(HAP_B1), hap = page.indexOf(HAP), drap = page.indexOf(DRAP), rescue = page.indexOf(DRAP_TO_RESCUE);
		assertTrue(0 < b1 && b1 < hap && hap < drap && drap < rescue, page);
		// The device with id ending 00 has another type, and the one at 3.1.0 is above
		// apMigrationVersionLimit; neither appears.
		assertTrue(!page.contains("307C6BDB90CB47CCF70E2EAA") && !page.contains("3088D52688A00C5B27931EE3"), page);
		// The DRAP row shows its own version, 2.0.10, next to the version 2.4.12 from the CCU
		// pack.
		assertTrue(page.contains("<td>HmIPW-DRAP</td>") && page.contains("<td>2.0.10</td><td>2.4.12</td>"), page);

		JsonObject accepted = new JsonObject(call("updateAccessPoint", sid, update(DRAP, "secret")));
		assertEquals(true, accepted.getBoolean("isSuccessful"), accepted.encode());
		// Index 0 is the DRAP, the first device added in setUp; accepting the update sets its
		// update_URL to the server's port 9293.
		LanAccessPointStandIn.Device device = accessPoints.getDevices().get(0);
		assertTrue(((String) device.getParameter("update_URL")).matches("http://[0-9.]+:9293"), (String) device.getParameter("update_URL"));

		List<String> answers = waitForUpdateCompleted();
		assertEquals("0", answers.get(0));
		assertEquals("1", answers.get(answers.size() - 1));
		// After the update the DRAP row shows 2.4.12 both as current and as available version.
		assertTrue(call("show", sid, null).contains("<td>2.4.12</td><td>2.4.12</td>"));
	}

	@Test
	void resetDuringAnUpdateKeepsFollowingIt() throws Exception
	{
		showAndSearch(null);
		assertEquals(true, new JsonObject(call("updateAccessPoint", sid, update(DRAP, "secret"))).getBoolean("isSuccessful"));
		assertEquals("1", call("reset", sid, null));
		// The pause gives the reset time to act before the page is read again.
		Thread.sleep(500);
		// The update keeps running after the reset, so the page still waits for it to complete and
		// the final answer is "1".
		assertTrue(call("show", sid, null).contains("var migrationMode=false;\nwaitForUpdateCompleted()"));
		List<String> answers = waitForUpdateCompleted();
		assertEquals("1", answers.get(answers.size() - 1), answers.toString());
	}

	@Test
	void migrationModeListsOnlyTheGivenAccessPointsAndResetStartsOver() throws Exception
	{
		// The draps list names access points by their last 14 characters (substring from 10 of the
		// 24-character id), separated by a comma and a space; only those two may be listed.
		String page = call("show", sid, "draps=" + HAP.substring(10) + ", " + HAP_B1.substring(10));
		assertTrue(page.contains("var migrationMode=true;"), page);
		assertEquals("1", call("waitInitDone", sid, null));
		assertEquals("true", call("searchAccessPoints", sid, null));
		page = call("show", sid, null);
		assertTrue(page.contains(HAP) && page.contains(HAP_B1) && !page.contains(DRAP), page);

		assertEquals("1", call("reset", sid, null));
		Thread.sleep(500);
		// A reset leaves migration mode and returns the page to its initial state.
		assertTrue(call("show", sid, null).contains("var migrationMode=false;\nonInitialState();"));
	}

	@Test
	void rescueSendsTheBootloaderUpdateToTheDrap() throws Exception
	{
		// The list offers a rescue action for DRAP_TO_RESCUE.
		assertTrue(showAndSearch(null).contains("startAction('rescueAccessPoint', '" + DRAP_TO_RESCUE + "')"));

		JsonObject accepted = new JsonObject(call("rescueAccessPoint", sid, update(DRAP_TO_RESCUE, "secret")));
		assertEquals(true, accepted.getBoolean("isSuccessful"), accepted.encode());
		List<String> answers = waitForUpdateCompleted();
		// A completed rescue ends with the answer "3".
		assertEquals("3", answers.get(answers.size() - 1), answers.toString());

		// Index 5 is DRAP_TO_RESCUE, the sixth device added; after the rescue it is in its
		// bootloader and has been given the update and crRFD URLs.
		LanAccessPointStandIn.Device device = accessPoints.getDevices().get(5);
		assertTrue(device.isBootloader());
		assertTrue(((String) device.getParameter("update_URL")).endsWith(":9293"));
		assertTrue(((String) device.getParameter("crRFD_URL")).endsWith(":1417"));
		// The device must have received exactly the frames that FirmwareFile parses from
		// RESCUE_FILE, in the same order, compared byte by byte.
		List<byte[]> expected = new FirmwareFile(new FileInputStream(RESCUE_FILE)).getFrames();
		assertEquals(expected.size(), device.getFirmwareFrames().size());
		for (int i = 0; i < expected.size(); i++)
		{
			assertArrayEquals(expected.get(i), device.getFirmwareFrames().get(i));
		}
	}

	@Test
	void refusals() throws Exception
	{
		// Every operation answers with the sessionInvalid placeholder both for an unknown session
		// and for a missing one.
		for (String operation : List.of("show", "waitInitDone", "searchAccessPoints", "updateAccessPoint", "reset",
			"waitForUpdateCompleted", "rescueAccessPoint"))
		{
			assertTrue(call(operation, "@unknown@", update(DRAP, "secret")).contains("${sessionInvalid}"), operation);
			assertTrue(call(operation, null, update(DRAP, "secret")).contains("${sessionInvalid}"), operation);
		}
		// nothing is updating
		assertEquals("2", call("waitForUpdateCompleted", sid, null));
		// no update while a search runs
		call("show", sid, null);
		assertEquals("1", call("waitInitDone", sid, null));
		// The search runs on another thread, and the pause lets it start, so the update below
		// meets a page that is not IDLE.
		CompletableFuture<String> search = CompletableFuture.supplyAsync(() -> {
			try
			{
				return call("searchAccessPoints", sid, null);
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		});
		Thread.sleep(1000);
		assertTrue(call("updateAccessPoint", sid, update(DRAP, "secret")).contains("state not IDLE"));
		// a second search is skipped and answered at once
		assertEquals("true", call("searchAccessPoints", sid, null));
		assertFalse(search.isDone());
		// The first search then ends with "true" within 10 seconds.
		assertEquals("true", search.get(10, TimeUnit.SECONDS));
		// A password of a single blank is refused like a missing one.
		assertTrue(call("updateAccessPoint", sid, update(DRAP, " ")).contains("Password empty or null."));
		for (String operation : List.of("updateAccessPoint", "rescueAccessPoint"))
		{
			// A body with no pwd field is refused by both update and rescue.
			String noPwd = new JsonObject().put("accessPointId", DRAP).encode();
			assertTrue(call(operation, sid, noPwd).contains("Password empty or null."), operation);
		}
		// An id that no device has fails when the page configures it for the update.
		assertTrue(call("updateAccessPoint", sid, update("30B8811BF176865A12B43729", "secret")).contains("apMigrationConfigureForUpdateFailed"));
	}

	@Test
	void firmwareIsStagedInCrRFDAndLoaderCommandsOfCrRFDReachTheLoader() throws Exception
	{
		// The staged images sit in a local map of the crRFD Vert.x that fills after start, so it
		// is polled for two entries, up to 50 times with 100 ms between.
		LocalMap<DeviceTypeMapKey, StagedFirmware> staged = server.getCrRFD().sharedData().getLocalMap("server.core.vertx.firmwareimages");
		for (int i = 0; i < 50 && staged.size() < 2; i++)
		{
			Thread.sleep(100);
		}
		// The key with 349 is expected at the DRAP pack's 2.4.12 and the key with 270 at the CCU's
		// 2.2.0.
		assertEquals("2.4.12", staged.get(new DeviceTypeMapKey(1, 349)).getImage(FirmwareStage.PRODUCTION).getVersion().toString());
		assertEquals("2.2.0", staged.get(new DeviceTypeMapKey(1, 270)).getImage(FirmwareStage.PRODUCTION).getVersion().toString());

		LinkedBlockingQueue<JsonObject> otau = new LinkedBlockingQueue<>();
		// Captures what the loader sends to the firmware update subsystem.
		server.getCrRFD().eventBus().<JsonObject>consumer("firmware.update.subsystem.command", message -> otau.add(message.body()));
		// A newer HAP pack, 2.3.0, is added to the tree before crRFD asks the loader to load the
		// type with key 270 again.
		FirmwarePacks.infoDirectory(tmp.resolve("tree/hap-new"), "HMIP-HAP", "2.3.0");
		server.getCrRFD().eventBus().send("firmware.update.loader.command", new FirmwareLoaderDeviceTypeCommandDTO("crRFD", 7,
			FirmwareLoaderCommandType.FIRMWARE_UPDATE_COMMAND_LOAD_TYPE, new DeviceTypeMapKey(1, 270)).toJson());

		OTAUDeviceTypeCommandDTO check = new OTAUDeviceTypeCommandDTO();
		check.init(otau.poll(5, TimeUnit.SECONDS));
		// Loading the type makes the loader reload the image and ask for a check of all devices of
		// that type; the staged version becomes 2.3.0.
		assertEquals(OTAUCommandType.FIRMWARE_UPDATE_COMMAND_CHECK_ALL_DEVICES_OF_TYPE, check.getCommandType());
		assertEquals("2.3.0", staged.get(new DeviceTypeMapKey(1, 270)).getImage(FirmwareStage.PRODUCTION).getVersion().toString());
		// The added pack, info file and directory are deleted in that order, because tmp is shared
		// with the other tests and a directory must be empty to be deleted.
		Files.delete(tmp.resolve("tree/hap-new/HMIP-HAP-2.3.0.zip"));
		Files.delete(tmp.resolve("tree/hap-new/info"));
		Files.delete(tmp.resolve("tree/hap-new"));
	}
}
