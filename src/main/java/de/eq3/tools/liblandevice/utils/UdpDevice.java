/*
 * Holds what is known about one device found over UDP: its identity strings, the service protocols
 * and IP configurations it reports, the AES key in use and whether that key has been proved, the
 * interface it was found on with the reachability this implies, a test status, and its
 * configuration parameters. Most members are plain accessors, but a few setters change other
 * fields too. Equality and hashing use the serial number alone, and ordering uses type then serial
 * number. So serialNumber must be set before a device is compared or hashed, and type before a
 * list of devices is sorted.
 */
package de.eq3.tools.liblandevice.utils;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;

public class UdpDevice implements Comparable<UdpDevice> {

	private String serialNumber;

	private String type;

	private String version;

	private List<UdpServiceProtocol> serviceProtocols;

	private IPConfiguration ipConfiguration;

	private RuntimeIPConfiguration runtimeIPConfiguration;

	/**
	 * Raw key bytes. Replacing them through either setter resets aesKeyProved, so a key counts as
	 * proved only after setAesKeyProved(true) is called for the key now held.
	 */
	private byte[] aesKey;

	private boolean aesKeyProved = false;

	private String networkInterface;

	private InetAddress identifyAddress;

	/**
	 * The three reachability flags start false. Broadcast and multicast are raised by
	 * setNetworkInterface and can also be set directly; unicast is set only through its own
	 * setter.
	 */
	private boolean reachableByBroadcast = false;

	private boolean reachableByMulticast = false;

	private boolean reachableByUnicast = false;

	/**
	 * Stays -1 until a test status is stored.
	 */
	private byte teststatus = -1;

	private byte protocolVersion;

	private Map<String, DeviceConfigurationParameter> configurationParameterDescriptions;
	
	private Map<String, Object> configurationParameter;
	
	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public byte getProtocolVersion() {
		return protocolVersion;
	}

