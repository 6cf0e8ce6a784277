/*
 * Tests AsyncLanDeviceUtilsImpl and AsyncDeviceFinderImpl against a LanAccessPointStandIn that
 * answers UDP on port 43439. Each test gets a fresh responder holding one device of TYPE and
 * SERIAL, plus a started utils instance, and tearDown stops both. Every request reports through
 * callbacks, so the call helper keeps only the final response, and found and identified build on
 * it. Assertions check both the UdpDevice the library fills in and the responder's own Device
 * state.
 */
package de.eq3.tools.liblandevice.async;

import static de.eq3.cbcs.CoreTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.tools.liblandevice.LanDeviceUtils;
import de.eq3.tools.liblandevice.LanDeviceUtilsTest;
import de.eq3.tools.liblandevice.NetworkIPAddresses;
import de.eq3.tools.liblandevice.NetworkInfo;
import de.eq3.tools.liblandevice.async.impl.AsyncDeviceFinderImpl;
import de.eq3.tools.liblandevice.async.impl.AsyncLanDeviceUtilsImpl;
import de.eq3.tools.liblandevice.async.impl.exception.MaxRequestCountExceededException;
import de.eq3.tools.liblandevice.async.impl.exception.NoReplyException;
import de.eq3.tools.liblandevice.exceptions.InvalidFirmwareFileException;
import de.eq3.tools.liblandevice.utils.ByteArrayUtils;
import de.eq3.tools.liblandevice.utils.IPConfiguration;
import de.eq3.tools.liblandevice.utils.UdpDevice;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import standin.LanAccessPointStandIn;

/**
 * The async API against the stand-in access point (run inside scripts/netns-run.sh).
 */
@Timeout(30)
class AsyncLanDeviceUtilsTest {

	/**
	 * Ends in "-App", so the responder derives the bootloader type "eQ3-HmIP-HAP-Bl" from it.
	 */
	private static final String TYPE = "eQ3-HmIP-HAP-App";
	private static final String SERIAL = "3014F711A0001F";
	/**
	 * The responder keys the device with the MD5 digest of this passphrase, so only queries built
	 * with the same passphrase decrypt correctly.
	 */
	private static final String KEY = "secret";

	@TempDir
	Path tmp;

	private LanAccessPointStandIn standIn;
	private LanAccessPointStandIn.Device device;
	private AsyncLanDeviceUtilsImpl utils;

	@BeforeEach
	void setUp() throws Exception {
		standIn = new LanAccessPointStandIn();
		// 100 ms offline after reboot, reset or mode switch; the 200 ms sleeps in the tests
		// outlast it.
		device = standIn.addDevice(TYPE, SERIAL, "1.2.3", KEY).setRestartMillis(100);
		standIn.start();
		utils = new AsyncLanDeviceUtilsImpl();
		CompletableFuture<AsyncResponse> started = new CompletableFuture<>();
		// start reports asynchronously, so setup blocks here for up to 5 s and fails unless the
		// start succeeded.
		utils.start(started::complete);
		assertTrue(started.get(5, TimeUnit.SECONDS).succeeded());
	}

	@AfterEach
	void tearDown() throws Exception {
		CompletableFuture<AsyncResponse> stopped = new CompletableFuture<>();
		// Waits for the stop to finish before closing the responder, so a test may call tearDown
		// and then setUp again.
		utils.stop(stopped::complete);
		stopped.get(5, TimeUnit.SECONDS);
		standIn.stop();
	}

	/** runs a request and returns its final response */
	private static AsyncResponse<UdpDevice> call(Consumer<ResponseHandler<UdpDevice>> request) throws Exception {
		// Non-final responses are dropped; a timeout throws and fails the test.
		CompletableFuture<AsyncResponse<UdpDevice>> result = new CompletableFuture<>();
		request.accept(response -> {
			if (response.finalResponse()) {
				result.complete(response);
			}
		});
		return result.get(20, TimeUnit.SECONDS);
	}

	/**
	 * Exact type and serial, so the responder's filters match without wildcards.
	 */
	private static UdpDevice device(String passphrase) {
		UdpDevice dev = new UdpDevice();
		dev.setType(TYPE);
		dev.setSerialNumber(SERIAL);
		dev.setAesKey(passphrase);
		return dev;
	}

