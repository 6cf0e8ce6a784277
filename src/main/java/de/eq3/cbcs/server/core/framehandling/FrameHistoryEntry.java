package de.eq3.cbcs.server.core.framehandling;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;

/**
 * An application frame received from a device, as far as the duplicate check needs it.
 */
public class FrameHistoryEntry
{
    private final int sequenceNumber;
    private final HomeMaticIPFrameType frameType;
    private final boolean response;
    private final boolean bootStatus;
    private final long timestamp;

    public FrameHistoryEntry(int sequenceNumber, HomeMaticIPFrameType frameType, boolean response, boolean bootStatus, long timestamp)
    {
        this.sequenceNumber = sequenceNumber;
        this.frameType = frameType;
        this.response = response;
        this.bootStatus = bootStatus;
        this.timestamp = timestamp;
    }

    public int getSequenceNumber()
    {
        return sequenceNumber;
    }

    public boolean isResponse()
    {
        return response;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    /**
     * @return true if a frame with these values is the same frame as this one
     */
    public boolean isDuplicate(int sequenceNumber, HomeMaticIPFrameType frameType, boolean response, boolean bootStatus)
    {
        return this.sequenceNumber == sequenceNumber && this.frameType == frameType && this.response == response
                && this.bootStatus == bootStatus;
    }
}
