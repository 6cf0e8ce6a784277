/*
 * Drives network devices over UDP through a request/reply protocol in which every outgoing request
 * is registered in requestMap under a one-byte counter, sent through NetworkIO, and later resolved
 * either by onUdpResponseReceived or by onUdpResponseTimelimitReached. Replies arrive on their own
 * threads, and requestMap and requestCounter are shared between those threads and the callers, so
 * every access to them takes the ReentrantLock. handleResponse maps a reply's return code to
 * failure, success or an encrypted resend, then routes by opcode to a handler that updates the
 * UdpDevice and calls the caller's ResponseHandler. Several handlers chain a follow-up request:
 * key exchange, firmware frames, and re-identification after entering bootloader or application.
 * start must finish before any request is sent.
 */
package de.eq3.tools.liblandevice.async.impl;

import de.eq3.tools.liblandevice.LanDeviceUtils;
import de.eq3.tools.liblandevice.NetworkInfo;
import de.eq3.tools.liblandevice.async.AsyncLanDeviceUtils;
import de.eq3.tools.liblandevice.async.ResponseHandler;
import de.eq3.tools.liblandevice.async.impl.exception.MaxRequestCountExceededException;
import de.eq3.tools.liblandevice.async.impl.exception.NoReplyException;
import de.eq3.tools.liblandevice.async.impl.response.AsyncExceptionResponse;
import de.eq3.tools.liblandevice.async.impl.response.AsyncInitResponse;
import de.eq3.tools.liblandevice.async.impl.response.FinalAsyncFailureResponse;
import de.eq3.tools.liblandevice.async.impl.response.FinalAsyncResponse;
import de.eq3.tools.liblandevice.async.impl.response.IntermediateAsyncResponse;
import de.eq3.tools.liblandevice.utils.ByteArrayUtils;
import de.eq3.tools.liblandevice.utils.DeviceConfigurationEncoder;
import de.eq3.tools.liblandevice.utils.DeviceConfigurationParameter;
import de.eq3.tools.liblandevice.utils.IPConfiguration;
import de.eq3.tools.liblandevice.utils.RuntimeIPConfiguration;
import de.eq3.tools.liblandevice.utils.UdpDevice;
import de.eq3.tools.liblandevice.utils.UdpOpcode;
import de.eq3.tools.liblandevice.utils.UdpRequest;
import de.eq3.tools.liblandevice.utils.UdpResponse;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class AsyncLanDeviceUtilsImpl implements AsyncLanDeviceUtils, UdpResponseReceiveListener {

	private static final int IDENTIFY_TIMEOUT = 5000;
	private static final int DEFAULT_REQUEST_TIMEOUT = 1000;
	private static final long START_BL_APP_WAIT_TIME = 1000;
	static final String BOOTLOADER_SUFFIX = "Bl";
	static final String APPLICATION_SUFFIX = "App";
	
	/**
	 * Random 24-bit id in the range 0..16777215, put into every request; onUdpResponseReceived
	 * drops any reply that does not echo it.
	 */
	private final int senderId;
	
	/**
	 * Incremented before each new registration, so the first request gets 1; as a Java byte it
	 * wraps from 127 to -128, giving 256 distinct keys.
	 */
	byte requestCounter = 0;
	/**
	 * Open requests keyed by their counter, guarded by lock. An entry's presence decides whether
	 * sendRequest still sends it and whether a reply or timeout still acts on it. createRequest
	 * and recycleRequest refuse new entries once it holds 128.
	 */
	Map<Byte, RequestInformation> requestMap = new HashMap<>();
	
	
	/**
	 * Guards requestMap, requestCounter, networkIO and started. It is reentrant, so sendRetry and
	 * the handlers may call sendRequest without deadlocking.
	 */
	ReentrantLock lock = new ReentrantLock();
	
	private NetworkIO networkIO;
	private boolean started = false;
	
	public AsyncLanDeviceUtilsImpl() {
		senderId = new Random(System.currentTimeMillis()).nextInt() & 0x00ffffff;
	}
	
	@Override
	public void start(ResponseHandler responseHandler) {
		// Runs on every call; Security.addProvider leaves an already installed provider in place.
		// createCipher then looks its provider up by the name held in LanDeviceUtils.
		Security.addProvider(new BouncyCastleProvider());
		// Runs on a new thread, so start returns at once and the handler is called from that
		// thread. A second start while running only reports success again without creating a
		// second NetworkIO.
		new Thread(() -> {
			lock.lock();
			try {
				if (!started) {
					networkIO = new NetworkIO(senderId, this);
					started = true;
				}
				responseHandler.handle(new AsyncInitResponse());
			} catch (Exception e) {
				responseHandler.handle(new AsyncInitResponse(e));
			} finally {
				lock.unlock();
			}
		}).start();
	}
	
	@Override
	public void stop(ResponseHandler responseHandler) {
		// Mirrors start. Stopping when not started still reports an AsyncInitResponse; an
		// exception from networkIO.stop leaves started true and is passed to the handler.
		new Thread(() -> {
			lock.lock();
			try {
				if (started) {
					networkIO.stop();
					networkIO = null;
					started = false;
				}
				responseHandler.handle(new AsyncInitResponse());
			} catch (Exception e) {
				responseHandler.handle(new AsyncInitResponse(e));
			} finally {
				lock.unlock();
			}
		}).start();
	}
	
	/**
	 * Sends only while the exact same RequestInformation object is still registered under its
	 * counter. A placeholder returned by a full map, or a request that was already answered, timed
	 * out or replaced by a recycled copy, is silently not sent.
	 */
	private void sendRequest(RequestInformation requestInformation, UdpRequest udpRequest) {
		lock.lock();
		try {
			if (started) {
				if (requestMap.get(requestInformation.getRequestCounter()) == requestInformation) networkIO.sendRequest(requestInformation, udpRequest);
			} else {
				// A null handler is tolerated here only; the other paths call the handler
				// unconditionally.
				if (requestInformation.getResponseHandler() != null) {
					requestInformation.getResponseHandler().handle(new AsyncExceptionResponse(new IllegalStateException("AsyncLanDeviceUtils not started.")));
				}
			}
		} finally {
			lock.unlock();
		}
	}
	
	
	@Override
	public void identify(UdpDevice udpDevice, ResponseHandler<UdpDevice> responseHandler) {
		// Identify sets retries to 0, so a single timeout ends it, and the entry stays in
		// requestMap across replies so that several devices can answer it.
		RequestInformation requestInformation = createRequest(udpDevice, responseHandler, IDENTIFY_TIMEOUT);
		if (requestInformation != null) {
			requestInformation.setRetries(0);
			UdpRequest udpRequest = new UdpRequest(senderId, requestInformation.getRequestCounter(), getNonEmptyTypeString(udpDevice), getNonEmptySerialNumber(udpDevice), UdpOpcode.Identify);
			sendRequest(requestInformation, udpRequest);
		}
	}
	
	/**
	 * Discovery without a known device: a blank UdpDevice carries the type filter and reachability
	 * flags, and getNonEmptySerialNumber turns its missing serial into "*". A null or empty filter
	 * also becomes "*".
	 */
	void identify(ResponseHandler<UdpDevice> responseHandler, String deviceTypeFilter, int timeout, boolean broadcast, boolean multicast) {
		UdpDevice udpDevice = new UdpDevice();
		udpDevice.setType(deviceTypeFilter);
		udpDevice.setReachableByBroadcast(broadcast);
		udpDevice.setReachableByMulticast(multicast);
		RequestInformation requestInformation = createRequest(udpDevice, responseHandler, timeout);
		if (requestInformation != null) {
			requestInformation.setRetries(0);
			UdpRequest udpRequest = new UdpRequest(senderId, requestInformation.getRequestCounter(), getNonEmptyTypeString(udpDevice), getNonEmptySerialNumber(udpDevice), UdpOpcode.Identify);
			sendRequest(requestInformation, udpRequest);
		}
	}
	
	@Override
	public void startApplication(UdpDevice udpDevice, ResponseHandler<UdpDevice> responseHandler) {
		// A device whose type already ends in "App" is reported as done without any network
		// traffic; a null type always goes to the device.
		if (udpDevice.getType() != null && udpDevice.getType().endsWith(APPLICATION_SUFFIX)) {
			responseHandler.handle(new FinalAsyncResponse(udpDevice));
			return;
		}
		// Uses 2000 instead of DEFAULT_REQUEST_TIMEOUT. A successful reply leads to
		// handleEnterBootloaderOrApplication, which re-identifies the device.
		RequestInformation requestInformation = createRequest(udpDevice, responseHandler, 2000);
		if (requestInformation != null) {
			UdpRequest udpRequest = new UdpRequest(senderId, requestInformation.getRequestCounter(), getNonEmptyTypeString(udpDevice), getNonEmptySerialNumber(udpDevice), UdpOpcode.EnterApplication);
			sendRequest(requestInformation, udpRequest);
		}
	}

	@Override
	public void startBootloader(UdpDevice udpDevice, ResponseHandler<UdpDevice> responseHandler) {
		// Same short-circuit as startApplication, but for types ending in "Bl".
		if (udpDevice.getType() != null && udpDevice.getType().endsWith(BOOTLOADER_SUFFIX)) {
			responseHandler.handle(new FinalAsyncResponse(udpDevice));
			return;
		}
		RequestInformation requestInformation = createRequest(udpDevice, responseHandler, 2000);
		if (requestInformation != null) {
			UdpRequest udpRequest = new UdpRequest(senderId, requestInformation.getRequestCounter(), getNonEmptyTypeString(udpDevice), getNonEmptySerialNumber(udpDevice), UdpOpcode.EnterBootloader);
			sendRequest(requestInformation, udpRequest);
		}
	}

	@Override
	public void getRuntimeIPConfiguration(UdpDevice udpDevice, ResponseHandler<UdpDevice> responseHandler) {
		RequestInformation requestInformation = createRequest(udpDevice, responseHandler, DEFAULT_REQUEST_TIMEOUT);
		UdpRequest udpRequest = new UdpRequest(senderId, requestInformation.getRequestCounter(), getNonEmptyTypeString(udpDevice), getNonEmptySerialNumber(udpDevice), UdpOpcode.GetNetworkAddress);
		sendRequest(requestInformation, udpRequest);
	}

	@Override
	public void getIPConfiguration(UdpDevice udpDevice, ResponseHandler<UdpDevice> responseHandler) {
		RequestInformation requestInformation = createRequest(udpDevice, responseHandler, DEFAULT_REQUEST_TIMEOUT);
		UdpRequest udpRequest = new UdpRequest(senderId, requestInformation.getRequestCounter(), getNonEmptyTypeString(udpDevice), getNonEmptySerialNumber(udpDevice), UdpOpcode.GetConfig);
		sendRequest(requestInformation, udpRequest);
	}

	@Override
	public void setIPConfiguration(UdpDevice udpDevice, IPConfiguration ipConfiguration, ResponseHandler<UdpDevice> responseHandler) {
		RequestInformation requestInformation = createRequest(udpDevice, responseHandler, DEFAULT_REQUEST_TIMEOUT);
		// The configuration is kept on the request because handleSetConfig stores this object, not
		// the reply payload, into the device once the device acknowledges it.
		requestInformation.setSetIPConfiguration(ipConfiguration);
		UdpRequest udpRequest = new UdpRequest(senderId, requestInformation.getRequestCounter(), getNonEmptyTypeString(udpDevice), getNonEmptySerialNumber(udpDevice), UdpOpcode.SetConfig, ipConfiguration.toBytes());
		sendRequest(requestInformation, udpRequest);
	}

	@Override
	public void getTestStatus(UdpDevice udpDevice, ResponseHandler<UdpDevice> responseHandler) {
		RequestInformation requestInformation = createRequest(udpDevice, responseHandler, DEFAULT_REQUEST_TIMEOUT);
		UdpRequest udpRequest = new UdpRequest(senderId, requestInformation.getRequestCounter(),getNonEmptyTypeString(udpDevice), getNonEmptySerialNumber(udpDevice), UdpOpcode.GetTestStatus);
		sendRequest(requestInformation, udpRequest);
	}

	@Override
	public void setTestStatus(UdpDevice udpDevice, byte teststatus, ResponseHandler<UdpDevice> responseHandler) {
		RequestInformation requestInformation = createRequest(udpDevice, responseHandler, DEFAULT_REQUEST_TIMEOUT);
		UdpRequest udpRequest = new UdpRequest(senderId, requestInformation.getRequestCounter(), getNonEmptyTypeString(udpDevice), getNonEmptySerialNumber(udpDevice), UdpOpcode.SetTestStatus, new byte[] {teststatus});
		sendRequest(requestInformation, udpRequest);
	}

	@Override
	public void getDeviceConfigurationParameterDescription(UdpDevice udpDevice, ResponseHandler<UdpDevice> responseHandler) {
		RequestInformation requestInformation = createRequest(udpDevice, responseHandler, DEFAULT_REQUEST_TIMEOUT);
		UdpRequest getDeviceConfigurationStructureRequest = new UdpRequest(senderId, requestInformation.getRequestCounter(), getNonEmptyTypeString(udpDevice), getNonEmptySerialNumber(udpDevice), UdpOpcode.GetDeviceSpecificConfigStructure);
		sendRequest(requestInformation, getDeviceConfigurationStructureRequest);
	}
	
	@Override
	public void getDeviceConfigurationParameter(UdpDevice udpDevice, String parameterId, ResponseHandler<UdpDevice> responseHandler) {
		RequestInformation requestInformation = createRequest(udpDevice, responseHandler, DEFAULT_REQUEST_TIMEOUT);
		UdpRequest getDeviceConfigurationRequest = new UdpRequest(senderId, requestInformation.getRequestCounter(), getNonEmptyTypeString(udpDevice), getNonEmptySerialNumber(udpDevice), UdpOpcode.GetDeviceSpecificConfig, parameterId.getBytes());
		sendRequest(requestInformation, getDeviceConfigurationRequest);
	}

	@Override
	public void setDeviceConfigurationParameter(UdpDevice udpDevice, Map<String, Object> newValues, ResponseHandler<UdpDevice> responseHandler) {
		
		// Values of these data types are left out of the plain payload; the device can only
		// receive them in the encrypted resend, which re-encodes the full newValues.
		Set<DeviceConfigurationParameter.DataType> encryptionOnlyDataTypes = new HashSet<>();
		encryptionOnlyDataTypes.add(DeviceConfigurationParameter.DataType.STRINGENC);
		
		// Send only the non critical values unencrypted (passwords only get encrypted not send)
		// ------------------------------------------------------------------------------------
		Map<String, Object> nonCriticalValues = new HashMap<>();
		for (Map.Entry<String, Object> parameter : newValues.entrySet()) {
			// Every key must have a description from an earlier
			// getDeviceConfigurationParameterDescription. An unknown key ends the call with a
			// failure response before any request is registered.
			DeviceConfigurationParameter parameterDescription = udpDevice.getConfigurationParameterDescriptions().get(parameter.getKey());
			if (parameterDescription == null) { // no such parameter on the device
				responseHandler.handle(new FinalAsyncFailureResponse(udpDevice));
				return;
			}
			if (!encryptionOnlyDataTypes.contains(parameterDescription.getDataType())) {
				nonCriticalValues.put(parameter.getKey(), parameter.getValue());
			}
		}
		byte[] nonCriticalValueBytes = DeviceConfigurationEncoder.getParameterBytes(udpDevice.getConfigurationParameterDescriptions(), nonCriticalValues);
		DeviceConfigurationEncoder.getParameterBytes(udpDevice.getConfigurationParameterDescriptions(), newValues);

		RequestInformation requestInformation = createRequest(udpDevice, responseHandler, DEFAULT_REQUEST_TIMEOUT);
		// The full map, including the STRINGENC values, stays on the request: resendEncrypted
		// encodes it again on return code 3, and handleSetDeviceSpecificConfig copies it into the
		// device on success.
		requestInformation.setSetDeviceSpecificConfigValues(newValues);
		// Passes the device's own type and serial number without the "*" substitution used by the
		// other requests.
		UdpRequest udpRequest = new UdpRequest(senderId, requestInformation.getRequestCounter(), udpDevice.getType(), udpDevice.getSerialNumber(), UdpOpcode.SetDeviceSpecificConfig, nonCriticalValueBytes);
		sendRequest(requestInformation, udpRequest);
	}
	

	public void getAllDeviceConfigurationParameters(UdpDevice udpDevice, ResponseHandler<UdpDevice> responseHandler) {
		// Passes "*" as the parameter id, so the reply goes through handleGetDeviceSpecificConfig
		// like any single-parameter read.
		getDeviceConfigurationParameter(udpDevice, "*", responseHandler);
	}

	@Override
	public void startReboot(UdpDevice udpDevice, ResponseHandler<UdpDevice> responseHandler) {
		RequestInformation requestInformation = createRequest(udpDevice, responseHandler, DEFAULT_REQUEST_TIMEOUT);
		UdpRequest udpRequest = new UdpRequest(senderId, requestInformation.getRequestCounter(), getNonEmptyTypeString(udpDevice), getNonEmptySerialNumber(udpDevice), UdpOpcode.Reboot);
		sendRequest(requestInformation, udpRequest);
	}

	@Override
	public void startFacotryReset(UdpDevice udpDevice, ResponseHandler<UdpDevice> responseHandler) {
		RequestInformation requestInformation = createRequest(udpDevice, responseHandler, DEFAULT_REQUEST_TIMEOUT);
		UdpRequest udpRequest = new UdpRequest(senderId, requestInformation.getRequestCounter(), getNonEmptyTypeString(udpDevice), getNonEmptySerialNumber(udpDevice), UdpOpcode.FactoryReset);
		sendRequest(requestInformation, udpRequest);
	}

	@Override
	public byte[] sendProductionTestCommand(UdpDevice udpDevice, byte[] commandData, ResponseHandler<UdpDevice> responseHandler) {
		// Not implemented.
		return new byte[] {};
	}

	@Override
	public void keyExchange(UdpDevice udpDevice, byte[] newAesKey, ResponseHandler<UdpDevice> responseHandler) {
		RequestInformation requestInformation = createRequest(udpDevice, responseHandler, DEFAULT_REQUEST_TIMEOUT);
		// The new key is kept on the request and travels through recycleRequest into the
		// KeyExchange step. UdpDevice.setAesKey is only called after that step is acknowledged.
		requestInformation.setKeyExchangeNewAesKey(newAesKey);
		UdpRequest udpRequest = new UdpRequest(senderId, requestInformation.getRequestCounter(), getNonEmptyTypeString(udpDevice), getNonEmptySerialNumber(udpDevice), UdpOpcode.InitKeyExchange);
		sendRequest(requestInformation, udpRequest);
	}
	
	@Override
	public void firmwareUpdate(UdpDevice udpDevice, String firmwarefileName, ResponseHandler<UdpDevice> responseHandler) {
		try {
			// Construct handler with filename
			FirmwareUpdateHandler firmwareUpdateHandler = new FirmwareUpdateHandler(firmwarefileName);
			RequestInformation requestInformation = createRequest(udpDevice, responseHandler, DEFAULT_REQUEST_TIMEOUT);
			requestInformation.setFirmwareUpdateHandler(firmwareUpdateHandler);
			UdpRequest initFirmwareUpdateRequest = new UdpRequest(senderId, requestInformation.getRequestCounter(), getNonEmptyTypeString(udpDevice), getNonEmptySerialNumber(udpDevice), UdpOpcode.InitUpdate);
			sendRequest(requestInformation, initFirmwareUpdateRequest);
		} catch (Exception e) {
			responseHandler.handle(new AsyncExceptionResponse(e));
		}
	}

	@Override
	public void onUdpResponseReceived(UdpResponse udpResponse, SocketType socketType, InetAddress udpDeviceAddress, String interfaceName) {
		// Each datagram gets its own thread, so replies that arrive on several sockets at once can
		// be handled in parallel; this is why requestMap is locked and updateReceiveInformation is
		// synchronized.
		new Thread(()-> {
			try {
				if (senderId == udpResponse.getSenderId()) {
					RequestInformation requestInformation = null;
					byte responseOpCode = udpResponse.getOpcode();
					
					lock.lock();
					try {
						// Identify replies only look the entry up, because any number of devices
						// may answer one broadcast. All other replies remove it so that a
						// duplicate reply finds nothing.
						if (UdpOpcode.Identify.toByte() == responseOpCode) {
							requestInformation = requestMap.get(udpResponse.getSenderCounter());
						} else {
							// Removal happens before the opcode check below, so a reply with this
							// counter but another opcode still ends the request, and the later
							// timeout finds no entry.
							requestInformation = requestMap.remove(udpResponse.getSenderCounter());
						}
					} finally {
						lock.unlock();
					}
					
					if (requestInformation != null) {
						boolean handle = false;
						UdpOpcode requestOpCode = requestInformation.getUdpRequest().getOpcode();
						// Encrypted requests may be answered with Crypt or with the plain opcode.
						// In the second case the reply must match the opcode recorded for the
						// encrypted resend; requestOpCode is replaced by it so the identify flag
						// below sees the real operation.
						if (UdpOpcode.Crypt == requestOpCode) {
							if (UdpOpcode.Crypt.toByte() == udpResponse.getOpcode()) {
								handle = true;
							} else {
								UdpOpcode originalCode = requestInformation.getEncryptedResendOriginalOpCode();
								requestOpCode = originalCode != null ? originalCode : UdpOpcode.Crypt;
								handle = requestOpCode.toByte() == udpResponse.getOpcode();
							}
						} else  {
							handle = requestOpCode.toByte() == udpResponse.getOpcode();
						}
						
						if (handle) {
							updateReceiveInformation(requestInformation.getUdpDevice(), socketType, interfaceName, udpDeviceAddress, requestOpCode == UdpOpcode.Identify);
							handleResponse(requestInformation, udpResponse);
						}
					} 
				} else {
					System.out.println("Received message, but it's not for us.");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
	}
	
	@Override
	public void onUdpResponseTimelimitReached(RequestInformation requestInformation, boolean unicast, boolean broadcast, boolean multicast) {

		
		// An identify without an expected suffix has no failure case: its timeout is the normal
		// end of discovery and is reported as a final response with a null device.
		if (UdpOpcode.Identify == requestInformation.getUdpRequest().getOpcode() && 
				(requestInformation.getExpectedIdentifyResultSuffix() == null || requestInformation.getExpectedIdentifyResultSuffix().isEmpty())) {
			// Intentionally there was no reply from the devices...
			
			RequestInformation openRequestInformation = null;
			lock.lock();
			try {
				openRequestInformation = requestMap.remove(requestInformation.getRequestCounter());
			} finally {
				lock.unlock();
			}
			// Null means a reply or handleIdentifyResponse already consumed the entry, so the
			// timeout is ignored.
			if (openRequestInformation != null) {
				openRequestInformation.getResponseHandler().handle(new FinalAsyncResponse(null));
			}
		} else {
		
			RequestInformation openRequestInformation = null;
			lock.lock();
			try {
				openRequestInformation = requestMap.remove(requestInformation.getRequestCounter()); 
			} finally {
				lock.unlock();
			}
			
			if (openRequestInformation != null) {
				System.out.println("Got timeout for request " + requestInformation.getRequestCounter());
				// Retries count down one per timeout. With retries = 2 the request is sent three
				// times, and only the third timeout marks the device unreachable.
				if (requestInformation.getRetries() > 0) {
					sendRetry(requestInformation);
				} else {
					// No retries left. Unreachable
					UdpDevice udpDevice = requestInformation.getUdpDevice();
					// Clears only the reachability flags for the transports the expired request
					// used, and forgets the interface so that a later attempt does not reuse it.
					if(unicast) {
						udpDevice.setReachableByUnicast(false);
						udpDevice.setNetworkInterface(null);
					}
					if(broadcast) {
						udpDevice.setReachableByBroadcast(false);
						udpDevice.setNetworkInterface(null);
					}
					if(multicast) {
						udpDevice.setReachableByMulticast(false);
						udpDevice.setNetworkInterface(null);
					}
					openRequestInformation.getResponseHandler().handle(new AsyncExceptionResponse(new NoReplyException()));
				}
			}
		}
	}

	/**
	 * Re-registers the same object under its old counter, so sendRequest's identity check passes
	 * and a late reply to an earlier attempt still matches.
	 */
	private void sendRetry(RequestInformation requestInformation) {
		// Resend with the same sender counter.
		lock.lock();
		try {
			requestMap.put(requestInformation.getRequestCounter(), requestInformation);
		} finally {
			lock.unlock();
		}
		// The retry count is decremented before sending and never falls below 0.
		requestInformation.setRetries(Math.max(0, requestInformation.getRetries() - 1));
		sendRequest(requestInformation, requestInformation.getUdpRequest());
	}

	private RequestInformation createRequest(UdpDevice udpDevice, ResponseHandler<UdpDevice> responseHandler, int timeout) {
		lock.lock();
		try {
			// At 128 open requests the handler immediately gets an exception response. The
			// returned object is still usable by callers but fails sendRequest's identity check.
			if (requestMap.size() >= 128) {
				responseHandler.handle(new AsyncExceptionResponse(new MaxRequestCountExceededException()));
				return new RequestInformation(requestCounter, udpDevice, responseHandler, timeout); // not registered: never sent
			}
			requestCounter++;
			RequestInformation requestInformation = new RequestInformation(requestCounter, udpDevice, responseHandler, timeout);
			requestMap.put(requestCounter, requestInformation);
			return requestInformation;
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Replaces an answered request by a new one under a fresh counter, carrying the state of the
	 * old one, for multi-step exchanges (key exchange, encrypted resend, firmware frames). The old
	 * counter is dropped first so that a late reply to it is ignored.
	 */
	private RequestInformation recycleRequest(RequestInformation requestInformation) {
		lock.lock();
		try {
			requestMap.remove(requestInformation.getRequestCounter()); // the copy replaces it
			// This check comes after the removal, so recycling never pushes the count above what
			// it was before.
			if (requestMap.size() >= 128) {
				requestInformation.getResponseHandler().handle(new AsyncExceptionResponse(new MaxRequestCountExceededException()));
				return new RequestInformation(requestCounter, requestInformation); // not registered: never sent
			}
			requestCounter++;
			RequestInformation copy = new RequestInformation(requestCounter, requestInformation);
			requestMap.put(requestCounter, copy);
			return copy;
		} finally {
			lock.unlock();
		}
	}
	
	private void handleResponse(RequestInformation requestInformation, UdpResponse udpResponse) {
		boolean handle = false;
		// 0 ends the request as a failure; 1 and 2 continue to the opcode dispatch below; 3 means
		// the device wants the request encrypted; any other code produces no callback.
		switch (udpResponse.getReturnCode()) {
		case 0:
			requestInformation.getResponseHandler().handle(new FinalAsyncFailureResponse(requestInformation.getUdpDevice()));
			break;
		case 1:
		case 2:
			handle = true;
			// Marks the key as proved only after an encrypted request was accepted; plain
			// successes leave the flag alone.
			if (requestInformation.isEncrypted()) {
				// First encrypted return code validates the key.
				requestInformation.getUdpDevice().setAesKeyProved(true);
			}
			break;
		case 3:
			// Return code 3 on a request that was already encrypted would otherwise loop
			// resending; it ends as a failure instead.
			if (requestInformation.isEncrypted()) {
				// the encrypted request is denied as well: the key is wrong or missing
				requestInformation.getResponseHandler().handle(new FinalAsyncFailureResponse(requestInformation.getUdpDevice()));
				break;
			}
			resendEncrypted(requestInformation, udpResponse);
			break;
		default:
			break;
		}
		
		if (handle) {
			try {
				UdpOpcode udpOpcode = UdpOpcode.fromByte(udpResponse.getOpcode());
				// A Crypt reply carries no operation of its own, so it is routed by the opcode
				// saved when the request was resent encrypted. If none was saved it is dropped.
				if (UdpOpcode.Crypt == udpOpcode) {
					udpOpcode = requestInformation.getEncryptedResendOriginalOpCode();
				}
				if (udpOpcode != null) {
					switch (udpOpcode) {
					case Identify:
						handleIdentifyResponse(requestInformation, udpResponse);
						break;
					case SetConfig:
						handleSetConfig(requestInformation, udpResponse);
						break;
					case GetNetworkAddress:
						handleGetNetworkAddress(requestInformation, udpResponse);
						break;
					case GetConfig:
						handleGetConfig(requestInformation, udpResponse);
						break;
					// Stores the new key only after the device accepted it, then falls through
					// into Reboot to send the final response.
					case KeyExchange:
						requestInformation.getUdpDevice().setAesKey(requestInformation.getKeyExchangeNewAesKey());
					case Reboot:
						requestInformation.getResponseHandler().handle(new FinalAsyncResponse(requestInformation.getUdpDevice()));
						break;
					case EnterApplication:
						handleEnterBootloaderOrApplication(requestInformation, udpResponse, APPLICATION_SUFFIX);
						break;
					case EnterBootloader:
						handleEnterBootloaderOrApplication(requestInformation, udpResponse, BOOTLOADER_SUFFIX);
						break;
					case InitUpdate:
					case WriteUpdate:
						handleUpdateResponse(requestInformation, udpResponse);
						break;
					case GetTestStatus:
					case SetTestStatus:
						handleGetNSetTeststatus(requestInformation, udpResponse);
						break;
					case FactoryReset:
						handleFactoryReset(requestInformation, udpResponse);
						break;
					case InitKeyExchange:
						handleInitKeyExchange(requestInformation, udpResponse);
						break;
					case GetDeviceSpecificConfigStructure:
						handleGetDeviceSpecificConfigDescription(requestInformation, udpResponse);
						break;
					case GetDeviceSpecificConfig:
						handleGetDeviceSpecificConfig(requestInformation, udpResponse);
						break;
					case SetDeviceSpecificConfig:
						handleSetDeviceSpecificConfig(requestInformation, udpResponse);
						break;
					default:
						break;
					}
				}
			} catch (Exception e) {
				requestInformation.getResponseHandler().handle(new AsyncExceptionResponse(e));
			}
		}
	}
	
	/**
	 * Synchronized on this instance rather than taking lock, because several reply threads may
	 * update the same UdpDevice for answers to one request.
	 */
	private synchronized void updateReceiveInformation(UdpDevice udpDevice, SocketType socketType, String interfaceName, InetAddress udpDeviceInetAddress, boolean identify) {
		if (udpDevice != null) {
			// an answer by broadcast ("ANY") must not hide the interface that a multicast answer named
			if (!"ANY".equals(interfaceName) || udpDevice.getNetworkInterface() == null) {
				udpDevice.setNetworkInterface(interfaceName);
			}
			switch (socketType) {
			case BROADCAST:
				udpDevice.setReachableByBroadcast(true);
				break;
			case MULTICAST:
				udpDevice.setReachableByMulticast(true);
				break;
			case UNICAST:
				udpDevice.setReachableByUnicast(true);
				// A unicast answer also records the sender address, so later requests can reach
				// this device directly.
				udpDevice.setIdentifyAddress(udpDeviceInetAddress);
				break;
			default:
				break;
			}
			// For identify the address is stored whatever socket carried the answer.
			if (identify) {
				udpDevice.setIdentifyAddress(udpDeviceInetAddress);
			}
		}
	}

	private void handleSetDeviceSpecificConfig(RequestInformation requestInformation, UdpResponse udpResponse) {
		// Just store the sent values in our device.
		UdpDevice udpDevice = requestInformation.getUdpDevice();
		// Stores the values that were sent, not values read back from the device.
		udpDevice.setConfigurationParameter(requestInformation.getSetDeviceSpecificConfigValues());
		requestInformation.getResponseHandler().handle(new FinalAsyncResponse(udpDevice));
	}

	private void handleGetDeviceSpecificConfigDescription(RequestInformation requestInformation,UdpResponse udpResponse) {
		UdpDevice udpDevice = requestInformation.getUdpDevice();
		try {
			String parameterString = new String(udpResponse.getPayload());
			Map<String, DeviceConfigurationParameter> parameters = new HashMap<>();
			// The payload is a ";"-separated list and each element needs a ",". For example
			// "a,..;;b,.." yields two descriptions, while the empty middle element is skipped.
			for (String parameter : parameterString.split(";")) {
				if (parameter != null && !parameter.isEmpty() && parameter.contains(",")) {
					try {
						DeviceConfigurationParameter deviceConfigurationParameter = new DeviceConfigurationParameter(parameter);
						// A repeated id keeps the later description.
						parameters.put(deviceConfigurationParameter.getId(), deviceConfigurationParameter);
					} catch (Exception ex) {
						// One of the parameters failed to parse, anyhow we want to proceed, not to fail.
						requestInformation.getResponseHandler().handle(new AsyncExceptionResponse(ex));
					}
				}
			}
			// Replaces any earlier description map as a whole.
			udpDevice.setConfigurationParameterDescriptions(parameters);
			requestInformation.getResponseHandler().handle(new FinalAsyncResponse(udpDevice));
		} catch (Exception e) {
			requestInformation.getResponseHandler().handle(new AsyncExceptionResponse(e));
		}
	}

	private void handleGetDeviceSpecificConfig(RequestInformation requestInformation, UdpResponse udpResponse) {
		try {
			UdpDevice udpDevice = requestInformation.getUdpDevice();

			// Decoding depends on the descriptions stored by an earlier
			// getDeviceConfigurationParameterDescription.
			Map<String, Object> parameterValues = DeviceConfigurationEncoder.getParameterValues(udpDevice.getConfigurationParameterDescriptions(), udpResponse.getPayload());
			udpDevice.setConfigurationParameter(parameterValues);
			requestInformation.getResponseHandler().handle(new FinalAsyncResponse(udpDevice));
		} catch (Exception e) {
			requestInformation.getResponseHandler().handle(new AsyncExceptionResponse(e));
		}
	}

	private void handleInitKeyExchange(RequestInformation requestInformation, UdpResponse udpResponse) {
		// The InitKeyExchange reply is consumed; a recycled request under a new counter carries
		// the actual KeyExchange.
		RequestInformation nextRequestInformation = recycleRequest(requestInformation);
		// The key is sent encrypted only if the recycled request carries a cipher; otherwise it
		// goes in plain.
		nextRequestInformation.setEncrypted(nextRequestInformation.getCipher() != null);
		// Recording KeyExchange lets a Crypt reply be dispatched to the KeyExchange case, which
		// stores the new key.
		nextRequestInformation.setEncryptedResendOriginalOpCode(UdpOpcode.KeyExchange);
		UdpRequest keyExRequest = nextRequestInformation.getCipher() == null ? new UdpRequest(senderId, nextRequestInformation.getRequestCounter(), getNonEmptyTypeString(requestInformation.getUdpDevice()), getNonEmptySerialNumber(requestInformation.getUdpDevice()), UdpOpcode.KeyExchange, requestInformation.getKeyExchangeNewAesKey())
				: new UdpRequest(senderId, nextRequestInformation.getRequestCounter(), getNonEmptyTypeString(requestInformation.getUdpDevice()), getNonEmptySerialNumber(requestInformation.getUdpDevice()), UdpOpcode.KeyExchange, requestInformation.getKeyExchangeNewAesKey(), nextRequestInformation.getCipher());
		sendRequest(nextRequestInformation, keyExRequest);
	}

	private void handleUpdateResponse(RequestInformation requestInformation, UdpResponse udpResponse) {
		FirmwareUpdateHandler firmwareUpdateHandler = requestInformation.getFirmwareUpdateHandler();
		// When no frame is left, the last acknowledged write completes the update with a final
		// response.
		if (firmwareUpdateHandler.hasNexFrameData()) {
			try {
				if (requestInformation.isEncrypted()) {
					
					// For an encrypted resend the operation is the one recorded at resend time,
					// not the Crypt opcode on the request.
					UdpOpcode opCode = (UdpOpcode.Crypt == requestInformation.getUdpRequest().getOpcode()) ? requestInformation.getEncryptedResendOriginalOpCode() : requestInformation.getUdpRequest().getOpcode();
					// The first encrypted frame after InitUpdate reuses the IV of the cipher that
					// sent InitUpdate. Every later frame takes the first 16 bytes of the device's
					// reply as the new IV, so each frame needs a fresh cipher.
					byte[] iv = UdpOpcode.InitUpdate == opCode ? ByteArrayUtils.readBytes(requestInformation.getCipher().getIV(), 0, 16) : ByteArrayUtils.readBytes(udpResponse.getPayload(), 0, 16);
					
					Cipher cipher = createCipher(requestInformation.getUdpDevice().getAesKey(), iv);
					RequestInformation nextRequestInformation = recycleRequest(requestInformation);
					// Encrypted frames get the default retry count and a 2500 timeout, and are
					// marked WriteUpdate so Crypt replies route back here.
					nextRequestInformation.setRetries(RequestInformation.DEFAULT_RETRIES);
					nextRequestInformation.setCipher(cipher);
					nextRequestInformation.setEncrypted(true);
					nextRequestInformation.setEncryptedResendOriginalOpCode(UdpOpcode.WriteUpdate);
					nextRequestInformation.setTimeout(2500);
					UdpRequest request = new UdpRequest(senderId, nextRequestInformation.getRequestCounter(), getNonEmptyTypeString(requestInformation.getUdpDevice()), getNonEmptySerialNumber(requestInformation.getUdpDevice()), UdpOpcode.WriteUpdate, firmwareUpdateHandler.getNextFrameData(), cipher);
					sendRequest(nextRequestInformation, request);
				} else {
					// The answered entry was already removed on receipt, so the plain path simply
					// registers a fresh request and hands it the same FirmwareUpdateHandler to
					// continue where it left off.
					RequestInformation nextRequestInformation = createRequest(requestInformation.getUdpDevice(), requestInformation.getResponseHandler(), DEFAULT_REQUEST_TIMEOUT);
					nextRequestInformation.setFirmwareUpdateHandler(firmwareUpdateHandler);
					UdpRequest request = new UdpRequest(senderId, nextRequestInformation.getRequestCounter(), getNonEmptyTypeString(requestInformation.getUdpDevice()), getNonEmptySerialNumber(requestInformation.getUdpDevice()), UdpOpcode.WriteUpdate, firmwareUpdateHandler.getNextFrameData());
					sendRequest(nextRequestInformation, request);
				}
			} catch (Exception e) {
				requestInformation.getResponseHandler().handle(new AsyncExceptionResponse(e));
			}
		} else {
			requestInformation.getResponseHandler().handle(new FinalAsyncResponse(requestInformation.getUdpDevice()));
		}
	}

	private void handleFactoryReset(RequestInformation requestInformation, UdpResponse udpResponse) {
		UdpDevice udpDevice = requestInformation.getUdpDevice();
		// Reports a new device that carries only the serial number, since the previous type,
		// address and configuration no longer apply after the reset.
		UdpDevice resetDevice = new UdpDevice();
		resetDevice.setSerialNumber(udpDevice.getSerialNumber());
		requestInformation.getResponseHandler().handle(new FinalAsyncResponse(resetDevice));
	}

	private void handleGetNSetTeststatus(RequestInformation requestInformation, UdpResponse udpResponse) {
		UdpDevice udpDevice = requestInformation.getUdpDevice();
		// Reads the first payload byte; an empty payload throws, and handleResponse turns that
		// into an exception response.
		udpDevice.setTeststatus(udpResponse.getPayload()[0]);
		requestInformation.getResponseHandler().handle(new FinalAsyncResponse(udpDevice));
	}

	private void handleEnterBootloaderOrApplication(RequestInformation requestInformation, UdpResponse udpResponse, String expectedSuffix) {
		// First we wait some time, and then further requests will get us the results.
		try {
			// Waits START_BL_APP_WAIT_TIME (1000 ms) before identifying. An interrupt only cuts
			// the wait short.
			Thread.sleep(START_BL_APP_WAIT_TIME);
		} catch (InterruptedException e) {
		}
		
		UdpDevice udpDevice = requestInformation.getUdpDevice();

		// Turns the type into a wildcard: "ModelApp" has "App" at index 5, so the type becomes
		// "Model*" and matches the device after it switches mode. indexOf finds the first
		// occurrence, and index 0 or a missing suffix leaves the type unchanged.
		int index = getNonEmptyTypeString(udpDevice).indexOf(APPLICATION_SUFFIX);
		if (index < 0) {
			index = getNonEmptyTypeString(udpDevice).indexOf(BOOTLOADER_SUFFIX);
		}
		
		if (index > 0) {
			udpDevice.setType(udpDevice.getType().substring(0, index).concat("*"));
		}
		 
		// Identification of bootloader will timeout, when no device responds.
		RequestInformation newRequestInfo = createRequest(udpDevice, requestInformation.getResponseHandler(), DEFAULT_REQUEST_TIMEOUT);
		// 120 retries after the first send means up to 121 identify attempts before
		// NoReplyException, giving the device time to restart.
		newRequestInfo.setRetries(120);
		// A non-empty suffix makes this identify end on its first answer and, unlike discovery,
		// fail with NoReplyException on timeout.
		newRequestInfo.setExpectedIdentifyResultSuffix(expectedSuffix);
		UdpRequest request = new UdpRequest(senderId, newRequestInfo.getRequestCounter(), 
				getNonEmptyTypeString(requestInformation.getUdpDevice()), 
				getNonEmptySerialNumber(requestInformation.getUdpDevice()), 
				UdpOpcode.Identify);
		sendRequest(newRequestInfo, request);
	}

	private void handleGetConfig(RequestInformation requestInformation, UdpResponse udpResponse) throws UnknownHostException {
		UdpDevice udpDevice = requestInformation.getUdpDevice();
		IPConfiguration ipc = new IPConfiguration(udpResponse.getPayload());
		udpDevice.setIpConfiguration(ipc);
		
		requestInformation.getResponseHandler().handle(new FinalAsyncResponse(udpDevice));
	}

	private void handleGetNetworkAddress(RequestInformation requestInformation, UdpResponse udpResponse) throws UnknownHostException {
		UdpDevice udpDevice = requestInformation.getUdpDevice();
		RuntimeIPConfiguration rip = new RuntimeIPConfiguration(udpResponse.getPayload());
		udpDevice.setRuntimeIPConfiguration(rip);
		// Needs networkIO, so this only works between start and stop. Reachability is computed
		// from the new runtime address against the local network infos.
		udpDevice.setReachableByUnicast(LanDeviceUtils.isReachableByUnicast(udpDevice, networkIO.getNetworkInfos()));
		
		requestInformation.getResponseHandler().handle(new FinalAsyncResponse(udpDevice));
	}

	private void handleIdentifyResponse(RequestInformation requestInformation, UdpResponse udpResponse) {
		
		String expectedSuffix = requestInformation.getExpectedIdentifyResultSuffix();
		if (expectedSuffix != null && !expectedSuffix.isEmpty()) {

			// Checking both id's: BOOTLOADER_SUFFIX / APPLICATION_SUFFIX
			lock.lock();
			try {
				// The two-argument remove succeeds only for this exact entry, so exactly one of
				// several concurrent identical answers proceeds and the rest return.
				if (!requestMap.remove(requestInformation.getRequestCounter(), requestInformation)) return; // a copy of the answer (other socket) came first
			} finally {
				lock.unlock();
			}	
			
			UdpDevice udpDevice = requestInformation.getUdpDevice();
			LanDeviceUtils.copyIdentifyInformationIntoUdpDevice(udpDevice, udpResponse);
			
			boolean success = false;
			// The answer counts as success only if the reported type ends with the expected
			// suffix. For example, expecting "Bl" and receiving a type ending in "App" gives a
			// failure response.
			if (APPLICATION_SUFFIX.equals(expectedSuffix) && udpDevice.getType().endsWith(APPLICATION_SUFFIX)) {
					success = true;
			} else if(BOOTLOADER_SUFFIX.equals(expectedSuffix) && udpDevice.getType().endsWith(BOOTLOADER_SUFFIX)) {
				success = true;
			}

			if (success) {
				requestInformation.getResponseHandler().handle(new FinalAsyncResponse(udpDevice));
			} else {
				requestInformation.getResponseHandler().handle(new FinalAsyncFailureResponse(udpDevice));
			}
		} else {
			// Identify from a device, will come back multiple times...
			// Result should be propagated to user.
			UdpDevice returnDev = new UdpDevice();
			LanDeviceUtils.copyIdentifyInformationIntoUdpDevice(returnDev, udpResponse);
			synchronized (requestInformation) { // answers arrive on several sockets at once
			// Duplicate answers from the same device, such as one per socket, are propagated only
			// once, as intermediate responses; the final response comes from the timeout.
			if (!requestInformation.isIdentifyAlreadyPropagetedForDevice(returnDev)) {
				requestInformation.addIdentifyPropagetedDevice(returnDev);
				requestInformation.getResponseHandler().handle(new IntermediateAsyncResponse(returnDev));
			}
			}
		}
	}

	private void handleSetConfig(RequestInformation requestInformation, UdpResponse udpResponse) throws UnknownHostException {
		UdpDevice udpDevice = requestInformation.getUdpDevice();
		// Uses the configuration the caller sent, not anything from the reply payload.
		udpDevice.setIpConfiguration(requestInformation.getSetIPConfiguration());
		requestInformation.getResponseHandler().handle(new FinalAsyncResponse(udpDevice));
	}
	
	private Cipher createCipher(byte[] aesKey, byte[] iv) throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException, InvalidKeyException{
		Cipher cipher = Cipher.getInstance(LanDeviceUtils.ALGORITHM_AES, LanDeviceUtils.SECURITY_PROVIDER);
		SecretKeySpec skeySpec = new SecretKeySpec(aesKey, LanDeviceUtils.SECRET_KEY_TYPE);
		AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
		// Always initialises for encryption; the IV is the one the device supplied or the previous
		// cipher's IV, depending on the caller.
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, paramSpec);
		return cipher;
	}

	private void resendEncrypted(RequestInformation requestInformation, UdpResponse response) {
		// The device's return code 3 reply carries the IV to use in its first 16 bytes.
		byte[] iv = ByteArrayUtils.readBytes(response.getPayload(), 0, 16);
		UdpDevice udpDevice = requestInformation.getUdpDevice();
		try {
			Cipher cipher = createCipher(requestInformation.getUdpDevice().getAesKey(), iv);
			RequestInformation newRequestInformation = recycleRequest(requestInformation);
			newRequestInformation.setEncrypted(true);
			newRequestInformation.setCipher(cipher);
			// For device-specific configuration the payload is re-encoded from the full value map,
			// so values that were held back from the plain request are sent only in this encrypted
			// form.
			byte[] payload = UdpOpcode.SetDeviceSpecificConfig == requestInformation.getUdpRequest().getOpcode() ? DeviceConfigurationEncoder.getParameterBytes(udpDevice.getConfigurationParameterDescriptions(), requestInformation.getSetDeviceSpecificConfigValues()) : requestInformation.getUdpRequest().getPayload();
			UdpRequest udpRequest = new UdpRequest(senderId, newRequestInformation.getRequestCounter(), getNonEmptyTypeString(udpDevice), getNonEmptySerialNumber(udpDevice), requestInformation.getUdpRequest().getOpcode(), payload, newRequestInformation.getCipher());
			// Recorded so onUdpResponseReceived accepts a plain reply with this opcode and
			// handleResponse can dispatch a Crypt reply.
			newRequestInformation.setEncryptedResendOriginalOpCode(requestInformation.getUdpRequest().getOpcode());
			sendRequest(newRequestInformation, udpRequest);
		} catch (Exception e) {
			e.printStackTrace();
			requestInformation.getResponseHandler().handle(new AsyncExceptionResponse(e));
		}
	}


	/**
	 * Null device, null type and empty type all become "*".
	 */
	private String getNonEmptyTypeString(UdpDevice udpDevice) {
		return (udpDevice == null || (udpDevice.getType() == null || udpDevice.getType().isEmpty())) ?  "*" : udpDevice.getType();
	}

	/**
	 * Same substitution for the serial number.
	 */
	private String getNonEmptySerialNumber(UdpDevice udpDevice) {
		return (udpDevice == null || (udpDevice.getSerialNumber() == null || udpDevice.getSerialNumber().isEmpty())) ? "*" : udpDevice.getSerialNumber();
	}
	
	/**
	 * Requires start to have been called, since networkIO is null otherwise. Returns the first
	 * info with exactly this interface name, or null if none matches.
	 */
	public NetworkInfo getNetworkInterface(String name) {
		for(NetworkInfo netInfo : networkIO.getNetworkInfos()) {
			if (netInfo.getNetworkInterfaceName().equals(name)) {
				return netInfo;
			}
		}
		return null;
	}

}
