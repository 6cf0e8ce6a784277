package de.eq3.ccu.server.ip.internal;

import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.ccu.hmip.accesspoint.http.service.AccessPointManagementController;
import de.eq3.ccu.hmip.accesspoint.http.service.IAccessPointControllerActionListener;
import de.eq3.lib.util.Eq3Logger;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves the access point management pages. Command codes arrive on EVENT_BUS_ID, crRFD gateway
 * results arrive on "access.point.management.http.response", and controller actions are sent as
 * requests to "access.point.management.http.request".
 */
public class HmIPGatewayManagementRequestWorker extends AbstractVerticle implements Handler<Message<JsonObject>>, IAccessPointControllerActionListener {

    /**
     * Default legacy replacement address (localhost).
     */
    private static final String DEFAULT_LEGACY_URL_LOCALHOST = "127.0.0.1";

    private static Eq3Logger logger = new Eq3Logger(HmIPGatewayManagementRequestWorker.class);

    /**
     * Codes sent under "COMMAND" by the route matcher. Each one needs a matching case in handle;
     * an unknown code throws.
     */
    protected static final int AP_MANAGEMENT_SHOW = 1;
    protected static final int AP_MANAGEMENT_SEARCH_ACCESS_POINTS = 2;
    protected static final int AP_MANAGEMENT_START_UPDATE = 3;
    protected static final int AP_MANAGEMENT_WAIT_INIT = 4;
    protected static final int AP_MANAGEMENT_RESET = 5;
    protected static final int AP_MANAGEMENT_WAIT_UPDATE_COMPLETE = 6;
    protected static final int AP_MANAGEMENT_START_RESCUE = 7;

    private static final String NOT_AVAILABLE = "${notAvailable}";

    /** The ID to use when sending/receiving from the event bus. */
    public static final String EVENT_BUS_ID = "GATEWAY_MANAGEMENT_REQUEST_WORKER";

    private AccessPointManagementController accessPointManagementController;

    /**
     * Both caches are filled only from crRFD responses. The gateway list stays empty until the
     * first "list.known.gateways" arrives.
     */
    private JsonObject accessPoints = new JsonObject();
    private Map<String, String> accessPointIdToErrorCodeMap = new HashMap<String, String>();

    /**
     * @see AbstractVerticle#start()
     */
    @Override
    public void start() throws Exception {
        super.start();
        vertx.eventBus().consumer(EVENT_BUS_ID, this);
        this.accessPointManagementController = new AccessPointManagementController(vertx, this);
        logger.debug("Request worker listening to event bus ID '" + EVENT_BUS_ID + "' was started.");

        vertx.eventBus().consumer("access.point.management.http.response",
               new Handler<Message<JsonObject>>() {

                    @Override
                    public void handle(Message<JsonObject> event) {
                        handleManagementResponse(event);
                    }
                });
    }

    /**
     * @see Handler#handle(java.lang.Object)
     */
    @Override
    public void handle(Message<JsonObject> message) {

        boolean sendResponse = true;
        String responseMessage = null;

        int command = message.body().getInteger("COMMAND");
        String sid = message.body().getString("SID");
        String body = message.body().getString("BODY");

        logger.debug("Message received; command={}", command);

        switch (command)
        {
        case AP_MANAGEMENT_SHOW:
            responseMessage = this.accessPointManagementController.index(sid, body);
            break;
        case AP_MANAGEMENT_SEARCH_ACCESS_POINTS:
            // Each message gets exactly one reply. Search, update and rescue reply from the
            // controller callback, so the shared reply below is skipped for them.
            sendResponse = false;
            this.accessPointManagementController.searchAccessPoints(sid, response -> message.reply(response.toString()));
            break;
        case AP_MANAGEMENT_START_UPDATE:
            sendResponse = false;
            this.accessPointManagementController.updateAccessPoint(sid, body, result -> message.reply(result.toString()));
            break;
        case AP_MANAGEMENT_WAIT_INIT:
            responseMessage = this.accessPointManagementController.waitInitDone(sid);
            break;
        case AP_MANAGEMENT_RESET:
            responseMessage = this.accessPointManagementController.deinit(sid);
            break;
        case AP_MANAGEMENT_WAIT_UPDATE_COMPLETE:
            responseMessage = this.accessPointManagementController.waitUpdateCompleted(sid);
            break;
        case AP_MANAGEMENT_START_RESCUE:
            sendResponse = false;
            this.accessPointManagementController.rescueAccessPoint(sid, body, result -> message.reply(result.toString()));
            break;
        default:
            // The exception leaves the handler, so the sender gets no reply.
            throw new UnsupportedOperationException("The command type " + command + " is not valid.");
        }

        if (sendResponse) {
            message.reply(responseMessage);
        }
    }

