/*
 * Runs LanDeviceUtils, the synchronous UDP API, against a LanAccessPointStandIn device on the
 * first network interface, with a fresh device and a fresh LanDeviceUtils in each test. Most tests
 * first identify the device by serial through identified, then read or write its IP settings, test
 * status, configuration parameters, mode, key or firmware, and check the effect on the device
 * object itself. One test swaps the device for a socket that keeps denying encrypted requests, to
 * check that the client gives up.
 */
package de.eq3.tools.liblandevice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.tools.liblandevice.exceptions.InvalidFirmwareFileException;
import de.eq3.tools.liblandevice.utils.ByteArrayUtils;
import de.eq3.tools.liblandevice.utils.FirmwareFile;
import de.eq3.tools.liblandevice.utils.IPConfiguration;
import de.eq3.tools.liblandevice.utils.UdpDevice;
import de.eq3.tools.liblandevice.utils.UdpOpcode;
import de.eq3.tools.liblandevice.utils.UdpRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import standin.LanAccessPointStandIn;

/**
 * The sync API against the stand-in access point (run inside scripts/netns-run.sh).
 */
@Timeout(30)
public class LanDeviceUtilsTest {

	static final String SERIAL = "3014F711A0001F";
	static final String KEY = "secret";

	@TempDir
	Path tmp;

	private LanAccessPointStandIn standIn;
	private LanAccessPointStandIn.Device device;
	private LanDeviceUtils utils;
	private NetworkInfo netInfo;

	@BeforeEach
	void setUp() throws Exception {
		standIn = new LanAccessPointStandIn();
		// The device restarts after 100 ms, which is why the reboot and reset steps wait 200 ms
		// before the next request.
		device = standIn.addDevice("eQ3-HmIPW-DRAP-App", SERIAL, "1.2.3", KEY).setRestartMillis(100);
		standIn.start();
		utils = new LanDeviceUtils(500);
		// Uses the first interface found; inside the namespace that is where the device listens.
		netInfo = NetworkIPAddresses.getNetworkInformation().get(0);
	}

	@AfterEach
	void tearDown() {
		standIn.stop();
		utils.close();
	}

	/** a device found by its serial on the namespace's interface, asked by unicast */
	private UdpDevice identified(String passphrase) throws Exception {
		// Multicast is turned off and the identify request goes to the interface's own address, so
		// the device is asked by unicast.
		UdpDevice dev = new UdpDevice();
		dev.setSerialNumber(SERIAL);
		dev.setNetworkInterface(netInfo.getNetworkInterfaceName());
		dev.setReachableByMulticast(false);
		dev.setIdentifyAddress(InetAddress.getByName(netInfo.getIP()));
		// The passphrase only matters once requests are encrypted; identify succeeds even with a
		// wrong one, as the key test shows.
		dev.setAesKey(passphrase);
		assertTrue(utils.identify(dev));
		return dev;
	}

	@Test
	void identifiesBySerialAndNotAnotherSerial() throws Exception {
		UdpDevice dev = identified(KEY);
		assertEquals("eQ3-HmIPW-DRAP-App", dev.getType());
		assertEquals("1.2.3", dev.getVersion());
		assertEquals(1, dev.getServiceProtocols().size());
		// The device reports a single service protocol, on port 43439.
		assertEquals(43439, dev.getServiceProtocols().get(0).getPort());

		UdpDevice other = new UdpDevice();
		// The same address but another serial: the device does not answer as that serial, and
		// identify returns false.
		other.setSerialNumber("3014F711A0009F");
		other.setIdentifyAddress(InetAddress.getByName(netInfo.getIP()));
		assertFalse(utils.identify(other));
	}

	@Test
	void readsRuntimeAndSetsStoredIpConfiguration() throws Exception {
		UdpDevice dev = identified(KEY);
		assertTrue(utils.getRuntimeIPConfiguration(dev));
		// The runtime address reported is the address the device was reached at.
		assertEquals(InetAddress.getByName(netInfo.getIP()), dev.getRuntimeIPConfiguration().getIpAddress());
		assertTrue(utils.isReachableByUnicast(dev));
		assertEquals(netInfo.getIP(), utils.getNetworkInterface(netInfo.getNetworkInterfaceName()).getIP());
		// An unknown interface name gives null rather than an error.
		assertNull(utils.getNetworkInterface("no-such-if"));
		// A device with no interface set can still be identified and read by its address alone.
		UdpDevice unnamed = new UdpDevice(); // asked by its address alone, no interface named
		unnamed.setSerialNumber(SERIAL);
		unnamed.setIdentifyAddress(InetAddress.getByName(netInfo.getIP()));
		assertTrue(utils.identify(unnamed));
		assertTrue(utils.getRuntimeIPConfiguration(unnamed));
		assertTrue(utils.getTestStatus(unnamed));

		assertTrue(utils.getIPConfiguration(dev));
		// The read configuration has DHCP on; the new one turns it off and sets a fixed address
		// and a DNS name.
		IPConfiguration config = new IPConfiguration(dev.getIpConfiguration());
		assertTrue(config.isDhcpEnabled());
		config.setDhcpEnabled(false);
		config.setIpAddress(InetAddress.getByName("10.213.0.77"));
		config.setDnsName("ap-office");
		assertTrue(utils.setIPConfiguration(dev, config));

		// A freshly identified device reads back the stored values, which shows the write reached
		// the device and not just dev.
		UdpDevice reader = identified(KEY);
		assertTrue(utils.getIPConfiguration(reader));
		assertFalse(reader.getIpConfiguration().isDhcpEnabled());
		assertEquals(InetAddress.getByName("10.213.0.77"), reader.getIpConfiguration().getIpAddress());
		assertEquals("ap-office", reader.getIpConfiguration().getDnsName());
	}

