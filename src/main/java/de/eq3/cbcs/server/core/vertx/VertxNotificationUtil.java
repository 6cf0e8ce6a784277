package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.devicedescription.StateParameter;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.IParameterValue;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDutyCycleNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelsValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceConfigurationPendingNotificationDTO;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Helper method to handle common situation with an easier interface.

 *
 */
public class VertxNotificationUtil {

    /**
     * Logger instance
     */
    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(VertxNotificationUtil.class);

    /**
     * Service flags
     */
    private static Boolean notifyUnchangedStatus = null;

    /**
     * Service flags
     */
    private static Boolean notifyChannelStatusAtomic = null;

    /**
     * Service flags
     */
    private static Boolean notifyChannelStatusTransaction = null;

    /**
     * Loads the service properties used here
     */
    private static void loadServiceProperties() {
        // The flags are read on first use and kept for the life of the process, so later property
        // changes are not picked up. Defaults are unchanged=true, atomic=true and
        // transaction=false, which means only the single-channel DTO is published unless
        // configured otherwise.
        if (notifyUnchangedStatus == null) {
            notifyUnchangedStatus = Boolean.parseBoolean(ServiceProperties.get("Notify.Unchanged.Status", "true"));
        }
        if (notifyChannelStatusAtomic == null) {
            notifyChannelStatusAtomic = Boolean.parseBoolean(ServiceProperties.get("Notify.Channel.Status.Atomic", "true"));
        }
        if (notifyChannelStatusTransaction == null) {
            notifyChannelStatusTransaction = Boolean.parseBoolean(ServiceProperties.get("Notify.Channel.Status.Transaction", "false"));
        }
    }

    /**
     * Set a device to unreachable and send notifications.

     *
     * @param vertx
     *            the vertx instance used for getting shared data and for publishing events to the event bus
     * @param accessPointId
     *            the id of the access point the device is connected
     * @param deviceId
     *            the id of the device
     */
    public static void setDeviceToUnreach(Vertx vertx, String accessPointId, String deviceId) {

        // load service properties
        loadServiceProperties();

        // get current time stamp
        long now = System.currentTimeMillis();

        // get the device map
        LocalMap<String, ShareableHMIPDevice> deviceMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
        // get requested device from the device map
        IDevice device = deviceMap.get(deviceId);

        // check if device on the map and if it has channels
        if (device != null && device.getChannelList().size() > 0) {

            // set entry for unreach
            device.getChannel(0).setParameterValue("UNREACH", now, true);
            // create a map for parameter values
            Map<String, Object> map = new HashMap<>();
            // UNREACH is always written and published, whatever the notifyUnchangedStatus flag
            // says. Caller "event" with request id -1 marks it as an unsolicited event on channel
            // 0.
            map.put("UNREACH", true);

            // handle atomic notification
            if (notifyChannelStatusAtomic) {
                // The atomic and transaction flags are independent. With both set, two messages
                // carrying the same map are published.
                DeviceChannelValuesNotificationDTO notification = new DeviceChannelValuesNotificationDTO(accessPointId, deviceId, 0, "event", -1,
                        BackendNotificationType.RECEIVED_STATUS_DATA, map);
                vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
            }

            // handle transaction notification
            if (notifyChannelStatusTransaction) {
                DeviceChannelsValuesNotificationDTO notification = new DeviceChannelsValuesNotificationDTO(accessPointId, deviceId, 0, "event", -1,
                        BackendNotificationType.RECEIVED_STATUS_DATA_TRANSACTION, map);
                vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
            }

        } else {
            logger.warn("AP {}: Device {} is null or has no channels. Cannot set to unreach.", accessPointId, deviceId);
        }
    }

    /**
     * Set a device to burst warnlimit and send notifications.

     *
     * @param vertx
     *            the vertx instance used for getting shared data and for publishing events to the event bus
     * @param accessPointId
     *            the id of the access point the device is connected
     * @param deviceId
     *            the id of the device
     * @param warnLimitReached
     *            whether the burst warn limit is reached
     */
    public static void setDeviceToBurstWarnLimit(Vertx vertx, String accessPointId, String deviceId, boolean warnLimitReached) {

        // load service properties
        loadServiceProperties();

        // get current time stamp
        long now = System.currentTimeMillis();

        // get the device map
        LocalMap<String, ShareableHMIPDevice> deviceMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
        // get requested device from the device map
        IDevice device = deviceMap.get(deviceId);

        // check if device on the map and if it has channels
        if (device != null && device.getChannelList().size() > 0) {

            // set entry for burst limit warning
            device.getChannel(0).setParameterValue("BURST_LIMIT_WARNING", now, warnLimitReached);
            // create a map for parameter values
            Map<String, Object> map = new HashMap<>();
            // The value is stored and published without checking that channel 0 declares
            // BURST_LIMIT_WARNING and without comparing it to the old value.
            map.put("BURST_LIMIT_WARNING", warnLimitReached);

            // handle atomic notification
            if (notifyChannelStatusAtomic) {
                DeviceChannelValuesNotificationDTO notification = new DeviceChannelValuesNotificationDTO(accessPointId, deviceId, 0, "event", -1,
                        BackendNotificationType.RECEIVED_STATUS_DATA, map);
                vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
            }

            // handle transaction notification
            if (notifyChannelStatusTransaction) {
                DeviceChannelsValuesNotificationDTO notification = new DeviceChannelsValuesNotificationDTO(accessPointId, deviceId, 0, "event", -1,
                        BackendNotificationType.RECEIVED_STATUS_DATA_TRANSACTION, map);
                vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
            }

        } else {
            logger.warn("AP {}: Device {} is null or has no channels. Cannot set to burst warn limit reached.", accessPointId, deviceId);
        }
    }

