package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicemanagement.HMIPAccessPoint;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.task.objectmodel.DirectCyclicTimeoutUpdate;
import de.eq3.cbcs.server.core.transaction.TransactionManagement;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.Shareable;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

/**
 * Access point that can be shared between verticles and runs a periodic
 * CyclicListener watchdog while it is connected.
 */
public class ShareableHMIPAccessPoint extends HMIPAccessPoint implements Shareable {

    private static final IEQ3Logger log = EQ3LoggerFactory.getLogger(ShareableHMIPAccessPoint.class); //$NON-NLS-1$

    private final Vertx vertx;
    private final CyclicListenerPeriodicTimerHandler timerHandler;

    // ------------------------------------------------------------------------
    // CyclicListener timeout
    // ------------------------------------------------------------------------
    private long vertxTimerIDStartDelay = -1;
    /**
     * -1 marks that no timer is pending; stopCyclicListenerTimeoutTimer resets both IDs to it.
     */
    private long vertxTimerIDCyclicListenerWatchdog = -1;

    // cyclicTimeout
    private Date installationResetProcessExpiryTime;

    private byte[] backboneKey;

    public ShareableHMIPAccessPoint(Vertx vertx, String id) {
        super(id);

        this.vertx = vertx;
        // One handler instance serves every periodic timer started on a reconnect.
        this.timerHandler = new CyclicListenerPeriodicTimerHandler(vertx, this);
    }

    public Date getInstallationResetProcessExpiryTime() {
        return installationResetProcessExpiryTime;
    }

    public byte[] getBackboneKey() {
        return backboneKey;
    }

    public void setBackboneKey(byte[] backboneKey) {
        this.backboneKey = backboneKey;
    }

    /**
     * cyclicTimeout: AccessPoint knows when a reset process will expire.
     *
     * @param installationResetProcessExpiryTime timestamp when current reset process expires
     */
    public void setInstallationResetProcessExpiryTime(Date installationResetProcessExpiryTime) {
        this.installationResetProcessExpiryTime = installationResetProcessExpiryTime;
    }

    // ------------------------------------------------------------------------
    // CyclicListener timeout
    // ------------------------------------------------------------------------

    private void startCyclicListenerTimeoutTimer() {
        // Configured in seconds. The default, a parse failure or missing properties all leave
        // 600000 ms. Values above 2147483 seconds overflow int after the multiplication.
        int periodicTimerCycleTime = 600 * 1000; // 10 minutes
        try {
            periodicTimerCycleTime = Integer.parseInt(ServiceProperties.get("CyclicTimeout.TimerCycleTime", "600")); //$NON-NLS-1$ //$NON-NLS-2$
            periodicTimerCycleTime = periodicTimerCycleTime * 1000;
        }
        catch (NumberFormatException nfe) {
            if (log.isTraceEnabled()) {
                log.trace("CyclicListener watchdog: Error parsing value of CyclicTimeout.TimerCycleTime to integer.", nfe); //$NON-NLS-1$
            }
        }
        catch (NullPointerException npe) {
            if (log.isTraceEnabled()) {
                log.trace("ServiceProperties not initialized.", npe); //$NON-NLS-1$
            }
        }

        // A random start spreads the first watchdog runs of access points that connect at the same
        // time.
        final Random random = new Random(System.currentTimeMillis());

        // Also in seconds: the default 90 draws the start delay from 0 to 90000 ms. A negative
        // configured value makes nextInt throw.
        int rndMax = 90 * 1000; // 1.5 minutes initial random execution delay
        try {
            rndMax = Integer.parseInt(ServiceProperties.get("CyclicTimeout.TimerStartMaxDelay", "90")); //$NON-NLS-1$ //$NON-NLS-2$
            rndMax = rndMax * 1000;
        }
        catch (NumberFormatException nfe) {
            if (log.isTraceEnabled()) {
                log.trace("CyclicListener watchdog: Error parsing value of CyclicTimeout.TimerStartMaxDelay to integer.", nfe); //$NON-NLS-1$
            }
        }
        catch (NullPointerException npe) {
            if (log.isTraceEnabled()) {
                log.trace("ServiceProperties not initialized.", npe); //$NON-NLS-1$
            }
        }
        int delay = random.nextInt(rndMax + 1);
        // At least one second, also when the draw is 0, because a Vert.x timer needs a positive
        // delay.
        if (delay < 1000) {
            delay = 1000;
        }

        if (ShareableHMIPAccessPoint.log.isDebugEnabled()) {
            ShareableHMIPAccessPoint.log.debug("AP {}: starting periodic CyclicListener watchdog in ~{} seconds", this.getID(), delay/1000); //$NON-NLS-1$
        }
        // The ID is kept so a disconnect before the delay expires can cancel the pending start.
        this.vertxTimerIDStartDelay = this.vertx.setTimer(delay, new StartPeriodicTimerHandler(periodicTimerCycleTime));
    }