	@Test
	void findsEveryDeviceOnceAndOneBySerial() throws Exception {
		// Matches "eQ3-*" because matches() compares only the part before the star; the next
		// device does not.
		standIn.addDevice("eQ3-HmIPW-DRAP-App", "3014F711A0002F", "1.0.0", KEY);
		standIn.addDevice("XYZ-Other-App", "3014F711A0003F", "1.0.0", KEY);
		CompletableFuture<AsyncResponse> started = new CompletableFuture<>();
		AsyncDeviceFinder finder = new AsyncDeviceFinderImpl(started::complete);
		started.get(5, TimeUnit.SECONDS);
		for (String filter : new String[] { "eQ3-*", "*" }) {
			// The lists are in sorted order because found sorts the serials.
			assertEquals(filter.equals("*") ? List.of(SERIAL, "3014F711A0002F", "3014F711A0003F") : List.of(SERIAL, "3014F711A0002F"),
					found(handler -> finder.listCubes(1000, filter, handler)));
		}
		long begin = System.currentTimeMillis();
		assertEquals(List.of(SERIAL, "3014F711A0002F", "3014F711A0003F"), found(handler -> finder.listCubes(1000, handler)));
		assertTrue(System.currentTimeMillis() - begin < 3000); // the search's own wait time, not the default

		// a search restricted to multicast sends no broadcast
		NetworkInterface eth0 = NetworkInterface.getByName(NetworkIPAddresses.getNetworkInformation().get(0).getNetworkInterfaceName());
		// Reuse lets this socket share port 43439 with the responder; bound to the interface's
		// broadcast address, it receives only broadcasts.
		try (DatagramSocket broadcasts = new DatagramSocket(null)) {
			broadcasts.setReuseAddress(true);
			broadcasts.bind(new InetSocketAddress(eth0.getInterfaceAddresses().stream().map(InterfaceAddress::getBroadcast)
					.filter(Objects::nonNull).findFirst().get(), LanAccessPointStandIn.PORT));
			assertEquals(List.of(SERIAL, "3014F711A0002F"), found(handler -> finder.listCubes(1000, "eQ3-*", false, true, handler)));
			broadcasts.setSoTimeout(100);
			// Nothing queued within 100 ms after the search ended, so no broadcast reached the
			// socket.
			assertThrows(SocketTimeoutException.class, () -> broadcasts.receive(new DatagramPacket(new byte[512], 512)));
		}

		for (int i = 0; i < 20; i++) { // the answers by broadcast and by multicast come in either order
			UdpDevice query = identified(KEY);
			// The identify address is this host's address from the first network entry.
			assertEquals(InetAddress.getByName(NetworkIPAddresses.getNetworkInformation().get(0).getIP()), query.getIdentifyAddress());
			waitUntil(() -> query.isReachableByBroadcast() && query.isReachableByMulticast()); // both answers handled, within the identify timeout
			assertEquals(eth0.getName(), query.getNetworkInterface()); // the page picks its own address on that interface
		}
	}

	/** runs a search and returns the serial numbers it found, sorted */
	private static List<String> found(Consumer<ResponseHandler<UdpDevice>> search) throws Exception {
		// Every non-final response carries one found device; all responses are still forwarded so
		// the final one completes call.
		List<String> found = new ArrayList<>();
		AsyncResponse<UdpDevice> last = call(handler -> search.accept(response -> {
			if (!response.finalResponse()) {
				found.add(response.result().getSerialNumber());
			}
			handler.handle(response);
		}));
		assertTrue(last.succeeded());
		// Natural order: "3014F711A0001F" sorts before "…0002F" and "…0003F".
		found.sort(null);
		return found;
	}

