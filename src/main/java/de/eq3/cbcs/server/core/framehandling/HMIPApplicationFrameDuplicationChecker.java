package de.eq3.cbcs.server.core.framehandling;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.application.ServiceFrame;
import de.eq3.cbcs.protocol.hmip.application.StatusFrame;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Checks if an incoming application frame of a device is a duplicate. Entries
 * expire after a timeout, or earlier once the history exceeds 50 entries.
 *
 */
public class HMIPApplicationFrameDuplicationChecker
{
    /**
     * Entries older than 45 s are always dropped. Entries older than 15 s are dropped only while
     * the history holds more than 50 entries.
     */
    private static final long DUPLICATION_TIMEOUT = 45000; // 45 sec
    private static final long MIN_DUPLICATION_TIMEOUT = 15000; // 15 sec
    private static final int MAX_ENTRIES = 50;

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPApplicationFrameDuplicationChecker.class);

    /* ---- Name of shared Map which contains the devices --- */
    private static final String SHARED_MAP_HMIP_DEVICES_FRAME_HISTORY = "hmip.frame.history.devices";

    /**
     * A frame counts as a duplicate when an entry matches its sequence number, frame type,
     * response flag and boot flag. A frame that is not a duplicate is appended to the device's
     * history.
     */
    public static boolean isFrameDuplicated(Vertx vertx, String deviceId, ApplicationHeader applicationHeader,
            IHomeMaticIPFrame frame, long actualTimestamp)
    {
        LocalMap<String, ShareableDeviceFrameHistory> deviceFrameHistoryMap = vertx.sharedData()
                .getLocalMap(SHARED_MAP_HMIP_DEVICES_FRAME_HISTORY);

        ConcurrentLinkedQueue<FrameHistoryEntry> deviceFrameHistory;

        // Masked so the sequence number is compared as 0..255.
        int applicationSequenceNumber = ((applicationHeader.getApplicationSequencenumber()) & 0xFF);

        // Specification of HomeMatic IP frame to separate
        HomeMaticIPFrameType frameType = frame.getFrameType();
        // Answers always count as responses; a status frame counts as one only when it carries a
        // piggybacked ACK.
        boolean response = (frameType == HomeMaticIPFrameType.HMIP_APP_ANSWER);
        boolean bootStatus = false;

        if (frameType == HomeMaticIPFrameType.HMIP_APP_STATUS)
        {
            response = ((StatusFrame) frame).isPiggybackAppACK();
            bootStatus = ((StatusFrame) frame).isBooted();
        }

        if (frameType == HomeMaticIPFrameType.HMIP_APP_SERVICE)
        {
            if (frame instanceof ServiceFrame)
            {
                switch (((ServiceFrame) frame).getServiceType())
                {
                    // These service frames return before the history is touched, so they are never
                    // recorded.
                    case EMC_DATA:
                    case REPORT_TEST_RESULT:
                    case REPORT_TESTSTATUS:
                        // These frames will not be checked for duplications
                        return false;
                }
            }
        }

        // If there is no device/history space in map instance, create one
        if (deviceFrameHistoryMap.get(deviceId) != null)
        {
            // Device exists
            deviceFrameHistory = deviceFrameHistoryMap.get(deviceId).getFrameHistory();
        }
        else
        {
            // Device exists not
            ShareableDeviceFrameHistory history = new ShareableDeviceFrameHistory(deviceId);
            deviceFrameHistoryMap.put(deviceId, history);
            deviceFrameHistory = history.getFrameHistory();
        }

        /*
         * Remove of old entries
         */
        if (deviceFrameHistory.size() > 0)
        {
            // Removal stops at the first entry that is still young, so it relies on entries being
            // appended in timestamp order. Example at time 60000: an entry from 10000 goes
            // (10000+45000 < 60000), while one from 50000 stays even above 50 entries (50000+15000
            // is not < 60000).
            FrameHistoryEntry firstEntry = deviceFrameHistory.peek();
            // If the first entry is longer than a duplication timeout, remove it
            while (firstEntry != null && (firstEntry.getTimestamp() + DUPLICATION_TIMEOUT) < actualTimestamp
                    || (firstEntry.getTimestamp() + MIN_DUPLICATION_TIMEOUT < actualTimestamp
                            && deviceFrameHistory.size() > MAX_ENTRIES))
            {
                deviceFrameHistory.poll();

                if (deviceFrameHistory.size() <= 0)
                    break;

                firstEntry = deviceFrameHistory.peek();
            }
        }

        /*
         * Search for a duplicate frame
         */
        for (FrameHistoryEntry frameHistoryEntry : deviceFrameHistory)
        {
            if (frameHistoryEntry.isDuplicate(applicationSequenceNumber, frameType, response, bootStatus))
            {
                if (logger.isTraceEnabled())
                {
                    logger.trace(
                            "Frame with appSequenceNumber: {}, frameType: {}, response: {} and bootStatus: {} is duplicate to a frame from {}",
                            applicationSequenceNumber, frameType.toString(), response, bootStatus,
                            new SimpleDateFormat("HH:mm:ss").format(new Date(frameHistoryEntry.getTimestamp())));
                }
                // A duplicate is not appended, so the window keeps counting from the first copy of
                // the frame.
                return true;
            }
        }

        deviceFrameHistory.add(
                new FrameHistoryEntry(applicationSequenceNumber, frameType, response, bootStatus, actualTimestamp));

        return false;
    }

    /**
     * Removes a possible response frame of device for given application frame.
     * 
     * @param vertx
     * @param accessPointId
     * @param deviceId
     * @param requestHeader
     */
    public static void removePossibleAnswerFromHistory(Vertx vertx, String accessPointId, String deviceId,
            ApplicationHeader requestHeader)
    {
        LocalMap<String, ShareableDeviceFrameHistory> deviceFrameHistoryMap = vertx.sharedData()
                .getLocalMap(SHARED_MAP_HMIP_DEVICES_FRAME_HISTORY);
        ConcurrentLinkedQueue<FrameHistoryEntry> deviceFrameHistory;

        // Read frame history of device
        if (deviceFrameHistoryMap.get(deviceId) != null)
        {
            // Device exists
            deviceFrameHistory = deviceFrameHistoryMap.get(deviceId).getFrameHistory();
        }
        else
        {
            // Device exists not
            return;
        }

        int applicationSequenceNumber = (requestHeader.getApplicationSequencenumber()) & 0xFF;
        FrameHistoryEntry entryToRemove = null;

        // Search for matching response
        for (FrameHistoryEntry frameHistoryEntry : deviceFrameHistory)
        {
            // Searching for same application frame number and identify response
            // of frames
            if (frameHistoryEntry.getSequenceNumber() == applicationSequenceNumber)
            {
                if (frameHistoryEntry.isResponse())
                {
                    entryToRemove = frameHistoryEntry;
                    logger.debug("AP {}: Remove possible respone from history of suspended frame {}", accessPointId,
                            requestHeader.toString());
                    break;
                }
            }
        }

        if (entryToRemove != null)
            deviceFrameHistory.remove(entryToRemove);
    }

    /**
     * The exclusion flag only changes the log text.
     */
    public static void removeDeviceHistory(Vertx vertx, String accessPointId, String deviceId, boolean exclusion)
    {
        LocalMap<String, ShareableDeviceFrameHistory> deviceFrameHistoryMap = vertx.sharedData()
                .getLocalMap(SHARED_MAP_HMIP_DEVICES_FRAME_HISTORY);

        // Remove frame history of device, if present
        if (deviceFrameHistoryMap.get(deviceId) != null)
        {
            deviceFrameHistoryMap.remove(deviceId);
            logger.debug("AP {}: Clear frame history of device {} during {}", accessPointId, deviceId,
                    exclusion ? "exlusion" : "inclusion");
        }
    }
}
