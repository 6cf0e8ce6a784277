package de.eq3.cbcs.server.core.routing;

/**
 * A frame routed through the server that waits for its answer: who sent it and where it goes.
 */
public class RoutingResponseEntry {

	private final byte[] ipSourceAddress;
	private final byte[] ipDestinationAddress;

	public RoutingResponseEntry(byte[] ipSourceAddress, byte[] ipDestinationAddress) {
		this.ipSourceAddress = ipSourceAddress;
		this.ipDestinationAddress = ipDestinationAddress;
	}

	public byte[] getIpSourceAddress() {
		return ipSourceAddress;
	}

	public byte[] getIpDestinationAddress() {
		return ipDestinationAddress;
	}
}