    /**
     * @param message
     */
    public void handleManagementResponse(Message<JsonObject> message) {

        String command = message.body().getString("command");

        switch (command) {
        case "list.known.gateways":
            // Replaces the whole cached list with the latest one; entries are never merged.
            this.accessPoints = message.body().getJsonObject("gateway.list");
            break;
        case "gateway.router.assign":
            String accessPointId = message.body().getString("id");
            String errorCode = message.body().getString("error.code");
            // A null error code is stored as well, and the acknowledgment checks read it as no
            // error.
            this.accessPointIdToErrorCodeMap.put(accessPointId, errorCode);
            break;
        default:
            break;
        }
    }

    /**
     * @see de.eq3.ccu.hmip.accesspoint.http.service.IAccessPointControllerActionListener#setAccessPointName(java.lang.String, java.lang.String)
     */
    @Override
    public void setAccessPointName(String id, String name) {
        JsonObject request = new JsonObject();

        request.put("command", "set.gateway.name");
        request.put("id", id);
        request.put("name", name);

        vertx.eventBus().send("access.point.management.http.request", request);
    }

    /**
     * @see de.eq3.ccu.hmip.accesspoint.http.service.IAccessPointControllerActionListener#setAccessPointType(java.lang.String, java.lang.String)
     */
    @Override
    public void setAccessPointType(String id, String type) {
        JsonObject request = new JsonObject();

        request.put("command", "set.gateway.type");
        request.put("id", id);
        request.put("type", type);

        vertx.eventBus().send("access.point.management.http.request", request);
    }

    /**
     * @return A primary Access Point identifier.
     */
    @Override
    public String getPrimaryAccessPointId() {
        for (String accessPointId : this.accessPoints.fieldNames()) {
            JsonObject accessPoint = this.accessPoints.getJsonObject(accessPointId);

            if (accessPoint.getBoolean("primary", false)) {
                return accessPointId;
            }
        }

        // Falls back to the configured Crrfd.SGTIN when no cached access point is marked primary,
        // including before any list has arrived.
        return ServiceProperties.get("Crrfd.SGTIN");
    }

    /**
     * @return The access point is searchable if the legacy replacement URL is the localhost address
     */
    @Override
    public boolean isPrimaryAccessPointSearchable() {
        String legacyReplacementUrl = ServiceProperties.get("Legacy.ReplacementURL", DEFAULT_LEGACY_URL_LOCALHOST);

        return DEFAULT_LEGACY_URL_LOCALHOST.equals(legacyReplacementUrl);
    }

    /**
     * If the replacement URL is the localhost, the primary access point ID is used as host, else the replacement url.
     *
     * @return The URL to the crrfd
     */
    @Override
    public String getCrrfdUrl() {

        if (!this.isPrimaryAccessPointSearchable()) {
            return String.format("ws://%s:%d",
                    ServiceProperties.get("Legacy.ReplacementURL", DEFAULT_LEGACY_URL_LOCALHOST),
                    ServiceProperties.getInt("AccessPoint.WebSocket.Port", 9292));
        }
        // Searchable: the primary access point ID, or its SGTIN fallback, is used as the host.
        return String.format("ws://%s:%d",
                this.getPrimaryAccessPointId(),
                ServiceProperties.getInt("AccessPoint.WebSocket.Port", 9292));
    }

    /**
     * @return The URL to the firmware update server.
     */
    @Override
    public String getFirmwareUpdateServerUrl() {
        return ServiceProperties.get("IPServices.Firmware.Update.URL", "");
    }