    /**
     * Tries to set the status of a device channel and to send notifications if the device exists.

     *
     * @param vertx
     *            the vertx instance used for getting shared data and for publishing events to the event bus
     * @param accessPointId
     *            the id of the access point the device is connected
     * @param deviceId
     *            the id of the device
     * @param channelIndex
     *            the index of the channel
     * @param parameterMap
     *            the map containing the values to set
     */
    public static void tryToSetDeviceChannelStatusAndNotify(Vertx vertx, String accessPointId, String deviceId, int channelIndex, Map<String, Object> parameterMap) {

        // load service properties
        loadServiceProperties();

        // get current time stamp
        long now = System.currentTimeMillis();

        // get the device map
        LocalMap<String, ShareableHMIPDevice> deviceMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
        // get requested device from the device map
        IDevice device = deviceMap.get(deviceId);

        // check if device on the map and if it has channels
        if (device != null && (device.getChannelList().size() > channelIndex) && (device.getChannel(channelIndex) != null)) {

            // create a map to hold all parameters which have been changed
            Map<String, Object> changedStatusValues = new HashMap<>();

            // get channel
            IChannel channel = device.getChannel(channelIndex);

            // iterate over all key in the map of parameters
            for (String parameterKey : parameterMap.keySet()) {

                // check if channel supports parameter
                if (channel.getStateParameter(parameterKey) != null) {
                    // get parameter value
                    Object parameterValue = parameterMap.get(parameterKey);
                    // get the old value
                    IParameterValue oldValue = channel.getParameterValue(parameterKey);
                    // set new value
                    channel.setParameterValue(parameterKey, now, parameterValue);

                    // if value has changed or it is supposed to always notify we add this entry
                    if (notifyUnchangedStatus || oldValue == null || !Objects.equals(oldValue.getValue(), parameterValue)) {
                        // With notifyUnchangedStatus true, every supported key is reported even if
                        // its value did not change. With it false, only new or changed values are
                        // reported. Keys the channel does not declare are dropped without notice.
                        // Example: with input {LEVEL: 0.5, X: 1}, where X is undeclared and LEVEL
                        // already holds 0.5, the flag set to false leaves the map empty and
                        // nothing is published.
                        changedStatusValues.put(parameterKey, parameterValue);
                    }
                }
            }

            // handle atomic notification
            if ((changedStatusValues.size() > 0) && notifyChannelStatusAtomic) {
                // An empty map publishes nothing, even though the channel values were still
                // written above.
                DeviceChannelValuesNotificationDTO notification = new DeviceChannelValuesNotificationDTO(accessPointId, deviceId, channelIndex, "event", -1,
                        BackendNotificationType.RECEIVED_STATUS_DATA, changedStatusValues);
                vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
            }

            // handle transaction notification
            if ((changedStatusValues.size() > 0) && notifyChannelStatusTransaction) {
                DeviceChannelsValuesNotificationDTO notification = new DeviceChannelsValuesNotificationDTO(accessPointId, deviceId, channelIndex, "event", -1,
                        BackendNotificationType.RECEIVED_STATUS_DATA_TRANSACTION, changedStatusValues);
                vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
            }

        } else {
            // A miss where deviceId equals the access point id is not logged.
            if (!accessPointId.equals(deviceId)) {
                logger.warn("AP {}: Device {} is null or has no channels. Cannot set and notify the changes", accessPointId, deviceId);
            }
        }
    }