	/** identifies the device by its serial: the first answer fills in where it is */
	private UdpDevice identified(String passphrase) throws Exception {
		UdpDevice query = new UdpDevice();
		// Wildcard type, so the serial alone selects the device.
		query.setType("eQ3-*");
		query.setSerialNumber(SERIAL);
		query.setAesKey(passphrase);
		CompletableFuture<UdpDevice> first = new CompletableFuture<>();
		// Later answers find the future already completed; the query object itself keeps being
		// updated, as the reachability checks in the search test rely on.
		utils.identify(query, response -> first.complete(response.result()));
		UdpDevice dev = first.get(5, TimeUnit.SECONDS);
		assertEquals(TYPE, dev.getType());
		assertEquals("1.2.3", dev.getVersion());
		// Replaces the wildcard with the reported type.
		query.setType(dev.getType());
		return query;
	}

	@Test
	void readsRuntimeAndSetsStoredIpConfiguration() throws Exception {
		NetworkInfo netInfo = NetworkIPAddresses.getNetworkInformation().get(0);
		assertEquals(netInfo.getIP(), utils.getNetworkInterface(netInfo.getNetworkInterfaceName()).getIP());
		UdpDevice dev = device(KEY);
		assertTrue(call(h -> utils.getRuntimeIPConfiguration(dev, h)).succeeded());
		// The responder reports the first IPv4 address of an up, non-loopback interface, which is
		// expected to be this host's address.
		assertEquals(InetAddress.getByName(netInfo.getIP()), dev.getRuntimeIPConfiguration().getIpAddress());
		dev.setNetworkInterface(netInfo.getNetworkInterfaceName());
		assertTrue(LanDeviceUtils.isReachableByUnicast(dev, List.of(utils.getNetworkInterface(netInfo.getNetworkInterfaceName()))));

		assertTrue(call(h -> utils.getIPConfiguration(dev, h)).succeeded());
		// Starts from the stored configuration just read, so only the DNS name and the DHCP flag
		// change.
		IPConfiguration config = new IPConfiguration(dev.getIpConfiguration());
		config.setDnsName("ap-hall");
		config.setDhcpEnabled(false);
		assertTrue(call(h -> utils.setIPConfiguration(dev, config, h)).succeeded());

		// A fresh query reads the values back, so they come from the device and not from dev.
		UdpDevice reader = device(KEY);
		assertTrue(call(h -> utils.getIPConfiguration(reader, h)).succeeded());
		assertEquals("ap-hall", reader.getIpConfiguration().getDnsName());
		assertFalse(reader.getIpConfiguration().isDhcpEnabled());
	}

	@Test
	void keepsTheInterfaceWhoseGroupJoinFails() throws Exception {
		// setUp already ran, so everything is stopped before restarting under the join limit.
		tearDown();
		Path maxMemberships = Path.of("/proc/sys/net/ipv4/igmp_max_memberships"); // of the test's own namespace
		String before = Files.readString(maxMemberships);
		try {
			Files.writeString(maxMemberships, "0"); // every multicast group join fails
			// Both the responder's start and utils.start attempt group joins here; the responder
			// ignores a failed join.
			setUp();
		} finally {
			// Restored in finally even if setUp throws, so other tests keep multicast.
			Files.writeString(maxMemberships, before);
		}
		NetworkInfo netInfo = NetworkIPAddresses.getNetworkInformation().get(0);
		assertEquals(netInfo.getIP(), utils.getNetworkInterface(netInfo.getNetworkInterfaceName()).getIP());
		assertEquals(SERIAL, identified(KEY).getSerialNumber()); // by broadcast
	}

	@Test
	void setsAndGetsTestStatus() throws Exception {
		// 'T' echoes the stored byte, so 9 here and in the following read shows it was kept.
		assertEquals(9, call(h -> utils.setTestStatus(device(KEY), (byte) 9, h)).result().getTeststatus());
		assertEquals(9, call(h -> utils.getTestStatus(device(KEY), h)).result().getTeststatus());
	}

