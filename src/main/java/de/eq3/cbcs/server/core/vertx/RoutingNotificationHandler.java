/*
 * Handles routing notifications from access points that arrive on the HMIP backend notification
 * address, acting only on those whose caller id is ROUTING. Each notification is resolved against
 * three shared local maps (access points, route managers and routing response managers), which
 * start() binds. For the failure types, the pending request recorded in the response manager
 * supplies the source and destination addresses of the routed frame. The handler then sends an
 * ICMP destination-unreachable back to that source, drops the pending entry and marks the
 * destination unreachable in the route manager's table. For ACK and NAK it only drops the pending
 * entry.
 */
package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.framehandling.CompressedICMPHandler;
import de.eq3.cbcs.server.core.routing.RoutingResponseEntry;
import de.eq3.cbcs.server.core.routing.ShareableRouteManager;
import de.eq3.cbcs.server.core.routing.ShareableRoutingResponseManager;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BaseNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.INotificationDTO;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

/**
 *
 * Handler of all Routing notifications from each access point
 *
 */
public class RoutingNotificationHandler extends AbstractVerticle implements Handler<Message<JsonObject>> {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(RoutingNotificationHandler.class);

    /**
     * Caller Id for CBCS routing requests/commands
     */
    public static final String ROUTING_CALLER_ID = "ROUTING";

    public RoutingNotificationHandler() {
    }

    /**
     * Shared Map containing all access points
     */
    protected LocalMap<String, ShareableHMIPAccessPoint> accessPointMap;

    @Override
    public void start() throws Exception {
        super.start();

        vertx.eventBus().consumer("backend.notification.hmip", this);

        accessPointMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");

        routeManagerMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints.route.management");

        routingResponseManagerMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints.routint.response.management");

        logger.info("SYSTEM: {} Verticle or Worker started", this.getClass().getSimpleName());
    }

    private LocalMap<String, ShareableRouteManager> routeManagerMap;

    private LocalMap<String, ShareableRoutingResponseManager> routingResponseManagerMap;

    /**
     * Handle Routing notifications
     *
     * @param notification
     *            the notification message
     */
    @Override
    public void handle(final Message<JsonObject> notification) {
        INotificationDTO notificationDTO = new BaseNotificationDTO();

        notificationDTO.init(notification.body());

        // A plain base DTO is parsed first so that caller id and type can be read cheaply, and
        // notifications from other callers are ignored before any type-specific parsing.
        if (RoutingNotificationHandler.ROUTING_CALLER_ID.equals(notificationDTO.getCallerId())) {

            // The type-specific DTO is created from the notification type and then filled again
            // from the same body.
            notificationDTO = notificationDTO.getNotificationType().getNotificationDTO();

            notificationDTO.init(notification.body());

            // The cast assumes that every notification type sent with this caller id yields an
            // AccessPointNotificationDTO; any other type would throw a ClassCastException here.
            AccessPointNotificationDTO apNotification = (AccessPointNotificationDTO) notificationDTO;

            // Look up AP by its id
            final ShareableHMIPAccessPoint ap = accessPointMap.get(apNotification.getAccessPointId());

            // The route manager is keyed by the id of the found access point, while the response
            // manager is keyed by the id carried in the notification.
            ShareableRouteManager routeManager = ap != null ? routeManagerMap.get(ap.getID()) : null;

            ShareableRoutingResponseManager responseManager = routingResponseManagerMap.get(apNotification.getAccessPointId());

            // If any of the three lookups misses, the notification is dropped without logging.
            if (null != ap && null != responseManager && null != routeManager) {
                switch (apNotification.getNotificationType()) {
                    case AP_BUSY:
                    case DUTY_CYCLE:
                    case ROUTING_BUSY:
                    case STACK_BUSY:
                    case TIMEOUT:
                    case UNREACH:
                        // We need some scheme to distinguish, who gets the destination host unreachable
                        // message. We have to check the request ID with the Routing response manager, with the request sender
                        RoutingResponseEntry entry = responseManager.getRouteResponseEntry(notificationDTO.getRequestId());

                        // A null entry means no request with this id is pending, for example after
                        // an earlier ACK/NAK removed it, so no ICMP is sent and the routing table
                        // is left as it is.
                        if (entry != null) {
                            byte[] sourceOfRoutedFrame = entry.getIpSourceAddress();
                            byte[] unreachableAddress = entry.getIpDestinationAddress();

                            logger.debug("AP {}: Could not Route Frame from {} target {} response {}", ap.getID(), ByteArrayUtils.getHexString(sourceOfRoutedFrame), ByteArrayUtils.getHexString(unreachableAddress), notificationDTO.getNotificationType().name());

                            CompressedICMPHandler.sendDestinationUnreachable(ap, sourceOfRoutedFrame, unreachableAddress, vertx);

                            // Removing the entry stops a later notification with the same request
                            // id from sending a second unreachable message.
                            responseManager.removeRouteResponseEntry(notificationDTO.getRequestId());
                            routeManager.updateRoutingTableDestinationUnreach(unreachableAddress, vertx, ap.getID());
                        }
                        break;

                    // ACK falls through to NAK; either way the request is finished and only its
                    // pending entry is removed.
                    case RESPONSE_ACK:

                    case RESPONSE_NAK:
                        responseManager.removeRouteResponseEntry(notificationDTO.getRequestId());
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