	@Test
	void setsAndGetsTestStatus() throws Exception {
		// Writes 7 on one identified device and reads it back through another.
		assertTrue(utils.setTestStatus(identified(KEY), (byte) 7));
		UdpDevice reader = identified(KEY);
		assertTrue(utils.getTestStatus(reader));
		assertEquals(7, reader.getTeststatus());
	}

	@Test
	void readsAndSetsConfigurationParametersWithEncryptedOnlyValue() throws Exception {
		device.setCryptEnabled(true);
		UdpDevice dev = identified(KEY);
		assertTrue(utils.getDeviceConfigurationParameterDescription(dev));
		// Descriptions are keyed by the parameter index as a string; index 2 is named
		// trigger_web_update.
		assertEquals("trigger_web_update", dev.getConfigurationParameterDescriptions().get("2").getName());
		assertTrue(utils.getAllDeviceConfigurationParameters(dev));
		assertEquals(86400L, dev.getConfigurationParameter().get("7"));
		// Parameter 4 is not among the values read back, yet writing it below sets the device's
		// admin_password.
		assertFalse(dev.getConfigurationParameter().containsKey("4"));

		Map<String, Object> values = new HashMap<>();
		values.put("1", "http://10.213.0.1:9292");
		values.put("4", "n3w-Pa55");
		// 0xFD and 0xFCFD both come back unchanged as ints after the reread at 869.
		values.put("5", 0xFD);
		values.put("6", 0xFCFD);
		assertTrue(utils.setDeviceConfigurationParameters(dev, values));
		assertEquals("n3w-Pa55", device.getParameter("admin_password"));
		// A request that includes an unknown index, 99, fails as a whole.
		assertFalse(utils.setDeviceConfigurationParameters(dev, Map.of("99", 1))); // no such parameter

		assertTrue(utils.getAllDeviceConfigurationParameters(dev));
		assertEquals("http://10.213.0.1:9292", dev.getConfigurationParameter().get("1"));
		assertEquals(0xFD, dev.getConfigurationParameter().get("5"));
		assertEquals(0xFCFD, dev.getConfigurationParameter().get("6"));
		assertTrue(utils.getDeviceConfigurationParameter(dev, "2"));
		// Reading one parameter leaves only that entry in the map: 2 with false.
		assertEquals(Map.of("2", false), dev.getConfigurationParameter());
	}

	@Test
	void encryptsWithTheKeyAndFailsWithAWrongKey() throws Exception {
		device.setCryptEnabled(true);
		UdpDevice dev = identified(KEY);
		assertTrue(utils.getTestStatus(dev));
		// A correct key lets the encrypted request succeed and marks the key as proved.
		assertTrue(dev.isAesKeyProved());

		// The wrong passphrase still identifies, but the encrypted request fails.
		assertFalse(utils.getTestStatus(identified("wrong")));

		Cipher uninitialised = Cipher.getInstance(LanDeviceUtils.ALGORITHM_AES, LanDeviceUtils.SECURITY_PROVIDER);
		// A UdpRequest built with a cipher that was never initialised throws
		// IllegalStateException.
		assertThrows(IllegalStateException.class, () -> new UdpRequest(1, (byte) 1, "*", SERIAL, UdpOpcode.GetTestStatus, new byte[0], uninitialised));
	}

	/**
	 * Answers every request on the device port with crypt-denied and a new IV, as a device does that never accepts the
	 * encryption; closing the socket ends it.
	 */
	public static DatagramSocket denyingEveryRequest() throws Exception {
		// Binds the device port, which only works after the device has been stopped and the port
		// released.
		DatagramSocket socket = new DatagramSocket(LanAccessPointStandIn.PORT);
		Thread denier = new Thread(() -> {
			// Runs until the socket is closed; receive then throws, the exception is swallowed and
			// the loop test ends the thread.
			while (!socket.isClosed()) {
				try {
					DatagramPacket request = new DatagramPacket(new byte[512], 512);
					socket.receive(request);
					ByteArrayOutputStream reply = new ByteArrayOutputStream();
					reply.write(2);
					// The reply starts with 2, then copies request bytes 1 to 4 and adds the fixed
					// type and serial strings, each ending in a zero byte.
					reply.write(request.getData(), 1, 4); // sender id and counter
					reply.writeBytes("eQ3-HmIPW-DRAP-App\0".getBytes());
					reply.writeBytes((SERIAL + "\0").getBytes());
					int opcode = 5; // behind the type and serial filters
					// Starting at index 5, the loop walks past two zero bytes, the ends of the
					// type and serial filters, and opcode ends one past the second zero; with zero
					// bytes at 10 and 20, opcode becomes 21.
					for (int zeros = 0; zeros < 2; opcode++) {
						zeros += request.getData()[opcode] == 0 ? 1 : 0;
					}
					// Answers with the request's own opcode byte between the fixed bytes, followed
					// by 16 random IV bytes, so each reply brings a new IV.
					reply.writeBytes(new byte[] { 0x3E, request.getData()[opcode], 3 });
					byte[] iv = new byte[16];
					new SecureRandom().nextBytes(iv);
					reply.writeBytes(iv);
					socket.send(new DatagramPacket(reply.toByteArray(), reply.size(), request.getSocketAddress()));
				} catch (Exception e) {
					// closed
				}
			}
		});
		// A daemon thread, so a denier still blocked in receive cannot keep the JVM alive.
		denier.setDaemon(true);
		denier.start();
		return socket;
	}