	public void setProtocolVersion(byte protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	public List<UdpServiceProtocol> getServiceProtocols() {
		return serviceProtocols;
	}

	public void setServiceProtocols(List<UdpServiceProtocol> serviceProtocols) {
		this.serviceProtocols = serviceProtocols;
	}

	public IPConfiguration getIpConfiguration() {
		return ipConfiguration;
	}

	public void setIpConfiguration(IPConfiguration ipConfiguration) {
		this.ipConfiguration = ipConfiguration;
	}

	public RuntimeIPConfiguration getRuntimeIPConfiguration() {
		return runtimeIPConfiguration;
	}

	public void setRuntimeIPConfiguration(RuntimeIPConfiguration runtimeIPConfiguration) {
		this.runtimeIPConfiguration = runtimeIPConfiguration;
	}

	public byte[] getAesKey() {
		return aesKey;
	}

	public void setAesKey(byte[] aesKey) {
		this.aesKey = aesKey;
		this.aesKeyProved = false;
	}

	public void setAesKey(String passphrase) {
		// ByteArrayUtils.getBytesFromPassphrase decides how the passphrase becomes key bytes;
		// either way the new key starts unproved.
		this.aesKey = ByteArrayUtils.getBytesFromPassphrase(passphrase);
		this.aesKeyProved = false;
	}

	public boolean isAesKeyProved() {
		return aesKeyProved;
	}

	public void setAesKeyProved(boolean aesKeyProved) {
		this.aesKeyProved = aesKeyProved;
	}

	public String getNetworkInterface() {
		return networkInterface;
	}

	/**
	 * Sets the network interface name this device was identified at. The
	 * interface "ANY" marks the device as reachable by broadcast, any other
	 * interface marks it as reachable by multicast.
	 */
	public void setNetworkInterface(String networkInterface) {
		this.networkInterface = networkInterface;
		// Flags are only raised here, never cleared. A device set first to "ANY" and later to
		// "eth0" ends up reachable by both broadcast and multicast. A null name is not "ANY", so
		// it raises the multicast flag.
		if ("ANY".equals(this.networkInterface)) {
			this.reachableByBroadcast = true;
		} else {
			this.reachableByMulticast = true;
		}
	}

	public InetAddress getIdentifyAddress() {
		return identifyAddress;
	}

	public void setIdentifyAddress(InetAddress identifyAddress) {
		this.identifyAddress = identifyAddress;
	}

	public boolean isReachableByBroadcast() {
		return reachableByBroadcast;
	}

	public boolean isReachableByMulticast() {
		return reachableByMulticast;
	}

	public boolean isReachableByUnicast() {
		return reachableByUnicast;
	}

	public void setReachableByUnicast(boolean reachableByUnicast) {
		this.reachableByUnicast = reachableByUnicast;
	}

	public byte getTeststatus() {
		return teststatus;
	}

	public void setTeststatus(byte teststatus) {
		this.teststatus = teststatus;
	}

	/**
	 * Set a Map of DeviceConfigurationParameter descriptions.
	 */
	public void setConfigurationParameterDescriptions(Map<String, DeviceConfigurationParameter> parameters) {
		this.configurationParameterDescriptions = parameters;
	}
	
	public Map<String, DeviceConfigurationParameter> getConfigurationParameterDescriptions() {
		return this.configurationParameterDescriptions;
	}

	/**
	 * Set a Map of configuration parameter values.
	 */
	public void setConfigurationParameter(Map<String, Object> configurationParameter) {
		this.configurationParameter = configurationParameter;
	}

	public Map<String, Object> getConfigurationParameter() {
		return configurationParameter;
	}

	public void setReachableByBroadcast(boolean reachableByBroadcast) {
		this.reachableByBroadcast = reachableByBroadcast;
	}

	public void setReachableByMulticast(boolean reachableByMulticast) {
		this.reachableByMulticast = reachableByMulticast;
	}

	/**
	 * equals compares the serial number of the devices.
	 */
	@Override
	public boolean equals(Object other) {

		if (other == this) {
			return true;
		}

		if (other instanceof UdpDevice) {
			UdpDevice otherDevice = (UdpDevice) other;
			// A null serial number on this device throws NullPointerException here, while a null
			// serial on the other device just gives false.
			if (this.serialNumber.equals(otherDevice.serialNumber)) {
				// Besides comparing, equals merges the interface: when one of two equal devices
				// was found on "ANY", it takes the other's interface through setNetworkInterface.
				// Example: this on "ANY" and other on "eth0" leaves this on "eth0" with both
				// broadcast and multicast set, and other unchanged.
				if ("ANY".equals(this.networkInterface)) {
					this.setNetworkInterface(otherDevice.networkInterface);
				} else if ("ANY".equals(otherDevice.networkInterface)) {
					otherDevice.setNetworkInterface(this.networkInterface);
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Agrees with equals, which also depends only on serialNumber; a null serial number throws
		// here.
		return this.serialNumber.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("===========================\n");
		sb.append("UdpDevice\n");
		sb.append("---------------------------\n");
		sb.append("Serial Number:       ");
		sb.append(this.serialNumber);
		sb.append("\n");
		sb.append("Device Type:         ");
		sb.append(this.type);
		sb.append("\n");
		sb.append("Networkinterface:    ");
		sb.append(this.networkInterface);
		sb.append("\n");
		sb.append("Version:             ");
		sb.append(this.version);
		sb.append("\n");
		sb.append("Teststatus:          ");
		sb.append(this.teststatus);
		sb.append("\n");
		sb.append("Identify from:       ");
		sb.append(this.identifyAddress);
		sb.append("\n");
		// Only broadcast and multicast are listed here; the unicast flag is not printed.
		sb.append("Reachable by:        ");
		if (this.reachableByBroadcast) {
			sb.append("Broadcast ");
		}
		if (this.reachableByMulticast) {
			sb.append("Multicast ");
		}
		sb.append("\n");
		if (this.serviceProtocols != null) {
			for (UdpServiceProtocol serviceProtocol : this.serviceProtocols) {
				sb.append("Service Protocol:    ");
				sb.append(serviceProtocol.getId());
				sb.append("\n");
				sb.append("Port:                ");
				sb.append(serviceProtocol.getPort());
				sb.append("\n");
			}
		}
		// Each configuration is appended through its own toString output, runtime first.
		if (this.runtimeIPConfiguration != null) {
			sb.append(this.runtimeIPConfiguration);
		}
		if (this.ipConfiguration != null) {
			sb.append(this.ipConfiguration);
		}
		sb.append("===========================\n");
		return sb.toString();
	}

	@Override
	public int compareTo(UdpDevice o) {
		// A null argument sorts after this device.
		if (o == null) {
			return -1;
		}

		// Type is compared first and the serial number only breaks ties, both with
		// String.compareTo. Example: type "A" with serial "2" sorts before type "B" with serial
		// "1".
		int result = this.type.compareTo(o.getType());
		if (result != 0) {
			return result;
		}

		result = this.serialNumber.compareTo(o.getSerialNumber());
		return result;
	}
}
