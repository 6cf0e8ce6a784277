/*
 * Vert.x timer callback that scans every device of one access point and requests UNREACH for an
 * included device whose last reception lies further back than its cyclic timeout interval. The
 * request goes through VertxNotificationUtil; the handler itself only reads device state. Devices
 * whose channel 0 already reports UNREACH as true are skipped, so later ticks do not send the
 * request again once that value is set.
 */
package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IParameterValue;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.server.core.vertx.VertxNotificationUtil;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;

/**
 * Periodic check of an access point's devices with a cyclic timeout: a device not heard of for longer than its
 * timeout is set to UNREACH (once).
 */
public class CyclicListenerPeriodicTimerHandler implements Handler<Long> {

    private static final IEQ3Logger log = EQ3LoggerFactory.getLogger(CyclicListenerPeriodicTimerHandler.class);

    private final Vertx vertx;
    private final ShareableHMIPAccessPoint accessPoint;

    public CyclicListenerPeriodicTimerHandler(Vertx vertx, ShareableHMIPAccessPoint accessPoint) {
        this.vertx = vertx;
        this.accessPoint = accessPoint;
    }

    @Override
    public void handle(Long timerId) {
        // One timestamp per tick, so every device is measured against the same moment.
        long now = System.currentTimeMillis();
        for (HMIPDevice device : accessPoint.getDeviceMap().values()) {
            // Skips the access point's own entry, devices not included, devices with no positive
            // interval and devices still within it: with an interval of 600000 and the last
            // reception 700000 ms ago, the device goes on to the check below.
            if (accessPoint.getID().equals(device.getID()) || device.getInclusionState() != InclusionState.INCLUDED
                    || device.getCyclicTimeoutInterval() <= 0 || now - device.getLastReceptionTimestamp() <= device.getCyclicTimeoutInterval()) {
                continue;
            }
            IChannel channel0 = device.getChannel(0);
            // A missing channel 0 or UNREACH parameter counts as not yet unreachable, so the
            // request is sent.
            IParameterValue unreach = channel0 == null ? null : channel0.getParameterValue("UNREACH");
            // Boolean.TRUE.equals treats a null or non-Boolean value as not set.
            if (unreach == null || !Boolean.TRUE.equals(unreach.getValue())) {
                log.info("AP {}: Device {} missed its cyclic timeout, set to unreach", accessPoint.getID(), device.getID());
                VertxNotificationUtil.setDeviceToUnreach(vertx, accessPoint.getID(), device.getID());
            }
        }
    }
}
