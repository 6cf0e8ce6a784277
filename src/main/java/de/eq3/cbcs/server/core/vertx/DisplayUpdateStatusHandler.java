/*
 * Keeps a device's display channel showing the status of the channels it is linked to, as a
 * percentage text. Registration requests map each usable link partner channel to the display
 * channels that follow it, per access point. Backend status notifications for a registered partner
 * channel trigger a display update request on the event bus for each follower. The update handler
 * aggregates the current values of all of the display's partners and sends a DEVICE_VALUE_SET
 * command that writes DISPLAY_DATA_STRING. If the display device is gone or not INCLUDED, the
 * update handler sends an unregistration request instead.
 */
package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.devicedescription.ChannelType;
import de.eq3.cbcs.devicedescription.channelspecification.stateparameter.ProcessState;
import de.eq3.cbcs.devicemanagement.HMIPChannel;
import de.eq3.cbcs.devicemanagement.IParameterValue;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.interfacedefinition.endpoints.RFDDisplayUpdateStatusRegistrationRequest;
import de.eq3.cbcs.server.core.interfacedefinition.endpoints.RFDDisplayUpdateStatusRequest;
import de.eq3.cbcs.server.core.interfacedefinition.endpoints.RFDDisplayUpdateStatusUnregistrationRequest;
import de.eq3.cbcs.server.core.internal.displayupdate.AccessPointDisplayRegistrations;
import de.eq3.cbcs.server.core.internal.displayupdate.DeviceChannelIdentifier;
import de.eq3.cbcs.server.core.internal.displayupdate.LinkPartnerHmipChannel;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BaseNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelsValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.INotificationDTO;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DisplayUpdateStatusHandler extends AbstractVerticle {

	private IEQ3Logger logger = EQ3LoggerFactory.getLogger(getClass());

	/**
	 * Shared local maps read by ID in every handler; this verticle only reads them and finds them
	 * under fixed names in start.
	 */
	private LocalMap<String, ShareableHMIPAccessPoint> accessPoints;
	private LocalMap<String, ShareableHMIPDevice>      devices;

	/**
	 * Set in start to the negation of Lan.Routing.Enabled; when true, numeric values from a link
	 * that includes a shading channel are shown as 100 minus the percentage.
	 */
	private boolean shadingInverted = false;

	/**
	 * Formats the rounded percentage as a whole number, a space and a literal percent sign, e.g.
	 * 70 becomes "70 %".
	 */
	private final String FORMATTER = "%d %%";
	/**
	 * A one-character string built from a single byte in ISO-8859-1, sent as the display text
	 * while any partner reports PROCESS as NOT_STABLE.
	 */
	private final String PROCESSING = new String(new byte[] { -111 }, StandardCharsets.ISO_8859_1);

	/**
	 * Supplies the random int passed into each outgoing DeviceChannelValuesCommandDTO.
	 */
	public final static SecureRandom RANDOM = new SecureRandom();

	/**
	 * Keyed by access point ID; an entry is created on the first successful registration for that
	 * access point and is not removed here.
	 */
	private ConcurrentHashMap<String, AccessPointDisplayRegistrations> accessPointDisplayRegistrationsMap = new ConcurrentHashMap<>();

	@Override
	public void start() throws Exception {

		super.start();

		// The maps are fetched before the consumers below are registered, because every handler
		// reads them.
		accessPoints = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
		devices = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");

		vertx.eventBus().consumer("/rfd/display/update/status/request", displayHandler);
		vertx.eventBus().consumer("/rfd/display/update/status/register/request", registrationHandler);
		vertx.eventBus().consumer("/rfd/display/update/status/unregister/request", unregistrationHandler);
		vertx.eventBus().consumer("backend.notification.hmip", backendNotificationHandler);

		shadingInverted = !ServiceProperties.getBool("Lan.Routing.Enabled", false);

		logger.info("SYSTEM: {} Verticle or Worker started", getClass().getSimpleName());
	}

	/**
	 * Handles both single-channel status data and transactions that carry several channels of one
	 * device; other notification types are ignored.
	 */
	Handler<Message<JsonObject>> backendNotificationHandler = message -> {

		// The body is parsed once generically just to read the type, then again as the specific
		// DTO that matches it.
		INotificationDTO notificationDTO = new BaseNotificationDTO();
		notificationDTO.init(message.body());

		if (notificationDTO.getNotificationType() == BackendNotificationType.RECEIVED_STATUS_DATA) {

			DeviceChannelValuesNotificationDTO deviceChannelValuesNotificationDTO = new DeviceChannelValuesNotificationDTO();
			deviceChannelValuesNotificationDTO.init(message.body());

			int channelIndex = deviceChannelValuesNotificationDTO.getChannelIndex();
			String deviceId = deviceChannelValuesNotificationDTO.getDeviceId();
			String accessPointId = deviceChannelValuesNotificationDTO.getAccessPointId();

			AccessPointDisplayRegistrations accessPointDisplayRegistrations = accessPointDisplayRegistrationsMap.get(accessPointId);

			// Access points with no registrations are skipped without further work.
			if (accessPointDisplayRegistrations != null)
				handleIncomingStateIfNecessary(deviceId, accessPointId, accessPointDisplayRegistrations, channelIndex);

		} else if (notificationDTO.getNotificationType() == BackendNotificationType.RECEIVED_STATUS_DATA_TRANSACTION) {

			DeviceChannelsValuesNotificationDTO deviceChannelsValuesNotificationDTO = new DeviceChannelsValuesNotificationDTO();
			deviceChannelsValuesNotificationDTO.init(message.body());

			String deviceId = deviceChannelsValuesNotificationDTO.getDeviceId();
			String accessPointId = deviceChannelsValuesNotificationDTO.getAccessPointId();

			AccessPointDisplayRegistrations accessPointDisplayRegistrations = accessPointDisplayRegistrationsMap.get(accessPointId);

			if (accessPointDisplayRegistrations != null) {
				for (int channelIndex : deviceChannelsValuesNotificationDTO.getChannels()) {
					handleIncomingStateIfNecessary(deviceId, accessPointId, accessPointDisplayRegistrations, channelIndex);
				}
			}

		}
	};

	private void handleIncomingStateIfNecessary(String deviceId, String accessPointId, AccessPointDisplayRegistrations accessPointDisplayRegistrations, int channelIndex) {

		// Looks up the display channels that follow this device channel; null means nothing is
		// registered for it.
		Set<DeviceChannelIdentifier> displayChannels = accessPointDisplayRegistrations.getRegisteredDisplayChannels(deviceId, channelIndex);

		if (displayChannels != null) {

			for (DeviceChannelIdentifier displayChannel : displayChannels) {

				RFDDisplayUpdateStatusRequest displayUpdateStatusRequest = new RFDDisplayUpdateStatusRequest(accessPointId, displayChannel.getDeviceId(),
						displayChannel.getChannelIndex());
				// Sends the update through the event bus to this verticle's own displayHandler
				// rather than calling it directly, and does not wait for a reply.
				vertx.eventBus().request("/rfd/display/update/status/request", JsonObject.mapFrom(displayUpdateStatusRequest));
			}

		}

	}

	/**
	 * Registers a display channel under each of its link partner channels, but only when the
	 * access point and device are known and the channel has link partners and a
	 * DISPLAY_DATA_STRING state parameter; otherwise the request is dropped silently.
	 */
	private Handler<Message<JsonObject>> registrationHandler = message -> {
		RFDDisplayUpdateStatusRegistrationRequest registrationRequest = message.body().mapTo(RFDDisplayUpdateStatusRegistrationRequest.class);
		String deviceId = registrationRequest.deviceId;
		String accessPointId = registrationRequest.accessPointId;
		int channelIndex = registrationRequest.channelIndex;
		ShareableHMIPAccessPoint accessPoint = accessPoints.get(accessPointId);
		ShareableHMIPDevice device = devices.get(deviceId);

		if (accessPoint != null && device != null) {
			HMIPChannel channel = (HMIPChannel) device.getChannel(channelIndex);

			if (channel != null && channel.getLinkPartners().size() != 0 && channel.getStateParameter("DISPLAY_DATA_STRING") != null) {
				AccessPointDisplayRegistrations accessPointDisplayRegistrations = accessPointDisplayRegistrationsMap.get(accessPointId);

				if (accessPointDisplayRegistrations == null) {
					accessPointDisplayRegistrations = new AccessPointDisplayRegistrations(accessPointId);
					accessPointDisplayRegistrationsMap.put(accessPointId, accessPointDisplayRegistrations);
				}

				DeviceChannelIdentifier displayChannel = new DeviceChannelIdentifier(deviceId, channelIndex);
				// Partners that getLinkPartnerChannel cannot resolve (unknown device or
				// unsupported channel type) are skipped, so a display may end up registered under
				// fewer partners than it has.
				for (LinkPartner partner : channel.getLinkPartners()) {
					LinkPartnerHmipChannel partnerChannel = getLinkPartnerChannel(partner);
					if (partnerChannel != null) {
						accessPointDisplayRegistrations.registerDisplay(partnerChannel.getDeviceId(), partnerChannel.getChannelIndex(), displayChannel);
					}
				}

			}
		}

	};

	/**
	 * Mirrors registration: when the device is still known, the display is removed from each
	 * resolvable partner individually.
	 */
	Handler<Message<JsonObject>> unregistrationHandler = message -> {
		RFDDisplayUpdateStatusUnregistrationRequest deregistrationRequest = message.body().mapTo(RFDDisplayUpdateStatusUnregistrationRequest.class);
		String deviceId = deregistrationRequest.deviceId;
		String accessPointId = deregistrationRequest.accessPointId;
		int channelIndex = deregistrationRequest.channelIndex;
		ShareableHMIPAccessPoint accessPoint = accessPoints.get(accessPointId);
		ShareableHMIPDevice device = devices.get(deviceId);
		AccessPointDisplayRegistrations accessPointDisplayRegistrations = accessPointDisplayRegistrationsMap.get(accessPointId);

		if (accessPoint != null && device != null && accessPointDisplayRegistrations != null) {
			HMIPChannel channel = (HMIPChannel) device.getChannel(channelIndex);

			if (channel != null && channel.getLinkPartners().size() != 0 && channel.getStateParameter("DISPLAY_DATA_STRING") != null) {
				DeviceChannelIdentifier displayChannel = new DeviceChannelIdentifier(deviceId, channelIndex);

				for (LinkPartner partner : channel.getLinkPartners()) {
					LinkPartnerHmipChannel partnerChannel = getLinkPartnerChannel(partner);
					if (partnerChannel != null) {
						accessPointDisplayRegistrations.unregisterDisplay(partnerChannel.getDeviceId(), partnerChannel.getChannelIndex(), displayChannel);
					}
				}

			}

		}
		else if (accessPointDisplayRegistrations != null) {
			DeviceChannelIdentifier displayChannel = new DeviceChannelIdentifier(deviceId, channelIndex);
			accessPointDisplayRegistrations.unregisterCompleteDisplay(displayChannel);
		}
	};

	/**
	 * Recomputes and sends the display text for one display channel, using the current values of
	 * its partners at the time of the request.
	 */
	Handler<Message<JsonObject>> displayHandler = message -> {
		RFDDisplayUpdateStatusRequest updateRequest = message.body().mapTo(RFDDisplayUpdateStatusRequest.class);
		String deviceId = updateRequest.deviceId;
		String accessPointId = updateRequest.accessPointId;
		int channelIndex = updateRequest.channelIndex;
		ShareableHMIPAccessPoint accessPoint = accessPoints.get(accessPointId);
		ShareableHMIPDevice device = devices.get(deviceId);

		// A device that exists but is not INCLUDED also falls into the unregistration branch; the
		// unregistration handler then still finds the device and removes it partner by partner.
		if (accessPoint != null && device != null && device.getChannel(channelIndex) != null && device.getInclusionState() == InclusionState.INCLUDED) {
			HMIPChannel channel = (HMIPChannel) device.getChannel(channelIndex);

			if (channel != null && channel.getLinkPartners().size() != 0 && channel.getStateParameter("DISPLAY_DATA_STRING") != null) {
				Set<LinkPartnerHmipChannel> partnerChannels = getRelevantLinkPartnerChannel(channel);
				updateShownState(deviceId, accessPointId, channelIndex, partnerChannels);

			}
		}
		else {
			// Missing or not INCLUDED --> unregister from status callbacks
			RFDDisplayUpdateStatusUnregistrationRequest displayUpdateStatusUnregistrationRequest = new RFDDisplayUpdateStatusUnregistrationRequest(accessPointId, deviceId, channelIndex);
			vertx.eventBus().request("/rfd/display/update/status/unregister/request", JsonObject.mapFrom(displayUpdateStatusUnregistrationRequest));
		}

	};

	/**
	 * Collects the resolved partner channels into a set, dropping unresolvable partners.
	 */
	private Set<LinkPartnerHmipChannel> getRelevantLinkPartnerChannel(HMIPChannel channel) {

		Set<LinkPartnerHmipChannel> partnerChannels = new HashSet<>();
		for (LinkPartner partner : channel.getLinkPartners()) {
			LinkPartnerHmipChannel partnerChannel = getLinkPartnerChannel(partner);
			if (partnerChannel != null) {
				partnerChannels.add(partnerChannel);
			}
		}

		return partnerChannels;
	}

	/**
	 * Aggregates the partners' LEVEL or STATE values into one value, preferring LEVEL when a
	 * channel has both, and sends it as DISPLAY_DATA_STRING unless there is nothing to show.
	 */
	private void updateShownState(String deviceId, String accessPointId, int channelIndex, Set<LinkPartnerHmipChannel> partnerChannels) {

		IParameterValue aggregatedValue = null;

		boolean shadingLink = false;
		boolean processing = false;

		for (LinkPartnerHmipChannel linkPartnerChannel : partnerChannels) {

			HMIPChannel partnerChannel = linkPartnerChannel.getChannel();
			boolean shadingPartner = isShadingChannel(partnerChannel);
			// Records whether any partner is a shading channel; this decides the later inversion,
			// while the choice of lowest or highest below looks only at the current partner.
			shadingLink |= shadingPartner;

			IParameterValue partnerValue = null;

			// Any one partner whose PROCESS value is NOT_STABLE makes the display show the
			// processing marker instead of a value.
			if (partnerChannel.getStateParameter("PROCESS") != null // State is available
					&& partnerChannel.getParameterValue("PROCESS") != null // Value is available
					&& ProcessState.NOT_STABLE.name().equals(partnerChannel.getParameterValue("PROCESS").getValue())) {

				// PROCESSING
				processing = true;
			}

			if (partnerChannel.getStateParameter("LEVEL") != null) {
				partnerValue = partnerChannel.getParameterValue("LEVEL");
			}
			else if (partnerChannel.getStateParameter("STATE") != null) {
				partnerValue = partnerChannel.getParameterValue("STATE");
			}

			// The first partner that supplies a value, or any value when the current one holds
			// null, is taken as is.
			if (partnerValue != null && (aggregatedValue == null || aggregatedValue.getValue() == null)) {
				aggregatedValue = partnerValue;
			}
			else if (partnerValue != null && aggregatedValue != null && partnerValue.getValue() != null) {

				if (partnerValue.getValue() instanceof Number) {

					if (aggregatedValue.getValue() instanceof Number) {
						Number aggregatedNumber = (Number) aggregatedValue.getValue();
						Number partnerNumber = (Number) partnerValue.getValue();

						// For two numbers, a shading partner wins when it is lower and any other
						// partner wins when it is higher; e.g. dimmer levels 0.3 then 0.7 keep
						// 0.7, shutter levels 0.3 then 0.7 keep 0.3.
						if (shadingPartner) {
							// Choose lowest!
							if (aggregatedNumber.doubleValue() > partnerNumber.doubleValue()) {
								aggregatedValue = partnerValue;
							}
						} else {
							// Choose highest!
							if (aggregatedNumber.doubleValue() < partnerNumber.doubleValue()) {
								aggregatedValue = partnerValue;
							}
						}
					} else if (aggregatedValue.getValue() instanceof Boolean) {
						// A numeric partner replaces a Boolean aggregate unless that aggregate is
						// TRUE.
						if (!Boolean.TRUE.equals(aggregatedValue.getValue())) {
							aggregatedValue = partnerValue;
						}

					}
				} else if (partnerValue.getValue() instanceof Boolean) {
					// A TRUE partner overrides any aggregate, numeric or not; a FALSE partner
					// never replaces an existing value.
					if (Boolean.TRUE.equals(partnerValue.getValue())) {
						aggregatedValue = partnerValue;
					}
				}

			}

		}

		// Without a usable value the method returns early, except when processing, where the
		// marker is shown anyway.
		if (aggregatedValue == null || aggregatedValue.getValue() == null) {
			if (!processing)
				// No value set nor aggregated!
				return;
		}

		Map<String, Object> parameters = new HashMap<>();
		if (processing) {
			parameters.put("DISPLAY_DATA_STRING", PROCESSING);
		}
		else {
			if (aggregatedValue.getValue() instanceof Number) {
				// Levels are scaled by 100 before rounding; e.g. 0.3 gives 30, and with a shading
				// link and shadingInverted it becomes 70, shown as "70 %".
				double value = ((Number) aggregatedValue.getValue()).doubleValue() * 100.0;

				if (shadingLink && shadingInverted)
					value = 100.0 - value;

				parameters.put("DISPLAY_DATA_STRING", String.format(FORMATTER, Math.round(value)));
			} else if (aggregatedValue.getValue() instanceof Boolean) {
				// Booleans are shown as the two extremes of the percentage scale.
				parameters.put("DISPLAY_DATA_STRING", Boolean.TRUE.equals(aggregatedValue.getValue()) ? "100 %" : "0 %");
			}
		}

		// A non-null value that is neither Number nor Boolean leaves the map empty, so no command
		// is sent.
		if (!parameters.isEmpty()) {
			logger.debug("DEV: {} channel {} show status {}", deviceId, channelIndex, parameters.get("DISPLAY_DATA_STRING"));

			DeviceChannelValuesCommandDTO commandDTO = new DeviceChannelValuesCommandDTO(accessPointId, deviceId, channelIndex, getClass().getSimpleName(), RANDOM.nextInt(),
					BackendCommandType.DEVICE_VALUE_SET,
					parameters);

			vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
		}

	}

	/**
	 * Resolves a link partner to a supported channel of a device in the shared devices map; null
	 * when the device is unknown or the channel type is not handled.
	 */
	private LinkPartnerHmipChannel getLinkPartnerChannel(LinkPartner partner) {

		ShareableHMIPDevice partnerDevice = devices.get(partner.getLinkPartnerID());

		if (partnerDevice != null) {
			int channelIndex = partner.getChannelIndex();
			return getChannel(partnerDevice, channelIndex);
		}

		return null;

	}

	/**
	 * Shutter and blind transmitters and shading receivers count as shading; this switches
	 * aggregation to the lowest level and enables inversion.
	 */
	private boolean isShadingChannel(HMIPChannel partnerChannel) {
		return partnerChannel.getChannelDescription().getChannelTypeDescription().getChannelType() == ChannelType.SHUTTER_TRANSMITTER
				|| partnerChannel.getChannelDescription().getChannelTypeDescription().getChannelType() == ChannelType.BLIND_TRANSMITTER
				|| partnerChannel.getChannelDescription().getChannelTypeDescription().getChannelType() == ChannelType.SHADING_RECEIVER;
	}

	/**
	 * Virtual receiver types step back one channel index and try again, so the result describes
	 * the preceding channel; e.g. a DIMMER_VIRTUAL_RECEIVER on channel 4 resolves to channel 3 if
	 * that is a DIMMER_TRANSMITTER.
	 */
	private LinkPartnerHmipChannel getChannel(ShareableHMIPDevice partnerDevice, int channelIndex) {

		HMIPChannel channel = (HMIPChannel) partnerDevice.getChannel(channelIndex);

		switch (channel.getChannelDescription().getChannelTypeDescription().getChannelType()) {
			// Virtual receivers are resolved to the preceding channel
			case ACOUSTIC_SIGNAL_VIRTUAL_RECEIVER:
			case BLIND_VIRTUAL_RECEIVER:
			case DIMMER_VIRTUAL_RECEIVER:
			case SERVO_VIRTUAL_RECEIVER:
			case SHUTTER_VIRTUAL_RECEIVER:
				return getChannel(partnerDevice, channelIndex - 1);

			case SWITCH_VIRTUAL_RECEIVER:
				return getChannel(partnerDevice, channelIndex - 1);

			case ACOUSTIC_SIGNAL_TRANSMITTER:
			case BLIND_TRANSMITTER:
			case DIMMER_TRANSMITTER:
			case SERVO_TRANSMITTER:
			case SHUTTER_TRANSMITTER:
				// Transmitter, shading or optical receiver, simple switch receiver and analog
				// output channels are wrapped with their own device ID and index.
				return new LinkPartnerHmipChannel(partnerDevice.getID(), channelIndex, channel);

			case SWITCH_TRANSMITTER:
				return new LinkPartnerHmipChannel(partnerDevice.getID(), channelIndex, channel);

			case OPTICAL_SIGNAL_RECEIVER:
			case SHADING_RECEIVER:
				return new LinkPartnerHmipChannel(partnerDevice.getID(), channelIndex, channel);

			case SIMPLE_SWITCH_RECEIVER:
				return new LinkPartnerHmipChannel(partnerDevice.getID(), channelIndex, channel);

			case ANALOG_OUTPUT_TRANSCEIVER:
				return new LinkPartnerHmipChannel(partnerDevice.getID(), channelIndex, channel);

			default:
				// No other channels have to be handled
		}

		// Channel types not listed in the switch return null, so their partners take part in
		// neither registration nor aggregation.
		return null;
	}

}
