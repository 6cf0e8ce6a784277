package de.eq3.tools.liblandevice;

import de.eq3.tools.liblandevice.utils.ByteArrayUtils;
import de.eq3.tools.liblandevice.utils.DeviceConfigurationEncoder;
import de.eq3.tools.liblandevice.utils.DeviceConfigurationParameter;
import de.eq3.tools.liblandevice.utils.FirmwareFile;
import de.eq3.tools.liblandevice.utils.IPConfiguration;
import de.eq3.tools.liblandevice.utils.RuntimeIPConfiguration;
import de.eq3.tools.liblandevice.utils.UdpDevice;
import de.eq3.tools.liblandevice.utils.UdpOpcode;
import de.eq3.tools.liblandevice.utils.UdpRequest;
import de.eq3.tools.liblandevice.utils.UdpResponse;
import de.eq3.tools.liblandevice.utils.UdpServiceProtocol;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Class that contains some utils to find devices, switch the applications on
 * devices and read/write network/device-specific settings.
 * 
 */
public class LanDeviceUtils {

	private static final String MULTICAST_ADDRESS = "224.0.0.1";

	/**
	 * default group address for broadcasts
	 */
	private static final String BROADCAST_ADDRESS = "255.255.255.255";

	/**
	 * default UDP port
	 */
	private static final int DEFAULT_PORT = 43439;

	/**
	 * number of attempts to send a request
	 */
	private static final int SEND_COUNT = 3;

	/**
	 * wait time in ms between sending a request again
	 */
	private static final int RESEND_WAIT_TIME = 50;

	/**
	 * time to wait after starting an application
	 */
	private static final int STARTAPP_WAIT_TIME = 2000;

	/**
	 * time to wait after starting a bootloader
	 */
	private static final int STARTBL_WAIT_TIME = 2000;

	/**
	 * Time to live for UDP messages
	 */
	private static final int TTL = 5;

	/**
	 * Assumes that BouncyCastleProvider is in the classpath.
	 */
	public static final String SECURITY_PROVIDER = "BC";

	/**
	 * name of aes cbc cipher with zero padding
	 */
	public static final String ALGORITHM_AES = "AES/CBC/ZeroBytePadding";

	/**
	 * name of type of used secret key
	 */
	public static final String SECRET_KEY_TYPE = "AES";

	/**
	 * Multicast address for sending messages
	 */
	private final InetAddress groupAddress;

	/**
	 * Broadcast address for sending messages
	 */
	private final InetAddress broadcastAddress;

	/**
	 * socket object that will be used for communication
	 */
	private final MulticastSocket socket;

	/**
	 * time in ms to wait for an answer
	 */
	private final int waitTime;

	/**
	 * name of the network interface that is used to send multicast packets
	 */
	private String networkInterfaceName = "ANY";

	/**
	 * List of important information of the network interfaces of the client.
	 * They are used to check if devices are reachable by unicast.
	 */
	private List<NetworkInfo> networkInfos;

	/**
	 * sender id that is used for communication. The sender id matches answers
	 * to requests.
	 */
	private int senderId;

	/**
	 * sender counter that is used for communication. The sender is is extended
	 * by the counter to match answers to requests.
	 */
	private byte senderCounter;

	/**
	 * true, if the last sent message was encrypted
	 */
	private boolean lastSendWasEncrypted = false;

	/**
	 * cipher object used to encrypt messages
	 */
	private Cipher symCipher;