    protected void stopCyclicListenerTimeoutTimer() {
        // Both timers are cancelled because the disconnect can come before or after the start
        // delay has fired.
        this.vertx.cancelTimer(this.vertxTimerIDStartDelay);
        this.vertxTimerIDStartDelay = -1;

        this.vertx.cancelTimer(this.vertxTimerIDCyclicListenerWatchdog);
        this.vertxTimerIDCyclicListenerWatchdog = -1;

        if (ShareableHMIPAccessPoint.log.isDebugEnabled()) {
            ShareableHMIPAccessPoint.log.debug("AP {}: CyclicListener watchdog was canceled", this.getID()); //$NON-NLS-1$
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addDevice(IDevice device) {
        super.addDevice(device);
        // The cyclic timeout is recalculated for every device added at runtime; addExistingDevice
        // uses the stored configuration instead.
        new DirectCyclicTimeoutUpdate(this.vertx, device.getID()).calculateAndSetCyclicTimeoutInterval();
    }

    /**
     * This method performs the same functions as {@link #addDevice(IDevice)}<br>
     * But it initializes the association between the device and its access point<br>
     * at server startup, taking the cyclicTimeout from the given device configuration into account.
     *
     * @param device the {@link IDevice} to assign
     * @param deviceConfiguration the {@link JsonObject} with the configuration of the device
     */
    public void addExistingDevice(IDevice device, JsonObject deviceConfiguration) {
        super.addDevice(device);
        new DirectCyclicTimeoutUpdate(this.vertx, device.getID()).calculateAndSetCyclicTimeoutIntervalOnStartup(deviceConfiguration);
    }

    /**
     * Sets the connection status of the access point. A connected access point
     * can be used.
     *
     * @param connected a boolean indicating the connection status of the access point
     */
    @Override
    public void setConnected(boolean connected) {
        super.setConnected(connected);
        // This runs on every state change, before the watchdog is started or stopped.
        TransactionManagement.setNoLiveUpdateInProgress(this.vertx, this.getID());

        // Bei Verbindungsabbau cyclicListener Timer stoppen, bei Verbindungsaufbau starten
        if (connected) {
            // Each connect draws a new random start delay.
            this.startCyclicListenerTimeoutTimer();

        }
        else {
            this.stopCyclicListenerTimeoutTimer();
        }
    }

    /**
     * Return true, if there is at least one included device assigned to this AP OTHER THAN the AP itself.
     * @return true, if there is at least one included device assigned to this AP OTHER THAN the AP itself, false otherwise.
     */
    public boolean hasDevices() {
        if (this.getDeviceMap() == null || this.getDeviceMap().size() == 0)
         {
            return false;
        }
        for (final HMIPDevice device : this.getDeviceMap().values()) {
            // The AP itself and devices not in state INCLUDED do not count; null entries are
            // skipped.
            if (device != null && !this.getID().equals(device.getID()) && device.getInclusionState() == InclusionState.INCLUDED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get a list of all devices that can act as a radio access controller, which means that the device has an
     * access point keypress parameter on channel 0 and is a permanent listener.
     * @return the list of radio access controllers
     */
    public ArrayList<HMIPDevice> getRadioAccessController() {
        final ArrayList<HMIPDevice> radioAccessController = new ArrayList<>();
        for (final HMIPDevice device : this.getDeviceMap().values()) {
            // Both conditions must hold: a keypress state parameter on channel 0 and permanent
            // listener mode.
            if (device.getChannel(0).getStateParameter("ACCESS_POINT_KEYPRESS") != null && device.getListenerMode() == ListenerMode.PERMANENT_LISTENER) {
                radioAccessController.add(device);
            }
        }
        return radioAccessController;
    }

    private class StartPeriodicTimerHandler implements Handler<Long> {

        private final long cycleTime;

        StartPeriodicTimerHandler(long cycleTime) {
            this.cycleTime = cycleTime;
        }

        @Override
        public void handle(Long event) {
            // This runs once, after the random start delay. Vert.x fires a periodic timer first
            // after one full cycle, so with the defaults the first watchdog run comes 601 to 690 s
            // after connect.
            ShareableHMIPAccessPoint.this.vertxTimerIDCyclicListenerWatchdog = ShareableHMIPAccessPoint.this.vertx.setPeriodic(this.cycleTime,
                    ShareableHMIPAccessPoint.this.timerHandler);
            if (ShareableHMIPAccessPoint.log.isDebugEnabled()) {
                ShareableHMIPAccessPoint.log.debug("AP {}: CyclicListener watchdog: Started periodic timer with cycle time of {} s", //$NON-NLS-1$
                        ShareableHMIPAccessPoint.this.getID(), this.cycleTime / 1000);
            }
        }
    }
}