    /**
     * Assigns an access point as a router.
     */
    @Override
    public void addAccessPointAsRouter(String id, String localKey, boolean localKeyIsHex) {
        String localKeyHex;

        // Cleared before sending, so an error from an earlier attempt cannot fail the
        // acknowledgment of this one.
        this.accessPointIdToErrorCodeMap.remove(id);

        JsonObject request = new JsonObject();

        request.put("command", "gateway.router.assign");
        request.put("id", id);
        request.put("id.primary", this.getPrimaryAccessPointId());

        // localKey must not be null. An empty key sends the request without "local.key". A non-hex
        // key is converted to bytes and then to hex, so "local.key" always carries hex.
        if (!localKey.isEmpty()) {
            if (localKeyIsHex) {
                localKeyHex = localKey;
            } else {
                localKeyHex = ByteArrayUtils.getHexString(ByteArrayUtils.convertKeyStringToBytes(localKey));
            }

            request.put("local.key", localKeyHex);
        }

        vertx.eventBus().send("access.point.management.http.request", request);
    }

    /**
     * @param accessPointId on which the router was added.
     * @return Whether the access point is active and no error code was reported for it.
     */
    @Override
    public boolean isAccessPointAsRouterAcknowledged(String accessPointId) {

        // A recorded error takes precedence over the cached gateway state.
        if (this.accessPointIdToErrorCodeMap.get(accessPointId) != null) {
            return false;
        }

        JsonObject accessPoint = this.accessPoints.getJsonObject(accessPointId);

        if (accessPoint != null) {
            // Stays false until a refreshed gateway list shows the access point as active.
            return accessPoint.getBoolean("active", false);
        }

        return false;
    }

    /**
     * Removes an access point as router.
     */
    @Override
    public void removeAccessPointAsRouter(String id) {
        JsonObject request = new JsonObject();

        request.put("command", "gateway.router.remove");
        request.put("id", id);
        request.put("id.primary", this.getPrimaryAccessPointId());

        vertx.eventBus().send("access.point.management.http.request", request);
    }

    /**
     * @param accessPointId on which the router was deleted.
     * @return Whether the access point is no longer known and no error code was reported for it.
     */
    @Override
    public boolean isAccessPointDeletionAcknowledged(String accessPointId) {

        if (this.accessPointIdToErrorCodeMap.get(accessPointId) != null) {
            return false;
        }

        JsonObject accessPoint = this.accessPoints.getJsonObject(accessPointId);

        // An access point missing from the cached list counts as deleted. Before any list has
        // arrived, this is always true.
        if (accessPoint == null) {
            return true;
        }

        return false;
    }

    /**
     * @param accessPointId on which the router was added.
     * @return The error code returned when, for example, adding an SGTIN failed.
     */
    @Override
    public String getAccessPointAsRouterErrorCode(String accessPointId) {
        return this.accessPointIdToErrorCodeMap.get(accessPointId);
    }

    /**
     * Starts the update of an Access Point.
     *
     * @param id of the Access Point to be updated.
     */
    @Override
    public void startAccessPointUpdate(String id)
    {
        JsonObject request = new JsonObject();

        request.put("command", "start.router.update");
        request.put("id", id);
        request.put("id.primary", this.getPrimaryAccessPointId());

        vertx.eventBus().send("access.point.management.http.request", request);
    }

    /**
     * Starts the inclusion mode of a device with a local key.
     *
     * @param deviceId The ID of the device to include.
     * @param localKey The local key; a key of 16 characters is treated as hex.
     * @return true if the request has been sent, false if no local key was given.
     */
    @Override
    public boolean startInclusionModeWithLocalKey(String deviceId, String localKey)
    {
        boolean localKeyIsHex = false;

        if (localKey == null)
        {
            return false;
        }

        // Exactly 16 characters marks the key as hex. Any other length is sent as a key string,
        // and the dispatcher converts it accordingly.
        if (localKey.length() == 16)
        {
            localKeyIsHex = true;
        }

        JsonObject request = new JsonObject();

        request.put("command", "start.localkey.inclusion");
        request.put("id", deviceId);
        request.put("local.key", localKey);
        request.put("local.key.hex", localKeyIsHex);

        this.vertx.eventBus().send("access.point.management.http.request", request);
        if (logger.isTraceEnabled())
        {
            logger.trace("startInclausionModeWithLocalKey(): Request sent.");
        }

        // true only means the request was sent; no reply is awaited.
        return true;
    }
}
