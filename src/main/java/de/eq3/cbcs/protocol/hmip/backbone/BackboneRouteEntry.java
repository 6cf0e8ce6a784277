package de.eq3.cbcs.protocol.hmip.backbone;

import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.util.Arrays;

/**
 * An entry of the routing table that routers exchange over the backbone: a destination and, when it is reached
 * through another router, the entry of that next hop.
 */
public class BackboneRouteEntry {

    private final BackbonePrefix ipDestinationPrefix;

    private BackboneRouteEntry nextHopEntry;

    private byte age;

    private byte distance;

    /** RSSI of the route, -128 if unknown. */
    private int rssi = -128;

    private ListenerMode listenerMode = ListenerMode.PERMANENT_LISTENER;

    private boolean operationModeValid;

    /**
     * @param destination the 3 byte address of the destination
     * @throws InvalidParameterLengthException if the address is not 3 bytes long
     */
    public BackboneRouteEntry(final byte[] destination) throws InvalidParameterLengthException {
        this.ipDestinationPrefix = new BackbonePrefix(destination);
    }

    /**
     * @param ownAddress the address of the router that asks
     * @return true if the destination needs no other router than the asking one: no next hop is given or the next
     *         hop is the asking router itself
     */
    public boolean isReachableWithoutRouter(final byte[] ownAddress) {
        return this.nextHopEntry == null || Arrays.equals(this.nextHopEntry.getIpDestinationPrefix().getAddress(), ownAddress);
    }

    public BackbonePrefix getIpDestinationPrefix() {
        return this.ipDestinationPrefix;
    }

    /**
     * @return the entry of the router through which the destination is reached; null if none is needed
     */
    public BackboneRouteEntry getNextHopEntry() {
        return this.nextHopEntry;
    }

    public void setNextHopEntry(final BackboneRouteEntry nextHopEntry) {
        this.nextHopEntry = nextHopEntry;
    }

    public byte getAge() {
        return this.age;
    }

    public void setAge(final byte age) {
        this.age = age;
    }

    public byte getDistance() {
        return this.distance;
    }

    public void setDistance(final byte distance) {
        this.distance = distance;
    }

    public int getRssi() {
        return this.rssi;
    }

    public void setRssi(final int rssi) {
        this.rssi = rssi;
    }

    public ListenerMode getListenerMode() {
        return this.listenerMode;
    }

    public void setListenerMode(final ListenerMode listenerMode) {
        this.listenerMode = listenerMode;
    }

    public boolean isOperationModeValid() {
        return this.operationModeValid;
    }

    public void setOperationModeValid(final boolean operationModeValid) {
        this.operationModeValid = operationModeValid;
    }
}
