package de.eq3.ccu.server.ip.internal;

import de.eq3.ccu.server.internal.HMServerRouteMatcher;
import de.eq3.ccu.server.internal.RouteHandler;

import io.vertx.core.Vertx;

/**
 * Maps each access point management page path to a RouteHandler that forwards the request to
 * HmIPGatewayManagementRequestWorker's event bus address, together with that path's command code.
 */
public class HmIPGatewayManagementServerRouteMatcher extends HMServerRouteMatcher {

    /** Base path of the access point management pages. */
    public static final String JPAGES_ACCESS_POINT_MANAGEMENT_BASE_PATH = "/pages/jpages/hmip/AccessPoint/";
    /** The 'show' operation. */
    public static final String JPAGES_ACCESS_POINT_MANAGEMENT_SHOW_PATH = JPAGES_ACCESS_POINT_MANAGEMENT_BASE_PATH + "show";
    /** The 'waitInitDone' operation. */
    public static final String JPAGES_ACCESS_POINT_MANAGEMENT_WAIT_INIT_PATH = JPAGES_ACCESS_POINT_MANAGEMENT_BASE_PATH + "waitInitDone";
    /** The 'searchAccessPoints' operation. */
    public static final String JPAGES_ACCESS_POINT_MANAGEMENT_SEARCH_ACCESS_POINTS = JPAGES_ACCESS_POINT_MANAGEMENT_BASE_PATH + "searchAccessPoints";
    /** The 'updateAccessPoint' operation. */
    public static final String JPAGES_ACCESS_POINT_MANAGEMENT_START_AP_UPDATE = JPAGES_ACCESS_POINT_MANAGEMENT_BASE_PATH + "updateAccessPoint";
    /** The 'deInit' operation. */
    public static final String JPAGES_ACCESS_POINT_MANAGEMENT_RESET_PATH = JPAGES_ACCESS_POINT_MANAGEMENT_BASE_PATH + "reset";
    /** The 'waitUpdateComplete' operation. */
    public static final String JPAGES_ACCESS_POINT_MANAGEMENT_WAIT_UPDATE_COMPLETED = JPAGES_ACCESS_POINT_MANAGEMENT_BASE_PATH + "waitForUpdateCompleted";
    /** The 'rescueAccessPoint' operation. */
    public static final String JPAGES_ACCESS_POINT_MANAGEMENT_START_AP_RESCUE = JPAGES_ACCESS_POINT_MANAGEMENT_BASE_PATH + "rescueAccessPoint";

    /**
     * Creates the route matcher.
     *
     * @param vertx the corresponding {@link Vertx} instance this route matcher belongs to.
     */
    public HmIPGatewayManagementServerRouteMatcher(Vertx vertx) {
        super(vertx);
        // The routes are registered inside the constructor, so the paths are served as soon as the
        // matcher exists. Each path maps to exactly one command code of the request worker. A new
        // route needs a new code there and a case in its handle method, otherwise the worker
        // throws UnsupportedOperationException and the request gets no reply.
        initHmIPGatewayManagementCalls();
    }

    /**
     * Initializes all access point management routing entries.
     *
     * Each route is forwarded to the request worker's event bus together with its command.
     */
    private void initHmIPGatewayManagementCalls() {

        // Show us the access point management page.
        router.route(JPAGES_ACCESS_POINT_MANAGEMENT_SHOW_PATH)
            .handler(new RouteHandler(vertx, HmIPGatewayManagementRequestWorker.EVENT_BUS_ID,
                    HmIPGatewayManagementRequestWorker.AP_MANAGEMENT_SHOW, true));

        // Search for access points.
        router.route(JPAGES_ACCESS_POINT_MANAGEMENT_SEARCH_ACCESS_POINTS)
            .handler(new RouteHandler(vertx, HmIPGatewayManagementRequestWorker.EVENT_BUS_ID,
                    HmIPGatewayManagementRequestWorker.AP_MANAGEMENT_SEARCH_ACCESS_POINTS, true));

        // Start the update of an access point.
        router.route(JPAGES_ACCESS_POINT_MANAGEMENT_START_AP_UPDATE)
            .handler(new RouteHandler(vertx, HmIPGatewayManagementRequestWorker.EVENT_BUS_ID,
                    HmIPGatewayManagementRequestWorker.AP_MANAGEMENT_START_UPDATE, true));

        // ap initialization in progress.
        router.route(JPAGES_ACCESS_POINT_MANAGEMENT_WAIT_INIT_PATH)
            .handler(new RouteHandler(vertx, HmIPGatewayManagementRequestWorker.EVENT_BUS_ID,
                    HmIPGatewayManagementRequestWorker.AP_MANAGEMENT_WAIT_INIT, false));

        // Resets the gateway management setup.
        router.route(JPAGES_ACCESS_POINT_MANAGEMENT_RESET_PATH)
            .handler(new RouteHandler(vertx, HmIPGatewayManagementRequestWorker.EVENT_BUS_ID,
                    HmIPGatewayManagementRequestWorker.AP_MANAGEMENT_RESET, false));

        // Wait update complete.
        router.route(JPAGES_ACCESS_POINT_MANAGEMENT_WAIT_UPDATE_COMPLETED)
            .handler(new RouteHandler(vertx, HmIPGatewayManagementRequestWorker.EVENT_BUS_ID,
                    HmIPGatewayManagementRequestWorker.AP_MANAGEMENT_WAIT_UPDATE_COMPLETE, false));

        // Starts the rescue of an access point.
        router.route(JPAGES_ACCESS_POINT_MANAGEMENT_START_AP_RESCUE)
            .handler(new RouteHandler(vertx, HmIPGatewayManagementRequestWorker.EVENT_BUS_ID,
                    HmIPGatewayManagementRequestWorker.AP_MANAGEMENT_START_RESCUE, true));
    }
}
