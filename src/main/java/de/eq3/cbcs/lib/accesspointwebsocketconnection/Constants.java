package de.eq3.cbcs.lib.accesspointwebsocketconnection;

/**
 * Event-bus addresses of the access point web socket connections.
 */
public final class Constants {

	private static final String TERMINATE_TOPIC_PREFIX = "topic.accesspoint.connection.terminate.";

	private Constants () {
	}

	/**
	 * @return the address on which the web socket connection of this access point and handler is terminated
	 */
	public static String createTerminateTopic (String sgtin , String handlerId) {
		return TERMINATE_TOPIC_PREFIX + sgtin + "." + handlerId;
	}
}
