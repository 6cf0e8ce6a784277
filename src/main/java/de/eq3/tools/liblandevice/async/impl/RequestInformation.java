/*
 * Holds the per-request state of an asynchronous UDP exchange with a device: the target device,
 * the handler to notify, timeout, send time, counter, the built request, encryption settings and
 * data for particular operations such as firmware update, identify, key exchange, IP and
 * device-specific configuration. An entry starts from the four-argument constructor and is filled
 * in through package-level setters. The copy constructor derives an entry with a different request
 * counter. Of the reference fields, only the set of propagated identify serials is duplicated, so
 * marking a device in one entry leaves the other unchanged.
 */
package de.eq3.tools.liblandevice.async.impl;

import de.eq3.tools.liblandevice.async.ResponseHandler;
import de.eq3.tools.liblandevice.utils.IPConfiguration;
import de.eq3.tools.liblandevice.utils.UdpDevice;
import de.eq3.tools.liblandevice.utils.UdpOpcode;
import de.eq3.tools.liblandevice.utils.UdpRequest;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

/**
 * Information about
 * <ol>
 * <li>an request that is currently prepared to send or</li>
 * <li>an request that is currently waiting for an response from a 1Lan device or
 * </li>
 * <li>an request that is timed out and now waiting for an retry
 * </ol>
 */
public class RequestInformation
{
	/**
	 * Starting value of retries for each new entry; the copy constructor carries over the source's
	 * current count instead.
	 */
	public static final int DEFAULT_RETRIES = 4;

	private final UdpDevice udpDevice;
	private final ResponseHandler responseHandler;
	private int timeout;
	/**
	 * Zero until setSendTimestamp is called; the copy constructor copies it unchanged.
	 */
	private long sendTimestamp;
	/**
	 * Byte counter identifying this request; the only value the copy constructor replaces.
	 */
	private byte requestCounter;
	private UdpRequest udpRequest;
	private boolean encrypted = false;
	private Cipher cipher;
	private FirmwareUpdateHandler firmwareUpdateHandler = null;
	private String expectedIdentifyResultSuffix;
	private UdpOpcode encryptedResendOriginalOpCode = null;
	private byte[] keyExchangeNewAesKey;
	private IPConfiguration setIPConfiguration;
	/**
	 * Serial numbers whose identify result was already passed on; as a set, adding the same serial
	 * twice keeps one entry.
	 */
	private Set<String> identifyPropagatedDevices = new HashSet<>();
	private int retries = DEFAULT_RETRIES;
	private Map<String, Object> setDeviceSpecificConfigValues;

	/**
	 * Copies all values, except the request counter, from the given
	 * {@link RequestInformation}.
	 */
	public RequestInformation(final byte requestCounter, final RequestInformation requestInformation)
	{
		// All fields except the identify set are copied by reference, so the request, cipher, key
		// array and config map are shared with the source entry.
		this.requestCounter = requestCounter;
		this.udpDevice = requestInformation.getUdpDevice();
		this.responseHandler = requestInformation.getResponseHandler();
		this.timeout = requestInformation.getTimeout();
		this.sendTimestamp = requestInformation.getSendTimestamp();
		this.udpRequest = requestInformation.getUdpRequest();
		this.encrypted = requestInformation.encrypted;
		this.cipher = requestInformation.getCipher();
		this.firmwareUpdateHandler = requestInformation.getFirmwareUpdateHandler();
		this.expectedIdentifyResultSuffix = requestInformation.getExpectedIdentifyResultSuffix();
		this.encryptedResendOriginalOpCode = requestInformation.encryptedResendOriginalOpCode;
		this.keyExchangeNewAesKey = requestInformation.keyExchangeNewAesKey;
		this.setIPConfiguration = requestInformation.getSetIPConfiguration();
		// A new set, so later identify marks stay separate between source and copy.
		this.identifyPropagatedDevices = new HashSet<>(requestInformation.identifyPropagatedDevices);
		this.retries = requestInformation.retries;
		this.setDeviceSpecificConfigValues = requestInformation.setDeviceSpecificConfigValues;
	}