    /**
     * Set and send state for device config pending.

     *
     * @param vertx
     *            the vertx instance used for getting shared data and for publishing events to the event bus
     * @param device
     *            the device which has to be checked
     */
    public static void createAndSendConfigPending(Vertx vertx, IDevice device) {

        // load service properties
        loadServiceProperties();

        // create notification
        DeviceConfigurationPendingNotificationDTO configPendingDTO = new DeviceConfigurationPendingNotificationDTO(device.getAccessPoint().getID(), device.getID(),
                "event", -1, BackendNotificationType.DEVICE_CONFIGURATION_PENDING_CHANGED, device.isAnyConfigurationTransmissionPending());
        // The configuration-pending event is published unconditionally and before any channel
        // check. The device, its access point and channel 0 must all be non-null, or this method
        // throws.
        vertx.eventBus().publish("backend.notification.hmip", configPendingDTO.toJson());

        // get the channel 0 for the value
        IChannel channel0 = device.getChannel(0);

        // check if device is capable of the state parameter
        StateParameter configPendingParameter = channel0.getStateParameter("CONFIG_PENDING");

        // set state value if device is capable of
        if (configPendingParameter != null) {
            // CONFIG_PENDING is only stored and reported when channel 0 declares it as a state
            // parameter.
            channel0.setParameterValue("CONFIG_PENDING", System.currentTimeMillis(), device.isAnyConfigurationTransmissionPending());
        }

        // create map and add value if device is capable of
        HashMap<String, Object> changesStatusValues = new HashMap<>();
        if (configPendingParameter != null) {
            changesStatusValues.put("CONFIG_PENDING", device.isAnyConfigurationTransmissionPending());
        }

        // handle atomic notification
        if ((changesStatusValues.size() > 0) && notifyChannelStatusAtomic) {
            DeviceChannelValuesNotificationDTO notification = new DeviceChannelValuesNotificationDTO(device.getAccessPoint().getID(), device.getID(), 0, "event", -1,
                    BackendNotificationType.RECEIVED_STATUS_DATA, changesStatusValues);
            vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
        }

        // handle transaction notification
        if ((changesStatusValues.size() > 0) && notifyChannelStatusTransaction) {
            DeviceChannelsValuesNotificationDTO notification = new DeviceChannelsValuesNotificationDTO(device.getAccessPoint().getID(), device.getID(), 0, "event", -1,
                    BackendNotificationType.RECEIVED_STATUS_DATA_TRANSACTION, changesStatusValues);
            vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
        }

    }

    /**
     * Publishes the largest duty cycle among the adapter and all routers of the access point.
     * Example: adapter 12.0 with routers at 30.5 and 8.0 stores and publishes 30.5. If no value is
     * found at all, nothing is stored or published. A null access point does nothing.
     */
    public static void setAndNotifyAggregatedAccessPointDutyCycleValue(Vertx vertx, Float adapterDutyCycle, ShareableHMIPAccessPoint accessPoint) {
        if (accessPoint != null) {
            LocalMap<String, ShareableHMIPDevice> deviceMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");

            boolean notify = false;

            Float dutyCycle = null;

            if (adapterDutyCycle != null) {
                dutyCycle = adapterDutyCycle;
                notify = true;
            } else {
                // This branch is taken only when no adapter value is passed in. It falls back to
                // the DUTY_CYCLE_LEVEL stored on the adapter device's channel 0.
                if (deviceMap.get(accessPoint.getID()) != null) {

                    ShareableHMIPDevice adapterDevice = deviceMap.get(accessPoint.getID());

                    if (adapterDevice != null) {
                        if ((adapterDevice.getChannel(0) != null) && (adapterDevice.getChannel(0).getStateParameter("DUTY_CYCLE_LEVEL") != null)) {

                            IParameterValue adapterDutyCycleValue = adapterDevice.getChannel(0).getParameterValue("DUTY_CYCLE_LEVEL");

                            // Non-numeric or null stored values are skipped. Any Number is
                            // narrowed to float before it is compared.
                            if ((adapterDutyCycleValue != null) && (adapterDutyCycleValue.getValue() != null) && (adapterDutyCycleValue.getValue() instanceof Number)) {

                                float adapterDutyCycleOld = ((Number) adapterDutyCycleValue.getValue()).floatValue();

                                if (dutyCycle == null || adapterDutyCycleOld > dutyCycle) {
                                    dutyCycle = adapterDutyCycleOld;
                                    notify = true;
                                }
                            }
                        }
                    }
                }
            }

            // Routers missing from the device map, or whose channel 0 lacks DUTY_CYCLE_LEVEL or a
            // numeric value, do not take part in the maximum.
            if (accessPoint.getRouterIds() != null) {
                for (String routerId : accessPoint.getRouterIds()) {

                    ShareableHMIPDevice router = deviceMap.get(routerId);

                    if (router != null) {
                        if ((router.getChannel(0) != null) && (router.getChannel(0).getStateParameter("DUTY_CYCLE_LEVEL") != null)) {

                            IParameterValue routerDutyCycleValue = router.getChannel(0).getParameterValue("DUTY_CYCLE_LEVEL");

                            if ((routerDutyCycleValue != null) && (routerDutyCycleValue.getValue() != null) && (routerDutyCycleValue.getValue() instanceof Number)) {

                                float routerDutyCycle = ((Number) routerDutyCycleValue.getValue()).floatValue();

                                if (dutyCycle == null || routerDutyCycle > dutyCycle) {
                                    dutyCycle = routerDutyCycle;
                                    notify = true;
                                }
                            }
                        }
                    }
                }
            }

            // notify is true only if at least one candidate value was found, so dutyCycle is never
            // null here.
            if (notify) {
                accessPoint.setDutyCycle(dutyCycle);

                AccessPointDutyCycleNotificationDTO notification = new AccessPointDutyCycleNotificationDTO(accessPoint.getID(), "event", -1,
                        BackendNotificationType.DUTY_CYCLE_EVENT, dutyCycle);

                vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
            }

        }
    }
}
