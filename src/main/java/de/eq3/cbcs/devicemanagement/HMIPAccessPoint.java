package de.eq3.cbcs.devicemanagement;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A HomeMatic IP access point: the devices connected through it and its routers.
 */
public class HMIPAccessPoint {

    private final String id;
    private final Map<String, HMIPDevice> deviceMap = new ConcurrentHashMap<>();
    private final Set<String> routerIds = ConcurrentHashMap.newKeySet();
    private volatile boolean connected;
    private volatile Float dutyCycle;

    public HMIPAccessPoint(String id) {
        this.id = id;
    }

    public String getID() {
        return id;
    }

    /**
     * Assigns a device to this access point.
     */
    public void addDevice(IDevice device) {
        HMIPDevice hmipDevice = (HMIPDevice) device;
        hmipDevice.setAccessPoint(this);
        deviceMap.put(hmipDevice.getID(), hmipDevice);
    }

    /**
     * @return the devices of this access point by id
     */
    public Map<String, HMIPDevice> getDeviceMap() {
        return deviceMap;
    }

    /**
     * @return the ids of the routers (devices that extend this access point's range; changeable)
     */
    public Set<String> getRouterIds() {
        return routerIds;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * @return the duty cycle in percent, null if not known
     */
    public Float getDutyCycle() {
        return dutyCycle;
    }

    public void setDutyCycle(Float dutyCycle) {
        this.dutyCycle = dutyCycle;
    }
}
