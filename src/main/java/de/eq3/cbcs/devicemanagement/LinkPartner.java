package de.eq3.cbcs.devicemanagement;

/**
 * The channel of another device that a channel is linked (direct connection) with.
 */
public class LinkPartner {

    private final String linkPartnerID;
    private final int channelIndex;

    public LinkPartner(String linkPartnerID, int channelIndex) {
        this.linkPartnerID = linkPartnerID;
        this.channelIndex = channelIndex;
    }

    public String getLinkPartnerID() {
        return linkPartnerID;
    }

    public int getChannelIndex() {
        return channelIndex;
    }
}