	/**
	 * Creates a new entry that is not encrypted, has retries at DEFAULT_RETRIES and a send
	 * timestamp of zero, with all optional data null until set.
	 */
	public RequestInformation(final byte requestCounter, final UdpDevice udpDevice,
			final ResponseHandler responseHandler, final int timeout)
	{
		this.requestCounter = requestCounter;
		this.udpDevice = udpDevice;
		this.responseHandler = responseHandler;
		this.timeout = timeout;
	}

	UdpDevice getUdpDevice()
	{
		return udpDevice;
	}

	int getTimeout()
	{
		return timeout;
	}

	private long getSendTimestamp()
	{
		return sendTimestamp;
	}

	ResponseHandler getResponseHandler()
	{
		return responseHandler;
	}

	void setSendTimestamp(final long sendTimestamp)
	{
		this.sendTimestamp = sendTimestamp;
	}

	byte getRequestCounter()
	{
		return requestCounter;
	}

	UdpRequest getUdpRequest()
	{
		return udpRequest;
	}

	void setUdpRequest(final UdpRequest udpRequest)
	{
		this.udpRequest = udpRequest;
	}

	boolean isEncrypted()
	{
		return encrypted;
	}

	void setEncrypted(final boolean encrypted)
	{
		this.encrypted = encrypted;
	}

	Cipher getCipher()
	{
		return cipher;
	}

	void setCipher(final Cipher cipher)
	{
		this.cipher = cipher;
	}

	void setFirmwareUpdateHandler(final FirmwareUpdateHandler firmwareUpdateHandler)
	{
		this.firmwareUpdateHandler = firmwareUpdateHandler;
	}

	FirmwareUpdateHandler getFirmwareUpdateHandler()
	{
		return firmwareUpdateHandler;
	}

	String getExpectedIdentifyResultSuffix()
	{
		return expectedIdentifyResultSuffix;
	}

	void setExpectedIdentifyResultSuffix(final String expectedIdentifyResultSuffix)
	{
		this.expectedIdentifyResultSuffix = expectedIdentifyResultSuffix;
	}

	UdpOpcode getEncryptedResendOriginalOpCode()
	{
		return encryptedResendOriginalOpCode;
	}

	void setEncryptedResendOriginalOpCode(final UdpOpcode encryptedResendOriginalOpCode)
	{
		this.encryptedResendOriginalOpCode = encryptedResendOriginalOpCode;
	}

	void setTimeout(final int timeout)
	{
		this.timeout = timeout;
	}

	byte[] getKeyExchangeNewAesKey()
	{
		return keyExchangeNewAesKey;
	}

	void setKeyExchangeNewAesKey(final byte[] keyExchangeNewAesKey)
	{
		this.keyExchangeNewAesKey = keyExchangeNewAesKey;
	}

	public IPConfiguration getSetIPConfiguration()
	{
		return setIPConfiguration;
	}

	public void setSetIPConfiguration(final IPConfiguration setIPConfiguration)
	{
		this.setIPConfiguration = setIPConfiguration;
	}

	/**
	 * Records the device's serial; a null device or null serial is ignored, so such a device is
	 * never reported as already propagated.
	 */
	void addIdentifyPropagetedDevice(final UdpDevice udpDevice)
	{
		if (udpDevice != null) {
			String serial = udpDevice.getSerialNumber();
			if (serial != null) {
				identifyPropagatedDevices.add(serial);
			}
		}
	}

	/**
	 * True only if the device's serial was recorded earlier; a null device or null serial gives
	 * false.
	 */
	boolean isIdentifyAlreadyPropagetedForDevice(final UdpDevice udpDevice)
	{
		if (udpDevice != null) {
			String serial = udpDevice.getSerialNumber();
			if (serial != null) {
				return identifyPropagatedDevices.contains(serial);
			}
		}
		return false;
	}

	public int getRetries()
	{
		return retries;
	}

	public void setRetries(final int retries)
	{
		this.retries = retries;
	}

	public Map<String, Object> getSetDeviceSpecificConfigValues()
	{
		return setDeviceSpecificConfigValues;
	}

	public void setSetDeviceSpecificConfigValues(final Map<String, Object> setDeviceSpecificConfig)
	{
		this.setDeviceSpecificConfigValues = setDeviceSpecificConfig;
	}
}
