/*
 * A mutable bean with the parameter values to restore on one device, keyed by channel index. For
 * example, channel 1 maps to a map from parameter name to value. The constructor and setter store
 * the map they are given without copying it, and the getter returns that same map, so callers
 * share it and can change it.
 */
package de.eq3.cbcs.statemanagement.restore.interfacedefinition.events;

import java.util.HashMap;
import java.util.Map;

/**
 * The states to restore on a device (/rfd/device/state/restore/event): by channel index the parameter values.
 */
public class RFDStateRestoreResponse {

    private String accessPointId;
    private String deviceId;
    /**
     * Starts as an empty map, so an instance made with the empty constructor holds no channels
     * rather than null.
     */
    private Map<Integer, Map<String, Object>> targetStateParameters = new HashMap<>();

    public RFDStateRestoreResponse() {
    }

    public RFDStateRestoreResponse(String accessPointId, String deviceId, Map<Integer, Map<String, Object>> targetStateParameters) {
        this.accessPointId = accessPointId;
        this.deviceId = deviceId;
        this.targetStateParameters = targetStateParameters;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public Map<Integer, Map<String, Object>> getTargetStateParameters() {
        return targetStateParameters;
    }

    public void setTargetStateParameters(Map<Integer, Map<String, Object>> targetStateParameters) {
        this.targetStateParameters = targetStateParameters;
    }
}
