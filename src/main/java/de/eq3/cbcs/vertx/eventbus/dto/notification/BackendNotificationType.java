package de.eq3.cbcs.vertx.eventbus.dto.notification;

import java.util.function.Supplier;

/**
 * Types of the backend notifications, each with the DTO class that reads it.
 */
public enum BackendNotificationType {
    RECEIVED_STATUS_DATA(DeviceChannelValuesNotificationDTO::new),
    RECEIVED_STATUS_DATA_TRANSACTION(DeviceChannelsValuesNotificationDTO::new),
    DEVICE_CONFIGURATION_PENDING_CHANGED(DeviceConfigurationPendingNotificationDTO::new),
    DUTY_CYCLE_EVENT(AccessPointDutyCycleNotificationDTO::new),
    // answers to routed frames
    AP_BUSY(AccessPointNotificationDTO::new),
    DUTY_CYCLE(AccessPointNotificationDTO::new),
    ROUTING_BUSY(AccessPointNotificationDTO::new),
    STACK_BUSY(AccessPointNotificationDTO::new),
    TIMEOUT(AccessPointNotificationDTO::new),
    UNREACH(AccessPointNotificationDTO::new),
    RESPONSE_ACK(AccessPointNotificationDTO::new),
    RESPONSE_NAK(AccessPointNotificationDTO::new);

    private final Supplier<INotificationDTO> dtoFactory;

    BackendNotificationType(Supplier<INotificationDTO> dtoFactory) {
        this.dtoFactory = dtoFactory;
    }

    /**
     * @return a new, empty DTO of the class for this type
     */
    public INotificationDTO getNotificationDTO() {
        return dtoFactory.get();
    }
}