	@Test
	void readsAndSetsConfigurationParametersWithEncryptedOnlyValue() throws Exception {
		// Now every request except identify gets return code 3 and a fresh IV, so the library must
		// resend it encrypted.
		device.setCryptEnabled(true);
		UdpDevice dev = device(KEY);
		assertTrue(call(h -> utils.getDeviceConfigurationParameterDescription(dev, h)).succeeded());
		assertEquals("update_URL", dev.getConfigurationParameterDescriptions().get("1").getName());

		Map<String, Object> values = new HashMap<>();
		values.put("1", "http://10.213.0.1:9292");
		// admin_password is STRINGENC, accepted only inside an encrypted request.
		values.put("4", "n3w-Pa55");
		// Encodes as 00 00 FD FC; FD is the separator and FC the escape, so these go out as FC 7D
		// FC 7C and must be unescaped.
		values.put("7", 0xFDFCL);
		assertTrue(call(h -> utils.setDeviceConfigurationParameter(dev, values, h)).succeeded());
		assertEquals("n3w-Pa55", device.getParameter("admin_password"));
		// Unknown id, so the responder rejects the whole set with code 0 and sets none of the
		// values.
		assertTrue(call(h -> utils.setDeviceConfigurationParameter(dev, Map.of("99", 1), h)).failed()); // no such parameter

		// "*" reads every parameter except STRINGENC ones, so the password is never returned.
		assertTrue(call(h -> utils.getAllDeviceConfigurationParameters(dev, h)).succeeded());
		assertEquals("http://10.213.0.1:9292", dev.getConfigurationParameter().get("1"));
		assertEquals(0xFDFCL, dev.getConfigurationParameter().get("7"));
		assertTrue(call(h -> utils.getDeviceConfigurationParameter(dev, "5", h)).succeeded());
		// A single read leaves only that id in the map; 100 is led_brightness's initial value.
		assertEquals(Map.of("5", 100), dev.getConfigurationParameter());
	}

	@Test
	void encryptsWithTheKeyAndFailsWithAWrongKey() throws Exception {
		device.setCryptEnabled(true);
		UdpDevice dev = device(KEY);
		assertTrue(call(h -> utils.getTestStatus(dev, h)).succeeded());
		assertTrue(dev.isAesKeyProved());

		// A different key turns the magic block into garbage, so the responder answers code 0.
		assertTrue(call(h -> utils.getTestStatus(device("wrong"), h)).failed());
	}

	@Test
	void givesUpWhenTheDeviceKeepsDenyingTheEncryptedRequest() throws Exception {
		// Stopped so that only the denying socket answers; call's 20 s bound catches a request
		// that never ends.
		standIn.stop();
		try (DatagramSocket denier = LanDeviceUtilsTest.denyingEveryRequest()) {
			assertTrue(call(h -> utils.getTestStatus(device(KEY), h)).failed());
		}
	}

	@Test
	void failsWithoutAnswer() throws Exception {
		UdpDevice dev = device(KEY);
		// No device has this serial, so the responder stays silent.
		dev.setSerialNumber("3014F711A0009F");
		assertInstanceOf(NoReplyException.class, call(h -> utils.startReboot(dev, h)).cause());
	}

	@Test
	void refusesRequestsPast128OpenOnes() throws Exception {
		UdpDevice absent = device(KEY);
		absent.setSerialNumber("3014F711A0009F");
		// Requests to an absent serial stay open, filling all 128 slots.
		for (int i = 0; i < 128; i++) {
			utils.getTestStatus(absent, response -> {
			});
		}
		List<AsyncResponse<UdpDevice>> responses = new ArrayList<>();
		utils.setTestStatus(device(KEY), (byte) 5, responses::add);
		// Gives any stray further response time to arrive before counting.
		Thread.sleep(500);
		assertEquals(1, responses.size());
		assertInstanceOf(MaxRequestCountExceededException.class, responses.get(0).cause());
		// Still 0, so the refused request never reached the device.
		assertEquals(0, device.getTestStatus());
	}

	@Test
	void replacesTheEncryptedResendWithoutOverflowAt128OpenRequests() throws Exception {
		standIn.stop();
		// With the responder stopped, 127 searches stay open, one short of the limit.
		for (int i = 0; i < 127; i++) { // searches that nothing answers
			utils.identify(new UdpDevice(), response -> {
			});
		}
		Thread.sleep(200);
		UdpDevice query = device(KEY);
		query.setSerialNumber(null);
		query.setReachableByBroadcast(true);
		try (DatagramSocket denier = LanDeviceUtilsTest.denyingEveryRequest()) {
			AsyncResponse<UdpDevice> denied = call(h -> utils.identify(query, h));
			assertTrue(denied.failed());
			// A failure without MaxRequestCountExceededException.
			assertNull(denied.cause()); // the encrypted resend replaced the search: no overflow
		}
	}

