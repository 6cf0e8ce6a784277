/*
 * Routes HmIP gateway management messages between the crRFD Vert.x instance and the HM server
 * instance. The constructor subscribes to backend notifications on crRFD. initHmServerVertx must
 * be called afterwards to subscribe to HTTP management requests on the HM server bus. A
 * "start.localkey.inclusion" request becomes an inclusion-with-key backend command for the first
 * access point found in crRFD's shared map, and that command is sent to crRFD.
 */
package de.eq3.ccu.server.ip.internal;

import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceInclusionWithKeyCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.ICommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BaseNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.INotificationDTO;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.Random;
import java.util.UUID;

public class HmIPGatewayManagementDispatcher {

    private static IEQ3Logger logger =
            EQ3LoggerFactory.getLogger(HmIPGatewayManagementDispatcher.class);

    private final Vertx      crRFDVertx;
    private Vertx            hmserverVertx;
    private Handler<Message<JsonObject>> handlerForHttpService;
    private Handler<Message<JsonObject>> handlerForBackendNotification;

    /**
     * Generated once per class load and sent as the caller ID in every command, so all commands
     * from this dispatcher share one ID.
     */
    private static final String CALLER_ID = UUID.randomUUID().toString();

    public HmIPGatewayManagementDispatcher(final Vertx crRFDVertx) {
        super();
        this.crRFDVertx = crRFDVertx;

        this.handlerForBackendNotification = (Message<JsonObject> event) ->
        {
            handleBackendNotification(event);
        };
        this.crRFDVertx.eventBus().<JsonObject>consumer("backend.notification.hmip", handlerForBackendNotification);
    }

    /**
     * Until this runs, no HTTP management requests are consumed.
     */
    public void initHmServerVertx(final Vertx hmserverVertx) {

        this.hmserverVertx = hmserverVertx;
        this.handlerForHttpService = new Handler<Message<JsonObject>>()
        {

            @Override
            public void handle(Message<JsonObject> event) {
                handleHttpManagementRequest(event);
            }
        };
        this.hmserverVertx.eventBus().<JsonObject>consumer("access.point.management.http.request",
                handlerForHttpService);
    }

    /**
     * Handle notifications from the crRFDVertx.
     *
     * @param message
     *            The notification message.
     */
    private void handleBackendNotification(Message<JsonObject> message) {
        INotificationDTO notificationDTO;

        if (message.body() == null)
        {
            return;
        }

        // Parsing takes two steps: the base DTO yields the notification type, and that type's own
        // DTO is then initialized from the same body.
        notificationDTO = new BaseNotificationDTO();
        notificationDTO.init(message.body());

        notificationDTO = notificationDTO.getNotificationType().getNotificationDTO();
        notificationDTO.init(message.body());
        switch (notificationDTO.getNotificationType())
        {
        default:
            break;
        }

    }

    /**
     * Handle incoming HTTP requests intended for the crRFDVertx.
     * @param event
     */
    private void handleHttpManagementRequest(Message<JsonObject> event) {

        JsonObject commandDTO = event.body();
        String command = commandDTO.getString("command");

        // The "command" field must be present, because switching on a null string throws
        // NullPointerException.
        switch (command) {
        case "start.localkey.inclusion":
            sendStartLocalKeyInclusionMode(event);
            break;

        default:
            break;
        }
    }

    private void sendStartLocalKeyInclusionMode(Message<JsonObject> msg) {
        String localKey;
        boolean localKeyIsHex;
        String accessPointId;
        String deviceId;
        ICommandDTO commandDTO;
        int requestId;
        byte[] localKeyBytes;
        ShareableHMIPAccessPoint ap;

        if (msg.body() == null) {
            return;
        }

        localKey = msg.body().getString("local.key");
        // The "local.key.hex" field must be present, because unboxing a missing Boolean throws
        // NullPointerException.
        localKeyIsHex = msg.body().getBoolean("local.key.hex");
        deviceId = msg.body().getString("id");

        LocalMap<String, ShareableHMIPAccessPoint> accessPointMap = this.crRFDVertx.sharedData().<String, ShareableHMIPAccessPoint>getLocalMap("devicemanagement.hmip.accesspoints");

        if (accessPointMap == null || accessPointMap.size() <= 0)
        {
            return;
        }

        // Whichever access point the map's iterator yields first is used; this code does not fix
        // which one that is when there are several.
        ap = accessPointMap.values().iterator().next();

        if (ap == null) {
            return;
        }

        accessPointId = ap.getID();
        // Yields a non-negative ID from 0 up to Integer.MAX_VALUE - 1.
        requestId = new Random().nextInt(Integer.MAX_VALUE);

        // A null key ends the request without sending anything, even after an access point was
        // found.
        if (localKey == null) {
            return;
        }

        // The flag picks hex parsing or key-string conversion; the request worker sets it to true
        // for keys of exactly 16 characters.
        localKeyBytes = ((localKeyIsHex)) ? ByteArrayUtils.getBytes(localKey) :
            ByteArrayUtils.convertKeyStringToBytes(localKey);
        commandDTO = new DeviceInclusionWithKeyCommandDTO(accessPointId, deviceId, HmIPGatewayManagementDispatcher.CALLER_ID,
                requestId, BackendCommandType.INCLUSION_ONE_WITH_KEY, localKeyBytes);

        // The command is sent one-way as JSON, and no reply is awaited.
        this.crRFDVertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
        if (logger.isTraceEnabled())
        {
            logger.trace("sendStartLocalKeyInclusionMode(): Command sent to crRFD.");
        }
    }

}