	/**
	 * creates new object for sending messages
	 * 
	 * @param waitTime
	 *            time in ms to wait for an answer
	 * @throws IOException
	 */
	public LanDeviceUtils(int waitTime) throws IOException {
		// get network infos
		this.networkInfos = NetworkIPAddresses.getNetworkInformation();

		// get addresses
		this.groupAddress = InetAddress.getByName(MULTICAST_ADDRESS);
		this.broadcastAddress = InetAddress.getByName(BROADCAST_ADDRESS);

		// create socket
		this.socket = new MulticastSocket();
		// Needed to send to 255.255.255.255.
		this.socket.setBroadcast(true);
		// Limits multicast packets to 5 router hops.
		this.socket.setTimeToLive(TTL);

		// set wait time
		this.waitTime = waitTime;

		// create new send-id and send-counter
		Random generator = new Random();
		// The mask keeps the id in 0..16777215. A random id per instance makes it unlikely that
		// two instances accept each other's answers.
		senderId = generator.nextInt() & 0x00FFFFFF; // limit the id to 24 bits
		// senderCounter is a byte, so ++ wraps from 127 to -128, and counter values repeat every
		// 256 requests.
		senderCounter = 0;

		// create security provider
		Security.addProvider(new BouncyCastleProvider());

		// create symmetric cipher
		try {
			// The cipher is looked up by the provider name "BC", so BouncyCastle must be
			// registered first, as done just above. If the lookup fails, only the trace is printed
			// and symCipher stays null.
			symCipher = Cipher.getInstance(ALGORITHM_AES, SECURITY_PROVIDER);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * closes the socket of this object; it cannot send afterwards
	 */
	public void close() {
		// After this every send fails, so each request returns null once its attempts are used up.
		socket.close();
	}

	/**
	 * sends an identification request.<br>
	 * The method searches for the the device by using group and broadcast
	 * address. Both are tried several times.
	 * 
	 * @param udpDevice
	 *            device, which is identified
	 * @return true, if the identification was successfully
	 */
	public boolean identify(UdpDevice udpDevice) {
		// create request
		UdpRequest identifyRequest = new UdpRequest(senderId, ++senderCounter,
				"*", udpDevice.getSerialNumber(), UdpOpcode.Identify);

		// send request
		UdpResponse response = sendRequest(udpDevice, identifyRequest);

		// read information if the identification was successfully
		try {
			if (response != null) {
				// An IndexOutOfBoundsException raised while parsing is turned into false.
				LanDeviceUtils.copyIdentifyInformationIntoUdpDevice(udpDevice,
						response);
				return true;
			} else {
				return false;
			}
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Copies the identification information inside a response into the
	 * corresponding device object.<br>
	 * Do not use this method if you want to combine sending requests and
	 * modifying a {@link UdpDevice} on your own. Use this method only for
	 * special cases.
	 * 
	 * @param udpDevice
	 *            UdpDevice that will be modified.
	 * @param response
	 *            identify response that is used to fill the udp device.
	 */
	public static void copyIdentifyInformationIntoUdpDevice(
			UdpDevice udpDevice, UdpResponse response) {
		// update serial number, device type id and protocol version
		udpDevice.setSerialNumber(response.getSerialNumber());
		udpDevice.setType(response.getDeviceTypeId());
		udpDevice.setProtocolVersion(response.getProtocolVersion());

		// read and set version
		int index = 0;
		// The payload holds a version string and one terminator byte, then 4-byte entries. Each
		// entry is a 2-byte protocol id and a 2-byte port. The list ends at an id of 0 or at the
		// payload end.
		byte[] payload = response.getPayload();
		String version = ByteArrayUtils.readString(payload, index);
		udpDevice.setVersion(version);
		// The +1 skips the terminator. For a version read as "1.2.3", the first entry starts at
		// index 6.
		index += version.length() + 1;

		// read and set service names
		List<UdpServiceProtocol> serviceProtocols = new ArrayList<UdpServiceProtocol>();

		for (int i = index; i < payload.length; i += 4) {
			// read ids
			int protocolId = ByteArrayUtils.readInt(payload, i, 2);

			// An id of 0 ends the list, even if more bytes follow.
			if (protocolId == 0) {
				break;
			}

			// read port
			int protocolPort = ByteArrayUtils.readInt(payload, i + 2, 2);

			serviceProtocols.add(new UdpServiceProtocol(protocolId,
					protocolPort));
		}
		udpDevice.setServiceProtocols(serviceProtocols);
	}

	/**
	 * sends an udp request to start an application
	 * 
	 * @param udpDevice
	 *            device, which is started
	 * @return true, if everything was successful
	 */
	public boolean startApplication(UdpDevice udpDevice) {
		// A type ending in "App" means application mode, and no request is sent.
		if (udpDevice.getType().endsWith("App")) {
			// the device is already in application mode
			return true;
		}

		// create request
		UdpRequest startAppRequest = new UdpRequest(senderId, ++senderCounter,
				udpDevice.getType(), udpDevice.getSerialNumber(),
				UdpOpcode.EnterApplication);

		// send show application request: apparently the request does not work
		// in any case, because the send method will wait for an answer.
		sendRequest(udpDevice, startAppRequest);

		// wait some seconds to start the application
		try {
			// The answer to EnterApplication is ignored; the mode is judged only by identifying
			// again after this pause.
			Thread.sleep(STARTAPP_WAIT_TIME);
		} catch (InterruptedException e) {
		}

		// send identify request to check whether device is in application mode
		try {
			if (identify(udpDevice)) { // this modifies the udp device
				// identify overwrote the type, so this reads the mode the device reports now.
				return udpDevice.getType().endsWith("App");
			} else {
				return false;
			}
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * sends an udp request to start a bootloader
	 * 
	 * @param udpDevice
	 *            device, which is started
	 * @return true, if everything was successful
	 */
	public boolean startBootloader(UdpDevice udpDevice) {
		if (udpDevice.getType().endsWith("Bl")) {
			// the device is already in bootloader mode
			return true;
		}

		// create request
		UdpRequest startBootloaderRequest = new UdpRequest(senderId, ++senderCounter,
				udpDevice.getType(), udpDevice.getSerialNumber(),
				UdpOpcode.EnterBootloader);

		// send show bootloader request
		UdpResponse response = sendRequest(udpDevice, startBootloaderRequest);
		// Unlike startApplication, a missing answer to EnterBootloader fails without waiting or
		// identifying.
		if (response != null) {
			// wait some seconds
			try {
				Thread.sleep(STARTBL_WAIT_TIME);
			} catch (InterruptedException e) {
			}

			// send identify request to check whether device is in bootloader
			// mode
			try {
				if (identify(udpDevice)) { // this modifies the udp device
					return udpDevice.getType().endsWith("Bl");
				} else {
					return false;
				}
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * reads run time network information from device by sending a get run time
	 * ip configuration request
	 * 
	 * @param udpDevice
	 *            device to get network configuration from
	 * @return true, if everything was successful
	 */
	public boolean getRuntimeIPConfiguration(UdpDevice udpDevice) {
		// create request
		UdpRequest getRuntimeIpConfigurationRequest = new UdpRequest(senderId,
				++senderCounter, udpDevice.getType(),
				udpDevice.getSerialNumber(), UdpOpcode.GetNetworkAddress);

		// send request
		UdpResponse response = sendRequest(udpDevice,
				getRuntimeIpConfigurationRequest);

		// set information in udp device
		if (response != null) {
			try {
				// set settings
				udpDevice.setRuntimeIPConfiguration(new RuntimeIPConfiguration(
						response.getPayload()));
				// check reachability by unicast
				this.isReachableByUnicast(udpDevice);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * reads persistent ip configuration from device by sending a get ip
	 * configuration request
	 * 
	 * @param udpDevice
	 *            device to set network configuration for
	 * @return true, if everything was successful
	 */
	public boolean getIPConfiguration(UdpDevice udpDevice) {
		// create request
		UdpRequest getIpConfigurationRequest = new UdpRequest(senderId,
				++senderCounter, udpDevice.getType(),
				udpDevice.getSerialNumber(), UdpOpcode.GetConfig);

		UdpResponse response = sendRequest(udpDevice, getIpConfigurationRequest);

		// set information in udp device
		if (response != null) {
			try {
				udpDevice.setIpConfiguration(new IPConfiguration(response
						.getPayload()));
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * sends the new ip configuration to the device
	 * 
	 * @param udpDevice
	 *            device to set network configuration for
	 * @param ipConfiguration
	 *            IP configuration that is set
	 * @return true, if everything was successful
	 */
	public boolean setIPConfiguration(UdpDevice udpDevice,
			IPConfiguration ipConfiguration) {
		// create request
		UdpRequest setIpConfigurationRequest = new UdpRequest(senderId,
				++senderCounter, udpDevice.getType(),
				udpDevice.getSerialNumber(), UdpOpcode.SetConfig,
				ipConfiguration.toBytes());

		// send request
		UdpResponse response = sendRequest(udpDevice, setIpConfigurationRequest);

		// set information in udp device
		if (response != null) {
			try {
				// Stores the configuration that was sent; the answer payload is not read.
				udpDevice.setIpConfiguration(ipConfiguration);
				return true;
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Gets the current test status, placed on position 0 of the response
	 * payload, and stores it in the udp device.
	 * 
	 * @param udpDevice
	 *            device, whose test status is set
	 * @return true, if everything was successful
	 */
	public boolean getTestStatus(UdpDevice udpDevice) {
		UdpRequest getTestStatusRequest = new UdpRequest(senderId,
				++senderCounter, udpDevice.getType(),
				udpDevice.getSerialNumber(), UdpOpcode.GetTestStatus);

		UdpResponse response = sendRequest(udpDevice, getTestStatusRequest);

		if (response != null) {
			// An empty payload throws at index 0 and is reported as false.
			try {
				// set information in udp device
				udpDevice.setTeststatus(response.getPayload()[0]);
				return true;
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Sets the current test status, sent as the only payload byte.
	 * 
	 * @param udpDevice
	 *            device, whose test status is set
	 * @param teststatus
	 *            test status byte that is set
	 * @return true, if everything was successful
	 */
	public boolean setTestStatus(UdpDevice udpDevice, byte teststatus) {
		// create payload byte
		byte[] payload = new byte[1];
		payload[0] = teststatus;

		// create request
		UdpRequest setTestStatusRequest = new UdpRequest(senderId,
				++senderCounter, udpDevice.getType(),
				udpDevice.getSerialNumber(), UdpOpcode.SetTestStatus, payload);

		UdpResponse response = sendRequest(udpDevice, setTestStatusRequest);

		if (response != null) {
			try {
				// set information in udp device
				udpDevice.setTeststatus(teststatus);
				return true;
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * fills parameter descriptions in device object by sending a get device
	 * configuration structure request
	 * 
	 * @param udpDevice
	 *            device to read parameter descriptions from
	 * @return true, if everything was successful
	 */
	public boolean getDeviceConfigurationParameterDescription(UdpDevice udpDevice) {
		// create request
		UdpRequest getDeviceConfigurationStructureRequest = new UdpRequest(
				this.senderId, ++senderCounter, udpDevice.getType(),
				udpDevice.getSerialNumber(), UdpOpcode.GetDeviceSpecificConfigStructure);

		// send request
		UdpResponse response = this.sendRequest(udpDevice,
				getDeviceConfigurationStructureRequest);

		// set parameter descriptions in device object
		if (response != null) {
			try {
				// get parameter descriptions
				String parameterString = new String(response.getPayload());

				// split parameter descriptions
				String[] descriptions = parameterString.split(";");
				// The payload is decoded with the platform default charset, and entries are
				// separated by ';'. Entries without a comma are skipped, unparsable ones are
				// logged and skipped, and a repeated id keeps the last one. An empty payload gives
				// an empty map and still returns true.
				Map<String, DeviceConfigurationParameter> parameters = new HashMap<String, DeviceConfigurationParameter>();
				for (String parameter : descriptions) {
					// parse parameter description
					if (parameter != null && !parameter.isEmpty()
							&& parameter.contains(",")) {
						try {
							DeviceConfigurationParameter deviceConfigurationParameter = new DeviceConfigurationParameter(
									parameter);
							parameters.put(deviceConfigurationParameter.getId(),
									deviceConfigurationParameter);
						} catch (Exception ex) {
							System.out
									.println("Could not parse parameter description: "
											+ parameter);

						}
					}
				}
				udpDevice.setConfigurationParameterDescriptions(parameters);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * get values of all device parameters by seding a get device configuration
	 * request.
	 * 
	 * @param udpDevice
	 *            the device
	 * @return true, if everything was successful.
	 */
	public boolean getAllDeviceConfigurationParameters(UdpDevice udpDevice) {
		// "*" is sent as the parameter id to ask for all values.
		return this.getDeviceConfigurationParameter(udpDevice, "*");
	}

	/**
	 * get value of device parameter by sending a get device configuration
	 * request.<br>
	 * The result is saved inside the device object specified in udpDevice
	 * parameter.
	 * 
	 * @param udpDevice
	 *            device to read parameter value from.
	 * @param parameterId
	 *            the parameter to read.
	 * @return true, if everything was successful.
	 */
	public boolean getDeviceConfigurationParameter(UdpDevice udpDevice,
			String parameterId) {
		// create request
		UdpRequest getDeviceConfigurationRequest = new UdpRequest(
				this.senderId, ++senderCounter, udpDevice.getType(),
				udpDevice.getSerialNumber(), UdpOpcode.GetDeviceSpecificConfig,
				parameterId.getBytes());

		// send request
		UdpResponse response = this.sendRequest(udpDevice,
				getDeviceConfigurationRequest);

		// set parameter descriptions in device object
		if (response != null) {
			try {
				// parse response and save in udp device
				Map<String, Object> parameterValues = DeviceConfigurationEncoder
						.getParameterValues(
								udpDevice.getConfigurationParameterDescriptions(),
								response.getPayload());
				// Decoding relies on the descriptions already stored in the device.
				udpDevice.setConfigurationParameter(parameterValues);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Send values for multiple parameters by sending a set device configuration
	 * request.<br>
	 * The values are only updated on request success and then set in the device
	 * object.
	 * 
	 * @param udpDevice
	 *            the device to set parameter values for.
	 * @param newValues
	 *            map, whose keys are equal to device parameters' ids and the
	 *            mapped values are the new values.
	 * @return true, if everything was successful.
	 */
	public boolean setDeviceConfigurationParameters(UdpDevice udpDevice,
			Map<String, Object> newValues) {
		// set data-types whose parameters' values must not be sent over udp
		Set<DeviceConfigurationParameter.DataType> encryptionOnlyDataTypes = new HashSet<DeviceConfigurationParameter.DataType>();
		// STRINGENC values are left out of the plain request. They travel only in the full
		// payload, which sendRequest encrypts if the device answers crypt-denied.
		encryptionOnlyDataTypes
				.add(DeviceConfigurationParameter.DataType.STRINGENC);

		// create parameter values (without values that must not be sent over
		// udp)
		Map<String, Object> nonCriticalValues = new HashMap<String, Object>();
		for (Map.Entry<String, Object> parameter : newValues.entrySet()) {
			DeviceConfigurationParameter parameterDescription = udpDevice
					.getConfigurationParameterDescriptions().get(
							parameter.getKey());
			// This relies on descriptions loaded by getDeviceConfigurationParameterDescription. An
			// unknown id returns false before anything is sent.
			if (parameterDescription == null) {
				// no such parameter on the device
				return false;
			}
			if (!encryptionOnlyDataTypes.contains(parameterDescription
					.getDataType())) {
				// add nun critical parameter
				nonCriticalValues.put(parameter.getKey(), parameter.getValue());
			}
		}

		// get byte array
		byte[] nonCriticalValueBytes = DeviceConfigurationEncoder
				.getParameterBytes(
						udpDevice.getConfigurationParameterDescriptions(),
						nonCriticalValues);

		// get complete byte array of all parameter values
		byte[] allValueBytes = DeviceConfigurationEncoder.getParameterBytes(
				udpDevice.getConfigurationParameterDescriptions(), newValues);

		// create request
		UdpRequest setDeviceConfigurationRequest = new UdpRequest(senderId,
				++senderCounter, udpDevice.getType(),
				udpDevice.getSerialNumber(),
				UdpOpcode.SetDeviceSpecificConfig, nonCriticalValueBytes);

		// send request
		UdpResponse response = sendRequest(udpDevice,
				setDeviceConfigurationRequest, allValueBytes);

		// set information in udp device
		if (response != null) {
			try {
				udpDevice.setConfigurationParameter(newValues);
				return true;
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * sends a reboot request
	 * 
	 * @param udpDevice
	 *            device to reboot
	 * @return true, if request was successful.
	 */
	public boolean startReboot(UdpDevice udpDevice) {
		// create request
		UdpRequest rebootRequest = new UdpRequest(senderId, ++senderCounter,
				udpDevice.getType(), udpDevice.getSerialNumber(),
				UdpOpcode.Reboot);

		// send request
		UdpResponse response = sendRequest(udpDevice, rebootRequest);

		if (response != null) {
			return true;
		}

		return false;
	}

	/**
	 * sends a factory reset request
	 * 
	 * @param udpDevice
	 *            device to start factory reset for
	 * @return true, if request was successful.
	 */
	public boolean startFactoryReset(UdpDevice udpDevice) {
		// create request
		UdpRequest factoryResetRequest = new UdpRequest(senderId,
				++senderCounter, udpDevice.getType(),
				udpDevice.getSerialNumber(), UdpOpcode.FactoryReset);

		// send request
		UdpResponse response = sendRequest(udpDevice, factoryResetRequest);

		// invalidate secret key
		udpDevice.setAesKeyProved(false);

		// The key was marked unproved above, even when the device did not answer.
		if (response != null) {
			return true;
		}

		return false;
	}

	/**
	 * sends a production test request and returns the response
	 * 
	 * @param udpDevice
	 *            device to start the test for
	 * @param commandData
	 *            payload of test command
	 * @return payload of test response, or null, if the test failed.
	 */
	public byte[] sendProductionTestCommand(UdpDevice udpDevice,
			byte[] commandData) {
		// create request
		UdpRequest sendProductionTestRequest = new UdpRequest(senderId,
				++senderCounter, udpDevice.getType(),
				udpDevice.getSerialNumber(), UdpOpcode.ProductionTest,
				commandData);

		// send request
		UdpResponse response = sendRequest(udpDevice,
				sendProductionTestRequest);

		// set information in udp device
		if (response != null) {
			try {
				return response.getPayload();
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * sends a key-exchange request to provide a new key to device
	 * 
	 * @param udpDevice
	 *            device to set new key for
	 * @param newAesKey
	 *            new key
	 * @return true, if the keys were exchanged successfully. False, otherwise
	 *         or if the opcode init-key-exchange is not provided by the device.
	 */
	public boolean keyExchange(UdpDevice udpDevice, byte[] newAesKey) {
		// send init key exchange
		UdpRequest initKeyExchangeRequest = new UdpRequest(senderId,
				++senderCounter, udpDevice.getType(),
				udpDevice.getSerialNumber(), UdpOpcode.InitKeyExchange);
		UdpResponse response = sendRequest(udpDevice, initKeyExchangeRequest);

		// send key exchange
		if (response != null) {
			try {
				// create request and encrypt request
				UdpRequest keyExchangeRequest;
				// The flag here tells whether InitKeyExchange was switched to encryption. If so,
				// the new key goes out encrypted with symCipher as it was last initialized for
				// that request.
				if (lastSendWasEncrypted) {
					// create and send encrypted message.
					keyExchangeRequest = new UdpRequest(senderId,
							++senderCounter, udpDevice.getType(),
							udpDevice.getSerialNumber(),
							UdpOpcode.KeyExchange, newAesKey, this.symCipher);
					response = sendRequest(udpDevice, keyExchangeRequest);
				} else {
					// create and send new aes key
					keyExchangeRequest = new UdpRequest(senderId,
							++senderCounter, udpDevice.getType(),
							udpDevice.getSerialNumber(),
							UdpOpcode.KeyExchange, newAesKey);
					response = sendRequest(udpDevice, keyExchangeRequest);
				}

				if (response == null) {
					// key exchange failed =>
					// no response
					return false;
				}

				// set information in udp device
				try {
					// The key is stored only after the device answered KeyExchange.
					udpDevice.setAesKey(newAesKey);
					return true;
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
					return false;
				}
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * sends a firmware-update request and uploads the firmware frames to the
	 * device,
	 * 
	 * @param udpDevice
	 *            device to make update for
	 * @param firmwarefileName
	 *            name of update file
	 * @return true, if everything was successful.
	 */
	public boolean firmwareUpdate(UdpDevice udpDevice, String firmwarefileName) {
		try {
			// read all firmware frames
			FirmwareFile fw = new FirmwareFile(new FileInputStream(
					firmwarefileName));
			List<byte[]> firmwareData = fw.getFrames();

			// create request
			UdpRequest initFirmwareUpdateRequest = new UdpRequest(senderId,
					++senderCounter, udpDevice.getType(),
					udpDevice.getSerialNumber(), UdpOpcode.InitUpdate);

			// send request
			UdpResponse response = sendRequest(udpDevice,
					initFirmwareUpdateRequest);

			if (response != null) {
				try {
					// upload frames
					// --- Check predefined settings for encryption of sent
					// data ---
					boolean encrypt = this.lastSendWasEncrypted;
					// encrypt is read once, right after InitUpdate, because every sendRequest
					// resets lastSendWasEncrypted. All frames then follow that one decision.
					for (int i = 0; i < firmwareData.size(); i++) {
						// create frame
						byte[] frame = firmwareData.get(i);
						int length = frame.length;
						byte[] framepayload = new byte[length + 4];
						// Each frame gets a header of a 2-byte big-endian frame index and a 2-byte
						// big-endian length, followed by the data. Frame 300 with 128 bytes starts
						// 0x01 0x2C 0x00 0x80. Indices and lengths above 65535 keep only their low
						// 16 bits.
						framepayload[0] = (byte) ((i >> 8) & 0xFF);
						framepayload[1] = (byte) (i & 0xFF);
						framepayload[2] = (byte) ((length >> 8) & 0xFF);
						framepayload[3] = (byte) (length & 0xFF);
						System.arraycopy(frame, 0, framepayload, 4, length);

						// send frame
						if (encrypt) {
							// create and send encrypted request
							UdpRequest writeUpdateRequest = new UdpRequest(senderId,
									++senderCounter, udpDevice.getType(),
									udpDevice.getSerialNumber(),
									UdpOpcode.WriteUpdate, framepayload, this.symCipher);
							response = sendRequest(udpDevice, writeUpdateRequest);
						} else {
							// create and send unencrypted request
							UdpRequest writeUpdateRequest = new UdpRequest(senderId,
									++senderCounter, udpDevice.getType(),
									udpDevice.getSerialNumber(),
									UdpOpcode.WriteUpdate, framepayload);
							response = sendRequest(udpDevice, writeUpdateRequest);
						}
						
						// check response
						if (response != null && response.getPayload() != null) {
							// check frame number in response
							byte[] payload = response.getPayload();
							// The device must echo the frame index in the first two payload bytes.
							// A mismatch or a missing answer stops the upload at that frame. A
							// payload shorter than two bytes throws and is reported as false.
							if ((payload[0] != framepayload[0])
									|| (payload[1] != framepayload[1])) {
								// frame number is not correct => update failed
								return false;
							}
						} else {
							return false;
						}
					}

					// everything was ok (no frames failed)
					return true;
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
					return false;
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();

			return false;
		}
	}

	/**
	 * Gets the information of a certain network interface.
	 * 
	 * @param networkInterfaceName
	 *            The name of the network interface.
	 * @return The network information about the interface. null, if this
	 *         interface name is invalid.
	 */
	public NetworkInfo getNetworkInterface(String networkInterfaceName) {
		// find matching network info
		for (NetworkInfo netInfo : networkInfos) {
			// The list was read once in the constructor, so interfaces that appear later are not
			// found. The first match wins.
			if (netInfo.getNetworkInterfaceName().equals(networkInterfaceName)) {
				return netInfo;
			}
		}

		return null;
	}

	/**
	 * sends a request to a device, waits for answer..
	 * 
	 * @param udpDevice
	 *            device to send the request to.
	 * @param udpRequest
	 *            Request to send to udpDevice.
	 * @return Response from udpDevice.
	 */
	private UdpResponse sendRequest(UdpDevice udpDevice, UdpRequest udpRequest) {
		return sendRequest(udpDevice, udpRequest, null);
	}

	/**
	 * sends a request to a device, waits for answer.
	 * 
	 * @param udpDevice
	 *            device to send the request to.
	 * @param udpRequest
	 *            Request to send to udpDevice.
	 * @param securePayload
	 *            payload of udpRequest which must be sent over secured
	 *            connection. Set to null, if aes-encryption is not necessary.
	 * @return Response from udpDevice.
	 */
	private UdpResponse sendRequest(UdpDevice udpDevice, UdpRequest udpRequest,
			byte[] securePayload) {
		// reset crypt status
		if (udpRequest.getOpcode() != UdpOpcode.Crypt) {
			// Every request except Crypt starts unencrypted. Afterwards the flag tells only
			// whether this request was switched to encryption, so callers must read it before
			// sending again.
			this.lastSendWasEncrypted = false;
		}

		// get bytes of udp request
		byte[] message = udpRequest.getBytes();

		// send request
		for (int i = 0; i < SEND_COUNT; i++) {
			// decide, which address is the primary send address. The use or
			// group, broadcast and/or unicast depends on the available devices
			// and  offered services of the destination address.
			if ((udpRequest.getOpcode() == UdpOpcode.GetNetworkAddress)
					|| (udpRequest.getOpcode() == UdpOpcode.Identify)
					|| ((udpRequest.getOpcode() == UdpOpcode.SetConfig))
					|| !isReachableByUnicast(udpDevice)) {
				// the device does not support unicast =>
				// send the message as multicasts and broadcasts
				if (udpDevice.isReachableByBroadcast()) {
					// Identify, GetNetworkAddress and SetConfig always take this path. For other
					// opcodes, isReachableByUnicast is evaluated on every attempt and stores its
					// result in the device. Broadcast is preferred over multicast, and the
					// identify address is the last resort.
					if (!this.send(message, broadcastAddress)) {
						// A failed send skips receive and the pause, so socket errors use up the
						// attempts back to back.
						continue;
					}
				} else if (udpDevice.isReachableByMulticast()) {
					// Multicast goes out on the device's interface; the socket rejoins the group
					// only when that interface changed.
					this.changeInterface(udpDevice.getNetworkInterface());
					if (!this.send(message, groupAddress)) {
						continue;
					}
				} else {
					// in all other cases: send to existing identify address.
					if (!send(message, udpDevice.getIdentifyAddress())) {
						continue;
					}
				}
			} else {
				// send unicast message
				if (!this.send(message, udpDevice.getRuntimeIPConfiguration()
						.getIpAddress())) {
					// The runtime IP is set here, because isReachableByUnicast returns true only
					// when it is present.
					continue;
				}
			}

			// wait for answer
			try {
				// get response
				UdpResponse response = this.receive();

				// Return codes other than 0 to 3 match no case. Such an answer counts like no
				// answer, and the request is resent after the pause.
				if (response != null) {
					// on success1 / success2, the method returns the response.
					// on failed, cryptDenied, the message submits error message
					// => request was not successful.
					switch (response.getReturnCode()) {
					// Failed ends the request at once, and the remaining attempts are not used.
					case 0:
						// failed
						return null;
					// Success1 falls through to success2, so both codes are handled the same way.
					case 1: // success1
						// everything was ok the received message is the
						// expected response => return response
					case 2: // success2
						// set key-proved => using of encryption for future
						// messages.
						if (this.lastSendWasEncrypted) {
							// The key counts as proved only when this request actually went out
							// encrypted and the device accepted it.
							udpDevice.setAesKeyProved(true);
						}
						return response;
					// Crypt-denied: the first 16 payload bytes of the answer become the IV, and
					// the cipher is set up with the AES key stored in the device object. The
					// request is then rebuilt with a new counter, because receive only accepts
					// answers to the current senderCounter. Its encrypted bytes replace the
					// message for the remaining attempts.
					case 3: // crypt-denied
						// crypt mode => resend message encrypted.
						// read IV
						byte[] iv = ByteArrayUtils.readBytes(
								response.getPayload(), 0, 16);
						// init cipher
						SecretKeySpec skeySpec = new SecretKeySpec(
								udpDevice.getAesKey(), SECRET_KEY_TYPE);
						AlgorithmParameterSpec paramSpec = new IvParameterSpec(
								iv);
						this.symCipher.init(Cipher.ENCRYPT_MODE, skeySpec,
								paramSpec);

						// encrypt request and submit to rest of for
						// loop (retry
						// send with encryption)
						if (securePayload == null) {
							// Without an explicit secure payload, the plain request's own payload
							// is encrypted. setDeviceConfigurationParameters passes a fuller
							// payload here, so values left out of the plain attempt are only ever
							// sent encrypted.
							securePayload = udpRequest.getPayload();
						}
						UdpRequest encryptedRequest = new UdpRequest(senderId,
								++senderCounter,
								udpRequest.getDeviceTypeId(),
								udpRequest.getSerialNumber(),
								udpRequest.getOpcode(), securePayload,
								symCipher);
						message = encryptedRequest.getBytes();

						// reset loop counter once, when switching to
						// encryption => repeat request send attempts
						// again.
						if (!this.lastSendWasEncrypted) {
							// This happens only on the first switch to encryption. The loop's
							// increment then makes i 1, so the encrypted request gets up to two
							// more sends, whichever attempt was denied. A second crypt-denied does
							// not extend the attempts again.
							i = 0;
						}

						// use encryption for next messages
						this.lastSendWasEncrypted = true;
						// The flag set above lets case 2 mark the key as proved. keyExchange and
						// firmwareUpdate also read it after this call returns, to decide whether
						// to encrypt their next request.
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// wait
			try {
				Thread.sleep(RESEND_WAIT_TIME);
			} catch (InterruptedException e) {
			}
		}

		return null;
	}

	/**
	 * waits for udp response packets and parses them
	 * 
	 * @return udp response
	 */
	private UdpResponse receive() throws IOException {
		// save start time
		long startTime = System.currentTimeMillis();
		// Each socket read blocks for up to 800 ms, and the elapsed time is checked only between
		// reads, so the wait can overrun waitTime by up to 800 ms. With waitTime 2000, reads start
		// at about 0, 800 and 1600 ms, and the last can end near 2400. A waitTime of 0 or less
		// returns null without reading.
		long currentTime = System.currentTimeMillis();

		// do recurring calls of receive and wait
		while (currentTime - startTime < waitTime) {
			try {
				// receive messages for 800 ms
				socket.setSoTimeout(800);

				// get package
				final DatagramPacket receive = new DatagramPacket(
						new byte[512], 512);
				// A datagram longer than 512 bytes is cut to 512, and only those bytes are parsed.
				socket.receive(receive);

				// parse packet
				UdpResponse response = new UdpResponse(receive.getData());

				// check, whether this response matches the sender id and
				// counter
				if ((response.getSenderId() == this.senderId)
						&& (response.getSenderCounter() == this.senderCounter)) {
					// Only an answer carrying this object's senderId and current counter is
					// returned; answers to earlier requests are dropped and the wait goes on.
					// Repeated sends of one request share a counter, so an answer to any of them
					// matches.
					return response;
				}
			} catch (SocketTimeoutException e) {
			}

			currentTime = System.currentTimeMillis();
		}

		return null;
	}

	/**
	 * changes the network interface for multicasts
	 * 
	 * @param networkInterface
	 *            new interface
	 */
	private void changeInterface(String networkInterface) {
		// Starting from "ANY", the first multicast joins the group unless the interface carries
		// that name. The name is updated only after the join and the interface switch both
		// succeed, so a failure is retried on the next call.
		if (this.networkInterfaceName.compareTo(networkInterface) != 0) {
			// join network
			SocketAddress socketAddress = new InetSocketAddress(groupAddress,
					DEFAULT_PORT);
			try {
				NetworkInterface netint = NetworkInterface
						.getByName(networkInterface);
				this.socket.joinGroup(socketAddress, netint);
				this.socket.setNetworkInterface(netint);
				this.networkInterfaceName = networkInterface;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * sends udp-package to address
	 * 
	 * @param data
	 *            data to send
	 * @param destination
	 *            destination address
	 * @return true, if send was successful
	 */
	private boolean send(byte[] data, InetAddress destination) {
		// create packet
		final DatagramPacket packet = new DatagramPacket(data, data.length,
				destination, DEFAULT_PORT);

		// send packet
		return send(packet);
	}

	/**
	 * sends udp-packet
	 * 
	 * @param packet
	 *            packet to send
	 * @return true, if send was successful
	 */
	private boolean send(DatagramPacket packet) {
		try {
			this.socket.send(packet);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Checks if udp device is reachable by unicast
	 * 
	 * @param udpDevice
	 *            device, which must be checked for unicast reachability.
	 * @return True, if udpDevice is reachable by unicast. False otherwise.
	 */
	public boolean isReachableByUnicast(UdpDevice udpDevice) {
		// get list of available network nodes
		return isReachableByUnicast(udpDevice, networkInfos);
	}

	/**
	 * Checks if udp device is reachable by unicast
	 * 
	 * @param udpDevice
	 *            device, which must be checked for unicast reachability
	 * @param networkInfos
	 *            List of available network nodes.
	 * @return true, if udpDevice is reachable by unicast.
	 */
	public static boolean isReachableByUnicast(UdpDevice udpDevice,
			List<NetworkInfo> networkInfos) {
		// --- check inputs ---
		try {
			// A missing runtime configuration, IP or netmask returns false without updating the
			// device's stored flag.
			if ((udpDevice.getRuntimeIPConfiguration() == null)
					|| (udpDevice.getRuntimeIPConfiguration().getIpAddress() == null)
					|| (udpDevice.getRuntimeIPConfiguration().getNetmask() == null)) {
				// there is no valid ip address => unicast is not possible
				return false;
			}

			// get ip- and netmask bytes.
			byte[] deviceIp = udpDevice.getRuntimeIPConfiguration()
					.getIpAddress().getAddress();
			byte[] deviceNetmask = udpDevice.getRuntimeIPConfiguration()
					.getNetmask().getAddress();

			// --- check all network interfaces for intersection of address
			// space. ---
			boolean reachable = false;
			// Only the interface whose name equals the device's interface is checked. If none
			// matches, false is stored.
			for (NetworkInfo netInfo : networkInfos) {
				// get ip address of network interface
				if (netInfo.getNetworkInterfaceName().equals(
						udpDevice.getNetworkInterface())) {
					byte[] interfaceIP = InetAddress.getByName(netInfo.getIP())
							.getAddress();

					// perform AND-operation on same netmask for both addresses.
					reachable = true;
					for (int i = 0; (i < deviceIp.length) && reachable; i++) {
						// and-operation
						int deviceNetwork = deviceIp[i] & deviceNetmask[i];
						int interfaceNetwork = interfaceIP[i] & deviceNetmask[i];
						// check if result is equal for all bytes
						reachable = (deviceNetwork == interfaceNetwork);
					}
					// the matching interface was checked
					break;
				}
			}

			// save result in UdpDevice
			udpDevice.setReachableByUnicast(reachable);

			return reachable;
		} catch (IOException e) {
			e.printStackTrace();

			return false;
		}
	}
}
