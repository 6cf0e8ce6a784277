/*
 * Holds one device's frame history queue for a Vert.x LocalMap; as a Shareable it is stored and
 * handed out without copying.
 */
package de.eq3.cbcs.server.core.framehandling;

import io.vertx.core.shareddata.Shareable;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The recently received application frames of a device, oldest first (LocalMap hmip.frame.history.devices).
 */
public class ShareableDeviceFrameHistory implements Shareable
{
    private final String deviceId;
    /**
     * ConcurrentLinkedQueue lets several threads add and remove entries without locking;
     * getFrameHistory returns this queue itself.
     */
    private final ConcurrentLinkedQueue<FrameHistoryEntry> frameHistory = new ConcurrentLinkedQueue<>();

    public ShareableDeviceFrameHistory(String deviceId)
    {
        this.deviceId = deviceId;
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    public ConcurrentLinkedQueue<FrameHistoryEntry> getFrameHistory()
    {
        return frameHistory;
    }
}
