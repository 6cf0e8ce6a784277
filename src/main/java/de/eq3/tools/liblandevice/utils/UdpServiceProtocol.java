package de.eq3.tools.liblandevice.utils;

/**
 * A service protocol of a device (protocol id and port) as its identify reply
 * lists it.
 */
public class UdpServiceProtocol {

	private final int id;

	private final int port;

	public UdpServiceProtocol(int id, int port) {
		this.id = id;
		this.port = port;
	}

	public int getId() {
		return id;
	}

	public int getPort() {
		return port;
	}
}