	@Test
	void switchesModesRebootsAndResets() throws Exception {
		// 'B' sets bootloader mode, so the type reported changes to the "-Bl" form.
		UdpDevice bl = call(h -> utils.startBootloader(device(KEY), h)).result();
		assertEquals("eQ3-HmIP-HAP-Bl", bl.getType());
		assertTrue(device.isBootloader());
		UdpDevice app = call(h -> utils.startApplication(bl, h)).result();
		assertEquals(TYPE, app.getType());
		UdpDevice untyped = device(KEY);
		untyped.setType(null); // not identified yet: the switch identifies it anew
		assertEquals("eQ3-HmIP-HAP-Bl", call(h -> utils.startBootloader(untyped, h)).result().getType());
		assertEquals(TYPE, call(h -> utils.startApplication(untyped, h)).result().getType());

		assertTrue(call(h -> utils.startReboot(device(KEY), h)).succeeded());
		// Outlasts the 100 ms the device stays silent after the reboot.
		Thread.sleep(200);
		assertTrue(call(h -> utils.setTestStatus(device(KEY), (byte) 4, h)).succeeded());
		assertEquals(SERIAL, call(h -> utils.startFacotryReset(device(KEY), h)).result().getSerialNumber());
		// The factory reset cleared the test status 4 set just before.
		assertEquals(0, device.getTestStatus());
	}

	@Test
	void exchangesKeyEncryptedOrPlain() throws Exception {
		// Exchanges the key once over encrypted and once over plain requests.
		for (boolean crypt : new boolean[] { true, false }) {
			device.setCryptEnabled(crypt);
			UdpDevice dev = device(KEY);
			byte[] newKey = ByteArrayUtils.getBytesFromPassphrase("n3w-key-" + crypt);
			assertTrue(call(h -> utils.keyExchange(dev, newKey, h)).succeeded());
			assertArrayEquals(newKey, device.getAesKey());
			assertArrayEquals(newKey, dev.getAesKey());

			// Forces encryption so the old key is actually checked.
			device.setCryptEnabled(true);
			assertTrue(call(h -> utils.getTestStatus(dev, h)).succeeded());
			assertTrue(call(h -> utils.getTestStatus(device(KEY), h)).failed());
			// Restores the initial key and crypt flag for the next pass; the sleep then outlasts
			// the restart.
			assertTrue(call(h -> utils.startFacotryReset(dev, h)).succeeded());
			Thread.sleep(200);
		}
	}

	@Test
	void uploadsFirmwareFramesInOrderEncryptedOrPlain() throws Exception {
		Path file = tmp.resolve("fw.eq3");
		// Length-prefixed frames: 0003 with AABBCC, 0001 with FD, 0002 with BEEF.
		Files.writeString(file, "0003AABBCC0001FD0002BEEF");
		for (boolean crypt : new boolean[] { true, false }) {
			device.setCryptEnabled(crypt);
			UdpDevice dev = identified(KEY);
			assertTrue(call(h -> utils.firmwareUpdate(dev, file.toString(), h)).succeeded());
			List<byte[]> frames = device.getFirmwareFrames();
			// Three frames on the second pass too, so the earlier pass's frames were cleared.
			assertEquals(3, frames.size());
			assertArrayEquals(new byte[] { (byte) 0xAA, (byte) 0xBB, (byte) 0xCC }, frames.get(0));
			assertArrayEquals(new byte[] { (byte) 0xFD }, frames.get(1));
			assertArrayEquals(new byte[] { (byte) 0xBE, (byte) 0xEF }, frames.get(2));
		}

		// Declares four bytes but only two follow.
		Files.writeString(file, "0004AABB");
		assertInstanceOf(InvalidFirmwareFileException.class, call(h -> utils.firmwareUpdate(device(KEY), file.toString(), h)).cause());
	}
}