	@Test
	void givesUpWhenTheDeviceKeepsDenyingTheEncryptedRequest() throws Exception {
		UdpDevice dev = identified(KEY);
		standIn.stop();
		try (DatagramSocket denier = denyingEveryRequest()) {
			// getTestStatus must give up and return false within 10 seconds instead of retrying
			// forever.
			assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> utils.getTestStatus(dev)));
		}
	}

	@Test
	void switchesModesRebootsResetsAndRunsProductionTest() throws Exception {
		UdpDevice dev = identified(KEY);
		assertTrue(utils.startBootloader(dev));
		// Starting the bootloader changes the reported type to the -Bl one, and the device is in
		// its bootloader; starting the application changes it back.
		assertEquals("eQ3-HmIPW-DRAP-Bl", dev.getType());
		assertTrue(device.isBootloader());
		assertTrue(utils.startApplication(dev));
		assertEquals("eQ3-HmIPW-DRAP-App", dev.getType());

		assertTrue(utils.startReboot(dev));
		Thread.sleep(200);
		// After the reboot and the 200 ms pause, the device answers again.
		assertTrue(utils.setTestStatus(dev, (byte) 3));
		assertTrue(utils.startFactoryReset(dev));
		// Test status was set to 3 just before; the factory reset sets it back to 0.
		assertEquals(0, device.getTestStatus());
		Thread.sleep(200);

		byte[] reply = utils.sendProductionTestCommand(dev, new byte[] { 1, 2, 3 });
		// The reply to a production test command starts with the three bytes sent.
		assertArrayEquals(new byte[] { 1, 2, 3 }, ByteArrayUtils.readBytes(reply, 0, 3));
	}

	@Test
	void exchangesKeyAndUsesTheNewOne() throws Exception {
		device.setCryptEnabled(true);
		UdpDevice dev = identified(KEY);
		// The new key is derived from a passphrase, and identified("n3w-key") must arrive at the
		// same bytes for the check below to pass.
		byte[] newKey = ByteArrayUtils.getBytesFromPassphrase("n3w-key");
		assertTrue(utils.keyExchange(dev, newKey));
		assertArrayEquals(newKey, device.getAesKey());

		assertTrue(utils.getTestStatus(identified("n3w-key")));
		// Once the exchange is done, the old passphrase no longer works.
		assertFalse(utils.getTestStatus(identified(KEY)));
	}

	@Test
	void uploadsFirmwareFramesInOrderEncrypted() throws Exception {
		device.setCryptEnabled(true);
		Path file = tmp.resolve("fw.eq3");
		// Each frame is four hex digits of length followed by that many bytes in hex, and the line
		// break between frames is skipped: 0003 then AABBCC, 0001 then FD, 0004 then DEADBEEF,
		// three frames in all.
		Files.writeString(file, "0003AABBCC0001FD\n0004DEADBEEF");
		assertTrue(utils.firmwareUpdate(identified(KEY), file.toString()));
		List<byte[]> frames = device.getFirmwareFrames();
		assertEquals(3, frames.size());
		assertArrayEquals(new byte[] { (byte) 0xAA, (byte) 0xBB, (byte) 0xCC }, frames.get(0));
		assertArrayEquals(new byte[] { (byte) 0xFD }, frames.get(1));
		assertArrayEquals(new byte[] { (byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF }, frames.get(2));
	}

	@Test
	void rejectsMalformedFirmwareFiles() throws Exception {
		// Too few bytes for the stated length 3, digits that are not hex, and an empty file all
		// throw InvalidFirmwareFileException.
		for (String text : new String[] { "0003AABB", "00ZZ", "" }) {
			assertThrows(InvalidFirmwareFileException.class, () -> new FirmwareFile(new ByteArrayInputStream(text.getBytes())), text);
		}
		Path file = tmp.resolve("broken.eq3");
		// The length 4 is followed by only two bytes, so the update fails, and the device gets no
		// frames at all, not even part of the file.
		Files.writeString(file, "0004AABB");
		assertFalse(utils.firmwareUpdate(identified(KEY), file.toString()));
		assertTrue(device.getFirmwareFrames().isEmpty());
	}
}
