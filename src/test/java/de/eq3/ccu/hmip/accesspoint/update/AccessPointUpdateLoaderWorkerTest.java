package de.eq3.ccu.hmip.accesspoint.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.command.OTAUCommandType;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.command.OTAUDeviceTypeCommandDTO;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.loader.FirmwareLoaderBaseCommandDTO;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.loader.FirmwareLoaderCommandType;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.loader.FirmwareLoaderDeviceTypeCommandDTO;
import de.eq3.ccu.FirmwarePacks;
import de.eq3.ccu.hmip.accesspoint.update.util.AccessPointFirmwarePackDto;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class AccessPointUpdateLoaderWorkerTest
{
	/**
	 * Device type keys the loaded packs must carry; the assertions compare against them.
	 */
	private static final DeviceTypeMapKey HAP = new DeviceTypeMapKey(1, 270);
	private static final DeviceTypeMapKey DRAP = new DeviceTypeMapKey(1, 349);

	@TempDir
	Path tmp;

	private Vertx vertx;
	private final LinkedBlockingQueue<JsonObject> otauCommands = new LinkedBlockingQueue<>();

	@BeforeEach
	void setUp()
	{
		vertx = Vertx.vertx();
		// The loader sends a command here after every load; the tests wait for it as the sign that
		// a load has finished.
		vertx.eventBus().<JsonObject>consumer("firmware.update.subsystem.command", message -> otauCommands.add(message.body()));
	}

	@AfterEach
	void tearDown()
	{
		vertx.close().toCompletionStage().toCompletableFuture().join();
	}

	/**
	 * Deploys the worker, waiting at most 5 seconds, then sends the command without waiting for it
	 * to be handled.
	 */
	private LocalMap<String, AccessPointFirmwarePackDto> load(Path ccuDirectory, Path directory, JsonObject command) throws Exception
	{
		JsonObject config = new JsonObject().put("directory", directory.toString())
			.put(AccessPointUpdateLoaderWorker.CCU_PROVIDED_AC_FW_DIRECTORY_PROPERTY_KEY, ccuDirectory.toString());
		vertx.deployVerticle(new AccessPointUpdateLoaderWorker(), new DeploymentOptions().setConfig(config))
			.toCompletionStage().toCompletableFuture().get(5, TimeUnit.SECONDS);
		vertx.eventBus().send("firmware.update.loader.command", command);
		// The returned LocalMap is the shared map itself, so later reloads show up in the same
		// reference.
		return vertx.sharedData().getLocalMap("UpdateServerData");
	}

	private static JsonObject loadAll()
	{
		return new FirmwareLoaderBaseCommandDTO("test", 1, FirmwareLoaderCommandType.FIRMWARE_UPDATE_COMMAND_LOAD_ALL).toJson();
	}

	private OTAUDeviceTypeCommandDTO nextOtauCommand() throws InterruptedException
	{
		// Waits up to 5 seconds for the loader's next command.
		JsonObject json = otauCommands.poll(5, TimeUnit.SECONDS);
		OTAUDeviceTypeCommandDTO dto = new OTAUDeviceTypeCommandDTO();
		dto.init(json);
		return dto;
	}

	/**
	 * Map keys are type names in upper case: "HmIPW-DRAP" written to disk is looked up as
	 * "HMIPW-DRAP".
	 */
	private static String version(LocalMap<String, AccessPointFirmwarePackDto> packs, String type)
	{
		AccessPointFirmwarePackDto pack = packs.get(type);
		return pack == null ? null : pack.getAvailableApplicationVersion().getVersionAsMajorMinorPatch();
	}

	@Test
	void loadAllAndLoadTypeKeepTheNewestPackOfEachKnownType() throws Exception
	{
		Path ccu = tmp.resolve("ccu");
		// CCU: DRAP 2.4.12, HAP 2.0.0, FOO 9.0.0. Tree: DRAP 2.6.0, HAP 1.9.0 one level deeper,
		// FOO 9.0.0.
		FirmwarePacks.ccuDirectory(ccu, "HmIPW-DRAP", "drap.zip", "2.4.12", "HMIP-HAP", "hap.zip", "2.0.0", "HmIP-FOO", "foo.zip", "9.0.0");
		Path tree = tmp.resolve("tree");
		FirmwarePacks.infoDirectory(tree.resolve("drap"), "HmIPW-DRAP", "2.6.0");
		FirmwarePacks.infoDirectory(tree.resolve("more/hap"), "HMIP-HAP", "1.9.0");
		FirmwarePacks.infoDirectory(tree.resolve("foo"), "HmIP-FOO", "9.0.0");

		LocalMap<String, AccessPointFirmwarePackDto> packs = load(ccu, tree, loadAll());

		assertEquals(OTAUCommandType.FIRMWARE_UPDATE_COMMAND_CHECK_ALL_DEVICES, nextOtauCommand().getCommandType());
		// HmIP-FOO is in both places and still not loaded, so only known types are kept.
		assertEquals(2, packs.size(), packs.keySet().toString());
		// Newest of both places wins: the tree's 2.6.0 over the CCU's 2.4.12, but the CCU's 2.0.0
		// over the tree's 1.9.0.
		assertEquals("2.6.0", version(packs, "HMIPW-DRAP"));
		assertEquals(DRAP, packs.get("HMIPW-DRAP").getDeviceType());
		assertEquals("2.0.0", version(packs, "HMIP-HAP"));
		assertEquals(HAP, packs.get("HMIP-HAP").getDeviceType());

		// a newer pack of each type appears; only the requested type is reloaded
		FirmwarePacks.infoDirectory(tree.resolve("hap-new"), "HMIP-HAP", "2.1.0");
		FirmwarePacks.infoDirectory(tree.resolve("drap-new"), "HmIPW-DRAP", "2.7.0");
		vertx.eventBus().send("firmware.update.loader.command",
			new FirmwareLoaderDeviceTypeCommandDTO("test", 2, FirmwareLoaderCommandType.FIRMWARE_UPDATE_COMMAND_LOAD_TYPE, HAP).toJson());

		OTAUDeviceTypeCommandDTO check = nextOtauCommand();
		// A type load asks for a check of that type only, not of all devices.
		assertEquals(OTAUCommandType.FIRMWARE_UPDATE_COMMAND_CHECK_ALL_DEVICES_OF_TYPE, check.getCommandType());
		assertEquals(HAP, check.getDeviceType());
		assertEquals("2.1.0", version(packs, "HMIP-HAP"));
		// DRAP 2.7.0 now lies in the tree but stays at 2.6.0 because only HAP was reloaded.
		assertEquals("2.6.0", version(packs, "HMIPW-DRAP"));
	}

	@Test
	void aPackThatCannotBeReadSkipsOnlyItsLineAndAReloadFollowsTheFiles() throws Exception
	{
		Path ccu = tmp.resolve("ccu");
		FirmwarePacks.ccuDirectory(ccu, "HmIPW-DRAP", "drap.zip", "2.4.12", "HMIP-HAP", "hap.zip", "2.0.0");
		// fwmap still names drap.zip; only that line may be skipped, the HAP line must still load.
		Files.delete(ccu.resolve("drap.zip"));
		Path drap = tmp.resolve("tree/drap");
		FirmwarePacks.infoDirectory(drap, "HmIPW-DRAP", "2.6.0");
		LocalMap<String, AccessPointFirmwarePackDto> packs = load(ccu, tmp.resolve("tree"), loadAll());
		nextOtauCommand();
		// fwmap and info are closed again
		for (File fd : new File("/proc/self/fd").listFiles())
		{
			// Descriptors are compared by canonical path and tmp by real path, so a symlinked temp
			// directory still matches; reading /proc/self/fd ties this check to Linux.
			assertFalse(fd.getCanonicalPath().startsWith(tmp.toRealPath().toString()), fd.getCanonicalPath());
		}
		assertEquals("2.0.0", version(packs, "HMIP-HAP"));
		assertEquals("2.6.0", version(packs, "HMIPW-DRAP"));

		// the pack is replaced by an older one, then removed
		Files.delete(drap.resolve("HmIPW-DRAP-2.6.0.zip"));
		FirmwarePacks.infoDirectory(drap, "HmIPW-DRAP", "2.5.0");
		JsonObject loadDrap = new FirmwareLoaderDeviceTypeCommandDTO("test", 2, FirmwareLoaderCommandType.FIRMWARE_UPDATE_COMMAND_LOAD_TYPE, DRAP).toJson();
		vertx.eventBus().send("firmware.update.loader.command", loadDrap);
		nextOtauCommand();
		// A reload takes the pack on disk even when it is older than the one loaded before.
		assertEquals("2.5.0", version(packs, "HMIPW-DRAP"));
		Files.delete(drap.resolve("info"));
		vertx.eventBus().send("firmware.update.loader.command", loadDrap);
		nextOtauCommand();
		// With info gone and drap.zip missing, no DRAP pack remains and its entry is removed, not
		// kept from before.
		assertNull(packs.get("HMIPW-DRAP"));
		assertEquals("2.0.0", version(packs, "HMIP-HAP"));
	}

	@Test
	void aMissingDirectoryLeavesTheOtherOneLoaded() throws Exception
	{
		Path tree = tmp.resolve("tree");
		FirmwarePacks.infoDirectory(tree.resolve("drap"), "HmIPW-DRAP", "2.6.0");
		// The CCU directory does not exist; the tree must load anyway.
		LocalMap<String, AccessPointFirmwarePackDto> packs = load(tmp.resolve("no-ccu"), tree, loadAll());
		assertEquals(OTAUCommandType.FIRMWARE_UPDATE_COMMAND_CHECK_ALL_DEVICES, nextOtauCommand().getCommandType());
		assertEquals("2.6.0", version(packs, "HMIPW-DRAP"));

		Path ccu = tmp.resolve("ccu");
		FirmwarePacks.ccuDirectory(ccu, "HMIP-HAP-B1", "b1.zip", "2.2.0");
		// send() reaches one consumer only, so the first worker is undeployed to let the new
		// configuration get the command.
		vertx.undeploy(vertx.deploymentIDs().iterator().next()).toCompletionStage().toCompletableFuture().get(5, TimeUnit.SECONDS);
		packs = load(ccu, tmp.resolve("no-tree"), loadAll());
		assertEquals(OTAUCommandType.FIRMWARE_UPDATE_COMMAND_CHECK_ALL_DEVICES, nextOtauCommand().getCommandType());
		assertEquals("2.2.0", version(packs, "HMIP-HAP-B1"));
		// The earlier DRAP entry is gone: a full load replaces the whole map.
		assertNull(packs.get("HMIPW-DRAP"));
	}
}
