/*
 * Looks the device up by id in the shared local map on every call, then writes its cyclic timeout
 * in milliseconds. Both public methods end in the same setter. When no device with this id is in
 * the map, neither method changes anything.
 */
package de.eq3.cbcs.server.core.task.objectmodel;

import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.util.core.ServiceProperties;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

/**
 * Sets the cyclic timeout of a device (in devicemanagement.hmip.devices) directly: cyclic listeners get
 * CyclicTimeout.Interval seconds (default 10800), other devices none.
 */
public class DirectCyclicTimeoutUpdate {

    private final Vertx vertx;
    private final String deviceId;

    public DirectCyclicTimeoutUpdate(Vertx vertx, String deviceId) {
        this.vertx = vertx;
        this.deviceId = deviceId;
    }

    public void calculateAndSetCyclicTimeoutInterval() {
        ShareableHMIPDevice device = getDevice();
        // If the id is not in the map, there is nothing to update and the call returns without
        // error.
        if (device != null) {
            device.setCyclicTimeoutInterval(calculate(device));
        }
    }

    /**
     * Like {@link #calculateAndSetCyclicTimeoutInterval()}, but a cyclicTimeout (ms) stored in the device
     * configuration wins.
     */
    public void calculateAndSetCyclicTimeoutIntervalOnStartup(JsonObject deviceConfiguration) {
        ShareableHMIPDevice device = getDevice();
        if (device != null) {
            // A null configuration or a missing key gives null, and then the calculated value is
            // used. A stored 0 is kept as 0 and is not recalculated.
            Long stored = deviceConfiguration == null ? null : deviceConfiguration.getLong("cyclicTimeout");
            device.setCyclicTimeoutInterval(stored != null ? stored : calculate(device));
        }
    }

    private ShareableHMIPDevice getDevice() {
        // The map is read on each call instead of being cached, so the lookup sees the device
        // entry as it is at call time.
        return vertx.sharedData().<String, ShareableHMIPDevice>getLocalMap("devicemanagement.hmip.devices").get(deviceId);
    }

    private static long calculate(ShareableHMIPDevice device) {
        ListenerMode mode = device.getListenerMode();
        if (mode == ListenerMode.CYCLIC_LISTENER || mode == ListenerMode.CYCLIC_AND_SINGLE_BURST_LISTENER
                || mode == ListenerMode.CYCLIC_AND_TRIPLE_BURST_LISTENER) {
            // Multiplying by 1000L makes the product a long, so large second values cannot
            // overflow int. With the default of 10800 seconds the result is 10800000 ms.
            return ServiceProperties.getInt("CyclicTimeout.Interval", 10800) * 1000L;
        }
        return 0;
    }
}
