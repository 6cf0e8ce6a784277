package de.eq3.tools.liblandevice;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads the IPv4 addresses of the network interfaces of this machine.
 */
public class NetworkIPAddresses {

	/**
	 * @return one entry per interface that is up and not loopback, with its
	 *         first IPv4 address; interfaces without one are left out.
	 */
	public static List<NetworkInfo> getNetworkInformation() {
		List<NetworkInfo> networkInfos = new ArrayList<NetworkInfo>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (ni.isLoopback() || !ni.isUp()) {
					continue;
				}
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (address instanceof Inet4Address) {
						NetworkInfo networkInfo = new NetworkInfo();
						networkInfo.setNetworkInterfaceName(ni.getName());
						networkInfo.setIP(address.getHostAddress());
						networkInfos.add(networkInfo);
						break;
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return networkInfos;
	}
}
