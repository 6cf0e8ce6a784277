/*
 * Callback for received UDP responses, with socket kind, sender address and interface name, and
 * for requests whose time limit expired.
 */
package de.eq3.tools.liblandevice.async.impl;

import de.eq3.tools.liblandevice.utils.UdpResponse;

import java.net.InetAddress;

public interface UdpResponseReceiveListener
{
	void onUdpResponseReceived(UdpResponse udpResponse, SocketType socketType, InetAddress source,
			String interfaceName);

	void onUdpResponseTimelimitReached(RequestInformation requestInformation, boolean unicast, boolean broadcast,
			boolean multicast);
}
