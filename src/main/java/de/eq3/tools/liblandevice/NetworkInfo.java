package de.eq3.tools.liblandevice;

/**
 * One network interface of this machine and its IPv4 address as dotted text.
 */
public class NetworkInfo {

	private String networkInterfaceName;

	private String ip;

	public String getNetworkInterfaceName() {
		return networkInterfaceName;
	}

	public void setNetworkInterfaceName(String networkInterfaceName) {
		this.networkInterfaceName = networkInterfaceName;
	}

	public String getIP() {
		return ip;
	}

	public void setIP(String ip) {
		this.ip = ip;
	}

	@Override
	public String toString() {
		return networkInterfaceName + ": " + ip;
	}
}
