/*
 * Defines string constants for the access point management service: command names, JSON element
 * keys for message fields, and the request and response queue names.
 */
package de.eq3.ccu.hmip.accesspoint.http.service;

/**
 * Identifiers für das EventBus Device des AP Management Service
 */
public interface ApManagementEventBusObjectidentifier
{
	/**
	 * Command names, one per management operation such as listing gateways, renaming, retyping,
	 * router assignment and router update.
	 */
	String COMMAND_LIST_KNOWN_GATEWAYS = "list.known.gateways";
	String COMMAND_SET_GATEWAY_NAME = "set.gateway.name";
	String COMMAND_SET_GATEWAY_TYPE = "set.gateway.type";
	String COMMAND_GATEWAY_TO_ROUTER_ASSIGN = "gateway.router.assign";
	String COMMAND_GATEWAY_TO_ROUTER_REMOVE = "gateway.router.remove";
	String COMMAND_START_ROUTER_UPDATE = "start.router.update";

	String JSON_ELEMENT_COMMAND = "command";
	String JSON_ELEMENT_GATEWAY_LIST = "gateway.list";
	String JSON_ELEMENT_ID = "id";
	String JSON_ELEMENT_PRIMARY_ID = "id.primary";
	String JSON_ELEMENT_IP = "ip";
	String JSON_ELEMENT_NAME = "name";
	String JSON_ELEMENT_TYPE = "type";
	String JSON_ELEMENT_VERSION = "version";
	String JSON_ELEMENT_VERSION_2 = "version2";
	String JSON_ELEMENT_ACTIVE = "active";
	String JSON_ELEMENT_PRIMARY = "primary";
	/**
	 * Key names for a local key and for a flag telling whether that key is given as hex.
	 */
	String JSON_ELEMENT_LOCAL_KEY = "local.key";
	String JSON_ELEMENT_LOCAL_KEY_IS_HEX = "local.key.hex";
	String JSON_ELEMENT_ERROR_CODE = "error.code";

	/**
	 * Command name for starting an inclusion with a local key, declared apart from the other
	 * commands.
	 */
	String COMMAND_START_LOCAL_KEY_INCLUSION = "start.localkey.inclusion";

	// Queue für die Anfragen an das Access Point Management
	String QUEUE_ACCESS_POINT_MANAGEMENT_HTTP_REQUEST = "access.point.management.http.request";

	// Queue für die Antworten des Access Point Managements
	String QUEUE_ACCESS_POINT_MANAGEMENT_HTTP_RESPONSE = "access.point.management.http.response";
}
