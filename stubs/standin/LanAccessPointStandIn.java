package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for eQ-3 LAN access points (HmIP-HAP, HmIPW-DRAP and the like) as the LAN device library
 * (de.eq3.tools.liblandevice) talks to them: a UDP responder on port 43439 that answers the eQ-3 UDP
 * configuration protocol for one or several devices from their own state (type, serial, version, IP
 * configuration, test status, configuration parameters, application/bootloader mode, AES key, firmware
 * frames received).
 * <p>
 * In process: {@code new LanAccessPointStandIn()}, {@link #addDevice}, {@link #start()}, {@link #stop()}.
 * On its own: see {@link #main(String[])}.
 */
public class LanAccessPointStandIn {

	/** UDP port of the protocol */
	public static final int PORT = 43439;

	static final String CRYPT_MAGIC = "eQ-3__UDP-Crypt";

	private static final SecureRandom RANDOM = new SecureRandom();

	private final List<Device> devices = new CopyOnWriteArrayList<>();

	private final InetAddress bindAddress;

	private MulticastSocket socket;

	private Thread receiver;

	/** listens on all addresses (needed to hear broadcasts) */
	public LanAccessPointStandIn() {
		this(null);
	}

	/** @param bindAddress address to listen on, null for all */
	public LanAccessPointStandIn(InetAddress bindAddress) {
		this.bindAddress = bindAddress;
	}

	/**
	 * Adds a device, in application mode unless the type ends with "-Bl".
	 *
	 * @param passphrase AES key passphrase (the key is its MD5 digest), null for none
	 */
	public Device addDevice(String type, String serial, String version, String passphrase) {
		Device device = new Device(type, serial, version, passphrase);
		devices.add(device);
		return device;
	}

	public List<Device> getDevices() {
		return devices;
	}

	/** Binds port 43439, joins 224.0.0.1 on every multicast interface and starts answering. */
	public synchronized void start() throws IOException {
		if (socket != null) {
			return;
		}
		MulticastSocket s = new MulticastSocket(null);
		s.bind(new InetSocketAddress(bindAddress, PORT));
		SocketAddress group = new InetSocketAddress(InetAddress.getByName("224.0.0.1"), PORT);
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (ni.isUp() && ni.supportsMulticast() && !ni.isLoopback()) {
				try {
					s.joinGroup(group, ni);
				} catch (IOException e) {
					// interface without IPv4: no multicast here
				}
			}
		}
		socket = s;
		receiver = new Thread(() -> receiveLoop(s), "lan-access-point-stand-in");
		receiver.setDaemon(true);
		receiver.start();
	}

	/** Closes the socket and ends the receiver. */
	public synchronized void stop() {
		if (socket == null) {
			return;
		}
		socket.close();
		try {
			receiver.join(2000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		socket = null;
		receiver = null;
	}

	private void receiveLoop(MulticastSocket s) {
		byte[] buffer = new byte[2048];
		while (!s.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				s.receive(packet);
				byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
				for (Device device : devices) {
					byte[] reply = device.handle(data);
					if (reply != null) {
						s.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
					}
				}
			} catch (IOException e) {
				if (!s.isClosed()) {
					e.printStackTrace();
				}
			} catch (RuntimeException e) {
				// malformed request: no answer
			}
		}
	}

	/** Data type of a configuration parameter, as in the descriptions. */
	public enum ParamType {
		BOOL, STRING, STRINGENC, UINT8, UINT16, UINT32
	}

	/** One configuration parameter of a device. */
	public static final class Param {
		final int id;
		final String name;
		final ParamType type;
		final Object initial;
		Object value;

		Param(int id, String name, ParamType type, Object value) {
			this.id = id;
			this.name = name;
			this.type = type;
			this.initial = value;
			this.value = value;
		}
	}

	/** One simulated device and its state. All methods are thread safe. */
	public static final class Device {
		private final String appType;
		private final String blType;
		private final String serial;
		private String version;
		private String updateVersion;
		private boolean bootloader;

		private final byte[] initialKey;
		private byte[] key;
		private boolean keyChanged;
		private boolean keyExchangeStarted;
		private byte[] lastIv = new byte[16];
		private boolean initialCrypt;

		private byte[] runtimeIp;
		private byte[] runtimeMask;
		private final byte[] runtimeGateway = new byte[4];
		private final byte[] runtimeDns = new byte[4];

		private byte[] storedIp;
		private byte[] storedGateway;
		private byte[] storedMask;
		private byte[] storedDns1;
		private byte[] storedDns2;
		private boolean dhcp;
		private boolean autoIp;
		private boolean cryptEnabled;
		private String dnsName;
		private int maxDnsNameLength = 32;

		private byte testStatus = 0;
		private final Map<Integer, Param> params = new LinkedHashMap<>();
		private final List<int[]> services = new ArrayList<>();

		private boolean updating;
		private final List<byte[]> frames = new ArrayList<>();

		private long restartMillis = 300;
		private long webUpdateMillis = 2000;
		private long offlineUntil;
		private boolean webUpdatePending;

		Device(String type, String serial, String version, String passphrase) {
			if (type.endsWith("-Bl")) {
				this.blType = type;
				this.appType = type.substring(0, type.length() - 3) + "-App";
				this.bootloader = true;
			} else {
				this.appType = type;
				this.blType = (type.endsWith("-App") ? type.substring(0, type.length() - 4) : type) + "-Bl";
			}
			this.serial = serial;
			this.version = version;
			this.initialKey = passphrase == null ? null : md5(passphrase);
			this.key = initialKey;
			services.add(new int[] { 1, PORT });
			params.put(1, new Param(1, "update_URL", ParamType.STRING, ""));
			params.put(2, new Param(2, "trigger_web_update", ParamType.BOOL, Boolean.FALSE));
			params.put(3, new Param(3, "crRFD_URL", ParamType.STRING, ""));
			params.put(4, new Param(4, "admin_password", ParamType.STRINGENC, ""));
			params.put(5, new Param(5, "led_brightness", ParamType.UINT8, 100));
			params.put(6, new Param(6, "keep_alive_interval", ParamType.UINT16, 300));
			params.put(7, new Param(7, "reconnect_timeout", ParamType.UINT32, 86400L));
			setRuntimeAddress(defaultAddress());
			resetStoredConfiguration();
		}

		// ---------------------------------------------------------------- settings

		/** Version reported after a web update (trigger_web_update); null keeps the version. */
		public synchronized Device setUpdateVersion(String updateVersion) {
			this.updateVersion = updateVersion;
			return this;
		}

		/** Requires encryption for every request but identify (the stored configuration's crypt flag). */
		public synchronized Device setCryptEnabled(boolean cryptEnabled) {
			this.cryptEnabled = cryptEnabled;
			this.initialCrypt = cryptEnabled;
			return this;
		}

		/** Address the device reports in its runtime IP configuration, e.g. "10.213.0.1/24". */
		public synchronized Device setRuntimeAddress(String cidr) {
			String[] parts = cidr.split("/");
			try {
				runtimeIp = InetAddress.getByName(parts[0]).getAddress();
			} catch (IOException e) {
				throw new IllegalArgumentException(cidr, e);
			}
			int prefix = parts.length > 1 ? Integer.parseInt(parts[1]) : 24;
			long mask = prefix == 0 ? 0 : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
			runtimeMask = new byte[] { (byte) (mask >> 24), (byte) (mask >> 16), (byte) (mask >> 8), (byte) mask };
			return this;
		}

		/** Delay (ms) during which the device does not answer after reboot, reset and mode switches. */
		public synchronized Device setRestartMillis(long restartMillis) {
			this.restartMillis = restartMillis;
			return this;
		}

		/** Delay (ms) during which the device does not answer while it runs a web update. */
		public synchronized Device setWebUpdateMillis(long webUpdateMillis) {
			this.webUpdateMillis = webUpdateMillis;
			return this;
		}

		/** Adds or replaces a configuration parameter (value: Boolean, String, Integer or Long for UINT32). */
		public synchronized Device addParameter(int id, String name, ParamType type, Object value) {
			params.put(id, new Param(id, name, type, value));
			return this;
		}

		// ---------------------------------------------------------------- state

		public synchronized String getType() {
			return bootloader ? blType : appType;
		}

		public String getSerial() {
			return serial;
		}

		public synchronized String getVersion() {
			applyPendingState();
			return version;
		}

		public synchronized boolean isBootloader() {
			return bootloader;
		}

		public synchronized byte[] getAesKey() {
			return key == null ? null : key.clone();
		}

		public synchronized byte getTestStatus() {
			return testStatus;
		}

		public synchronized boolean isCryptEnabled() {
			return cryptEnabled;
		}

		public synchronized String getDnsName() {
			return dnsName;
		}

		/** @return the value of the parameter with that name, null if unknown */
		public synchronized Object getParameter(String name) {
			applyPendingState();
			for (Param p : params.values()) {
				if (p.name.equals(name)) {
					return p.value;
				}
			}
			return null;
		}

		/** @return the firmware frames received since the last init update, in order */
		public synchronized List<byte[]> getFirmwareFrames() {
			return new ArrayList<>(frames);
		}

		@Override
		public synchronized String toString() {
			return getType() + " " + serial + " " + version;
		}

		// ---------------------------------------------------------------- protocol

		/** @return the reply to a request datagram, null when this device does not answer */
		synchronized byte[] handle(byte[] data) {
			int index = 0;
			if (data[index++] < 2) {
				return null;
			}
			byte[] sender = Arrays.copyOfRange(data, index, index + 4); // sender id and counter
			index += 4;
			String typeFilter = readString(data, index);
			index += typeFilter.length() + 1;
			String serialFilter = readString(data, index);
			index += serialFilter.length() + 1;
			byte opcode = data[index++];
			byte[] payload = Arrays.copyOfRange(data, index, data.length);

			if (!matches(typeFilter, getType()) || !matches(serialFilter, serial)) {
				return null;
			}
			if (System.currentTimeMillis() < offlineUntil) {
				return null;
			}
			applyPendingState();

			boolean encrypted = false;
			if (opcode == '*') {
				byte[] plain = decrypt(payload);
				if (plain == null) {
					return reply(sender, opcode, 0, null);
				}
				opcode = plain[32];
				payload = Arrays.copyOfRange(plain, 33, plain.length);
				encrypted = true;
			} else if (cryptEnabled && opcode != 'I') {
				RANDOM.nextBytes(lastIv);
				return reply(sender, opcode, 3, lastIv.clone());
			}
			return answer(sender, opcode, payload, encrypted);
		}

		private byte[] answer(byte[] sender, byte opcode, byte[] payload, boolean encrypted) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			switch (opcode) {
			case 'I':
				writeString(out, version);
				for (int[] service : services) {
					writeInt(out, service[0], 2);
					writeInt(out, service[1], 2);
				}
				break;
			case 'n':
				out.writeBytes(runtimeIp);
				out.writeBytes(runtimeGateway);
				out.writeBytes(runtimeMask);
				out.writeBytes(runtimeDns);
				out.writeBytes(runtimeDns);
				break;
			case 'c':
				out.writeBytes(storedIp);
				out.writeBytes(storedGateway);
				out.writeBytes(storedMask);
				out.writeBytes(storedDns1);
				out.writeBytes(storedDns2);
				out.write((dhcp ? 1 : 0) | (autoIp ? 2 : 0));
				out.write((cryptEnabled ? 1 : 0) | (keyChanged ? 2 : 0));
				out.write(maxDnsNameLength);
				writeString(out, dnsName);
				break;
			case 'C':
				if (payload.length < 22) {
					return reply(sender, opcode, 0, null);
				}
				storedIp = Arrays.copyOfRange(payload, 0, 4);
				storedGateway = Arrays.copyOfRange(payload, 4, 8);
				storedMask = Arrays.copyOfRange(payload, 8, 12);
				storedDns1 = Arrays.copyOfRange(payload, 12, 16);
				storedDns2 = Arrays.copyOfRange(payload, 16, 20);
				dhcp = (payload[20] & 1) != 0;
				autoIp = (payload[20] & 2) != 0;
				cryptEnabled = (payload[21] & 1) != 0;
				dnsName = readString(payload, 22);
				break;
			case 't':
				out.write(testStatus);
				break;
			case 'T':
				if (payload.length < 1) {
					return reply(sender, opcode, 0, null);
				}
				testStatus = payload[0];
				out.write(testStatus);
				break;
			case 's':
				StringBuilder sb = new StringBuilder();
				for (Param p : params.values()) {
					sb.append(p.id).append(',').append(p.name).append(',').append(p.type).append(';');
				}
				out.writeBytes(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
				break;
			case 'd':
				if (!readParameters(out, payload)) {
					return reply(sender, opcode, 0, null);
				}
				break;
			case 'D':
				if (!writeParameters(payload, encrypted)) {
					return reply(sender, opcode, 0, null);
				}
				break;
			case 'B':
				if (!bootloader) {
					bootloader = true;
					restart(restartMillis);
				}
				break;
			case 'A':
				if (bootloader) {
					bootloader = false;
					restart(restartMillis);
				}
				break;
			case 'R':
				bootloader = false;
				restart(restartMillis);
				break;
			case 'F':
				factoryReset();
				restart(restartMillis);
				break;
			case 'P':
				out.writeBytes(payload);
				break;
			case 'K':
				keyExchangeStarted = true;
				break;
			case 'E':
				if (!keyExchangeStarted || payload.length < 16) {
					return reply(sender, opcode, 0, null);
				}
				// the answer still goes out under the old key; from then on the new key counts
				key = Arrays.copyOf(payload, 16);
				keyChanged = true;
				keyExchangeStarted = false;
				break;
			case 'U':
				updating = true;
				frames.clear();
				break;
			case 'W':
				if (!writeFrame(payload)) {
					return reply(sender, opcode, 0, null);
				}
				out.write(payload[0]);
				out.write(payload[1]);
				break;
			default:
				return reply(sender, opcode, 0, null);
			}
			return reply(sender, opcode, 1, out.toByteArray());
		}

		private byte[] reply(byte[] sender, byte opcode, int returnCode, byte[] payload) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(2);
			out.writeBytes(sender);
			writeString(out, getType());
			writeString(out, serial);
			out.write(0x3E);
			out.write(opcode);
			out.write(returnCode);
			if (payload != null) {
				out.writeBytes(payload);
			}
			return out.toByteArray();
		}

		/** @return the plain text (random block, magic block, opcode, payload), null on a wrong key */
		private byte[] decrypt(byte[] cipherText) {
			if (key == null || cipherText.length < 48 || cipherText.length % 16 != 0) {
				return null;
			}
			try {
				// CBC: the IV only touches the first (random) block, the magic in the second proves the key
				Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(lastIv));
				byte[] plain = cipher.doFinal(cipherText);
				byte[] magic = (CRYPT_MAGIC + "\0").getBytes(StandardCharsets.ISO_8859_1);
				return Arrays.equals(Arrays.copyOfRange(plain, 16, 32), magic) ? plain : null;
			} catch (Exception e) {
				return null;
			}
		}

		private boolean readParameters(ByteArrayOutputStream out, byte[] payload) {
			List<Param> selected = new ArrayList<>();
			if (payload.length > 0 && payload[0] == '*') {
				for (Param p : params.values()) {
					if (p.type != ParamType.STRINGENC) {
						selected.add(p);
					}
				}
			} else {
				// the id is text without terminator; an encrypted request has padding behind it
				int end = 0;
				while (end < payload.length && payload[end] >= '0' && payload[end] <= '9') {
					end++;
				}
				Param found = null;
				for (; end > 0 && found == null; end--) {
					found = params.get(Integer.parseInt(new String(payload, 0, end, StandardCharsets.ISO_8859_1)));
				}
				if (found == null || found.type == ParamType.STRINGENC) {
					return false;
				}
				selected.add(found);
			}
			for (Param p : selected) {
				ByteArrayOutputStream entry = new ByteArrayOutputStream();
				writeInt(entry, p.id, 2);
				switch (p.type) {
				case BOOL:
					entry.write(Boolean.TRUE.equals(p.value) ? 1 : 0);
					break;
				case STRING:
				case STRINGENC:
					writeString(entry, (String) p.value);
					break;
				case UINT8:
					writeInt(entry, ((Number) p.value).longValue(), 1);
					break;
				case UINT16:
					writeInt(entry, ((Number) p.value).longValue(), 2);
					break;
				case UINT32:
					writeInt(entry, ((Number) p.value).longValue(), 4);
					break;
				}
				for (byte b : entry.toByteArray()) {
					if (b == (byte) 0xFD || b == (byte) 0xFC) {
						out.write(0xFC);
						out.write(b & 0x7F);
					} else {
						out.write(b);
					}
				}
				out.write(0xFD);
			}
			return true;
		}

		/** Sets all values of a set request, or none when one is not acceptable. */
		private boolean writeParameters(byte[] payload, boolean encrypted) {
			Map<Param, Object> values = new LinkedHashMap<>();
			ByteArrayOutputStream entry = new ByteArrayOutputStream();
			boolean escape = false;
			for (byte b : payload) {
				if (b == (byte) 0xFD) {
					byte[] e = entry.toByteArray();
					entry.reset();
					Param p = e.length < 2 ? null : params.get((int) readInt(e, 0, 2));
					if (p == null && encrypted) {
						break; // the random padding of an encrypted request may hold a separator
					}
					if (p == null || (p.type == ParamType.STRINGENC && !encrypted)) {
						return false;
					}
					values.put(p, decodeValue(p.type, e));
				} else if (b == (byte) 0xFC) {
					escape = true;
				} else {
					entry.write(escape ? b | 0x80 : b);
					escape = false;
				}
			}
			// bytes after the last separator are the padding of an encrypted request
			boolean triggered = false;
			for (Map.Entry<Param, Object> e : values.entrySet()) {
				e.getKey().value = e.getValue();
				triggered |= "trigger_web_update".equals(e.getKey().name) && Boolean.TRUE.equals(e.getValue());
			}
			if (triggered) {
				webUpdatePending = true;
				offlineUntil = System.currentTimeMillis() + webUpdateMillis;
			}
			return true;
		}

		private static Object decodeValue(ParamType type, byte[] e) {
			switch (type) {
			case BOOL:
				return e[2] != 0;
			case STRING:
			case STRINGENC:
				return readString(e, 2);
			case UINT8:
				return (int) readInt(e, 2, 1);
			case UINT16:
				return (int) readInt(e, 2, 2);
			default:
				return readInt(e, 2, 4);
			}
		}

		private boolean writeFrame(byte[] payload) {
			if (!updating || payload.length < 4) {
				return false;
			}
			int index = (int) readInt(payload, 0, 2);
			int length = (int) readInt(payload, 2, 2);
			if (payload.length < 4 + length) {
				return false;
			}
			byte[] frame = Arrays.copyOfRange(payload, 4, 4 + length);
			if (index == frames.size()) {
				frames.add(frame);
				return true;
			}
			// a repeated last frame (its answer got lost) is fine, anything else is out of order
			return index == frames.size() - 1 && Arrays.equals(frames.get(index), frame);
		}

		private void restart(long millis) {
			offlineUntil = System.currentTimeMillis() + millis;
			keyExchangeStarted = false;
			updating = false;
		}

		private void applyPendingState() {
			if (webUpdatePending && System.currentTimeMillis() >= offlineUntil) {
				webUpdatePending = false;
				if (updateVersion != null) {
					version = updateVersion;
				}
				for (Param p : params.values()) {
					if ("trigger_web_update".equals(p.name)) {
						p.value = Boolean.FALSE;
					}
				}
			}
		}

		private void factoryReset() {
			key = initialKey;
			keyChanged = false;
			bootloader = false;
			testStatus = 0;
			for (Param p : params.values()) {
				p.value = p.initial;
			}
			cryptEnabled = initialCrypt;
			resetStoredConfiguration();
		}

		private void resetStoredConfiguration() {
			storedIp = runtimeIp.clone();
			storedGateway = new byte[4];
			storedMask = runtimeMask.clone();
			storedDns1 = new byte[4];
			storedDns2 = new byte[4];
			dhcp = true;
			autoIp = false;
			cryptEnabled = initialCrypt;
			dnsName = serial;
		}
	}

	// -------------------------------------------------------------------- helpers

	static boolean matches(String filter, String value) {
		int star = filter.indexOf('*');
		return star < 0 ? filter.equals(value) : value.startsWith(filter.substring(0, star));
	}

	static String readString(byte[] data, int index) {
		int end = index;
		while (end < data.length && data[end] != 0) {
			end++;
		}
		return new String(data, index, end - index, StandardCharsets.ISO_8859_1);
	}

	static long readInt(byte[] data, int index, int length) {
		long value = 0;
		for (int i = index; i < index + length; i++) {
			value = (value << 8) | (data[i] & 0xFF);
		}
		return value;
	}

	static void writeInt(ByteArrayOutputStream out, long value, int length) {
		for (int i = length - 1; i >= 0; i--) {
			out.write((int) (value >> (8 * i)));
		}
	}

	static void writeString(ByteArrayOutputStream out, String s) {
		out.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
		out.write(0);
	}

	static byte[] md5(String passphrase) {
		try {
			return MessageDigest.getInstance("MD5").digest(passphrase.getBytes());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The first IPv4 address of an interface that is up and not loopback, with its prefix. */
	static String defaultAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				for (InterfaceAddress a : ni.getInterfaceAddresses()) {
					if (a.getAddress() instanceof Inet4Address) {
						return a.getAddress().getHostAddress() + "/" + a.getNetworkPrefixLength();
					}
				}
			}
		} catch (SocketException e) {
			// fall back to loopback
		}
		return "127.0.0.1/8";
	}

	/**
	 * Runs the stand-in until it is killed.
	 * <pre>
	 * [--bind ADDR] --type TYPE --serial SERIAL [--version V] [--key PASSPHRASE] [--update-version V]
	 *     [--crypt] [--ip A.B.C.D/PREFIX] [--restart-ms N] [--update-ms N]  [--type ... next device]
	 * </pre>
	 * Each --type starts a new device; the options after it set that device.
	 */
	public static void main(String[] args) throws Exception {
		InetAddress bind = null;
		List<String[]> specs = new ArrayList<>();
		String[] spec = null; // type, serial, version, key, update version, crypt, ip, restart, update ms
		for (int i = 0; i < args.length; i++) {
			String option = args[i];
			if ("--crypt".equals(option)) {
				spec[5] = "true";
				continue;
			}
			if (i + 1 >= args.length) {
				throw new IllegalArgumentException("Missing value of " + option);
			}
			String value = args[++i];
			switch (option) {
			case "--bind":
				bind = InetAddress.getByName(value);
				break;
			case "--type":
				spec = new String[] { value, null, "1.0.0", null, null, null, null, null, null };
				specs.add(spec);
				break;
			case "--serial":
				spec[1] = value;
				break;
			case "--version":
				spec[2] = value;
				break;
			case "--key":
				spec[3] = value;
				break;
			case "--update-version":
				spec[4] = value;
				break;
			case "--ip":
				spec[6] = value;
				break;
			case "--restart-ms":
				spec[7] = value;
				break;
			case "--update-ms":
				spec[8] = value;
				break;
			default:
				throw new IllegalArgumentException("Unknown option " + option);
			}
		}
		if (specs.isEmpty() || specs.stream().anyMatch(s -> s[1] == null)) {
			throw new IllegalArgumentException("No device: --type TYPE --serial SERIAL [--version V] [--key K] ...");
		}
		LanAccessPointStandIn standIn = new LanAccessPointStandIn(bind);
		for (String[] s : specs) {
			Device device = standIn.addDevice(s[0], s[1], s[2], s[3]).setUpdateVersion(s[4]);
			device.setCryptEnabled(s[5] != null);
			if (s[6] != null) {
				device.setRuntimeAddress(s[6]);
			}
			if (s[7] != null) {
				device.setRestartMillis(Long.parseLong(s[7]));
			}
			if (s[8] != null) {
				device.setWebUpdateMillis(Long.parseLong(s[8]));
			}
		}
		standIn.start();
		Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
		System.out.println("LAN access point stand-in on UDP port " + PORT + ": " + standIn.getDevices());
		Thread.currentThread().join();
	}
}
