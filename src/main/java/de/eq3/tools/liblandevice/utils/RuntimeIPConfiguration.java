/*
 * Decodes the reply payload into five IPv4 addresses and prints them as a fixed-width report. The
 * constructor reads consecutive 4-byte slices at offsets 0, 4, 8, 12 and 16 through
 * ByteArrayUtils.readBytes. A payload shorter than 20 bytes throws IndexOutOfBoundsException, and
 * bytes past 20 are ignored.
 */
package de.eq3.tools.liblandevice.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The IP configuration a device runs with: the payload of the reply to a get
 * network address request (ip, gateway, netmask, primary and secondary DNS,
 * 4 bytes each).
 */
public class RuntimeIPConfiguration {

	private final InetAddress ipAddress;

	private final InetAddress defaultGateway;

	private final InetAddress netmask;

	private final InetAddress primaryDNS;

	private final InetAddress secondaryDNS;

	public RuntimeIPConfiguration(byte[] payload) throws UnknownHostException, IndexOutOfBoundsException {
		// A 4-byte array gives an Inet4Address, so the bytes 192, 168, 1, 2 become 192.168.1.2.
		ipAddress = InetAddress.getByAddress(ByteArrayUtils.readBytes(payload, 0, 4));
		defaultGateway = InetAddress.getByAddress(ByteArrayUtils.readBytes(payload, 4, 4));
		netmask = InetAddress.getByAddress(ByteArrayUtils.readBytes(payload, 8, 4));
		primaryDNS = InetAddress.getByAddress(ByteArrayUtils.readBytes(payload, 12, 4));
		secondaryDNS = InetAddress.getByAddress(ByteArrayUtils.readBytes(payload, 16, 4));
	}

	public InetAddress getIpAddress() {
		return ipAddress;
	}

	public InetAddress getNetmask() {
		return netmask;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Runtime IP Configuration\n");
		sb.append("---------------------------\n");
		// InetAddress.toString prints hostname/address, and getByAddress sets no hostname, so a
		// line reads /192.168.1.2.
		sb.append("IP Address:          ").append(ipAddress).append("\n");
		sb.append("Netmask:             ").append(netmask).append("\n");
		sb.append("Default Gateway:     ").append(defaultGateway).append("\n");
		sb.append("Primary DNS:         ").append(primaryDNS).append("\n");
		sb.append("Secondary DNS:       ").append(secondaryDNS).append("\n");
		sb.append("---------------------------\n");
		return sb.toString();
	}
}
