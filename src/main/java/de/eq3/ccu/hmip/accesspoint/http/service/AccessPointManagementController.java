/*
 * Serves the web pages and requests that find access points on the LAN and update their firmware,
 * with one state machine that lasts across requests. init loads the expected firmware versions
 * from a Vert.x shared map and starts the async LAN device utilities. searchAccessPoints then
 * identifies devices over UDP and builds the list that index renders, with a JavaScript snippet
 * chosen by the current state. updateAccessPoint and rescueAccessPoint give a chosen device an
 * update URL on this host and move the state to UPDATE; the page then polls waitUpdateCompleted
 * until versions match, the UDP rescue ends or the update times out. deinit stops the utilities
 * and resets the state unless an update is still running.
 */
package de.eq3.ccu.hmip.accesspoint.http.service;

import com.google.gson.Gson;

import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;
import de.eq3.ccu.hmip.accesspoint.http.service.internal.HttpAccessPoint;
import de.eq3.ccu.hmip.accesspoint.http.service.internal.HttpAccessPointComparator;
import de.eq3.ccu.hmip.accesspoint.update.util.AccessPointFirmwarePackDto;
import de.eq3.ccu.http.service.JsonResponse;
import de.eq3.ccu.http.service.SessionVerifier;
import de.eq3.lib.util.Eq3Logger;
import de.eq3.lib.util.PropertyHolder;
import de.eq3.tools.liblandevice.NetworkIPAddresses;
import de.eq3.tools.liblandevice.NetworkInfo;
import de.eq3.tools.liblandevice.async.AsyncLanDeviceUtils;
import de.eq3.tools.liblandevice.async.AsyncResponse;
import de.eq3.tools.liblandevice.async.ResponseHandler;
import de.eq3.tools.liblandevice.async.impl.AsyncLanDeviceUtilsImpl;
import de.eq3.tools.liblandevice.utils.DeviceConfigurationParameter;
import de.eq3.tools.liblandevice.utils.UdpDevice;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * One instance holds the device list and the state for all request calls. Several request methods
 * block the calling thread while they poll the state with waitForState.
 */
public class AccessPointManagementController {
	/**
	 * The prefix is four characters long, which is why getPurgedTypeString is called with start
	 * index 4 to strip it from a type string.
	 */
	private static final String ACCESS_POINT_VENDOR = "eQ3-";

	// "eQ3-*"
	private static final String ACCESS_POINT_TYPE_FILTER = ACCESS_POINT_VENDOR + "*";

	/**
	 * Port placed after the host IP in the update URL that assembleUpdateUrl builds;
	 * rescueAccessPoint later swaps it for another port in one parameter.
	 */
	private static final String UPDATE_SERVER_PORT = "9293";
	public static final String ACCESS_POINT_TYPE_HM_IPW_DRAP = "HmIPW-DRAP";
	public static final String ACCESS_POINT_TYPE_HMIP_HAP = "HMIP-HAP";
	public static final String ACCESS_POINT_TYPE_HM_IP_WLAN_HAP = "HmIP-WLAN-HAP";
	private static final String ACCESS_POINT_TYPE_HMIP_HAP_TARGA = "HMIP-HAP-B1";

	/**
	 * Each public entry point returns this page, or passes it to the response handler, in place of
	 * its normal reply when the session id is not alive.
	 */
	private static final String PAGE_INVALID_SESSION = "<html><head></head><body><script type=\"text/javascript\">translatePage();</script><p>${sessionInvalid}</p><p><a href=\"/index.htm\">${forward}</a></p></body></html>";

	// 5 minutes
	private static final long UPDATE_TIMEOUT = 300000L;

	private static Eq3Logger logger = new Eq3Logger(AccessPointManagementController.class);

	/**
	 * Every discovery, configuration and firmware call on the LAN goes through this object; init
	 * starts it and deinit stops it.
	 */
	private final AsyncLanDeviceUtils asyncLanDeviceUtils = new AsyncLanDeviceUtilsImpl();
	private final Vertx vertx;
	/**
	 * Replaced as a whole at the end of each search and rendered by getHTML, so the page shows the
	 * last completed search.
	 */
	private List<HttpAccessPoint> httpAccessPoints = new LinkedList<>();
	/**
	 * Keyed by access point id and rebuilt from the same objects as the list, so flags set through
	 * the map (updating, needs UDP update, version) show up in the rendered list.
	 */
	private Map<String, HttpAccessPoint> httpAccessPointMap = new HashMap<String, HttpAccessPoint>();
	private HttpAccessPointComparator comparator;
	private Gson gson = new Gson();
	/**
	 * Keyed by serial number; in non-migration mode, a serial found here keeps a device out of the
	 * search results.
	 */
	private Map<String, HttpAccessPoint> includedAccessPoints = new HashMap<>();
	private IAccessPointControllerActionListener accessPointActionListener;
	/**
	 * Serials of devices whose UDP rescue finished. It sits outside StateInformation, so reset
	 * does not clear it, and createHttpAccessPointFromUdpDevice keeps these devices from being
	 * flagged for a UDP update again.
	 */
	private List<String> rescuedDRAPs = new LinkedList<>();
	private final StateInformation stateInformation = new StateInformation();
	/**
	 * Refreshed by assembleUpdateUrl just before getSuitableCcuIp reads it.
	 */
	private List<NetworkInfo> networkInfos;


	public AccessPointManagementController(final Vertx vertx, final IAccessPointControllerActionListener requestWorker) {
		this.vertx = vertx;
		this.accessPointActionListener = requestWorker;
		this.comparator = new HttpAccessPointComparator();
	}

	/**
	 * Runs from index while in state INITIAL. It moves to INIT at once, and the LAN utilities move
	 * it to INIT_DONE asynchronously once they have started.
	 */
	public void init(final String body) {
		stateInformation.setInternalState(State.INIT);

		// The firmware map must be filled before any search, because
		// createHttpAccessPointFromUdpDevice reads it for each device it finds.
		buildAvailableFirmwareMap(vertx.sharedData().getLocalMap("UpdateServerData"));

		if (body != null && !body.isEmpty()) {
			// parse sgtins given it shall be a migration. Shall contain a list of SGTINs.
			String draps = body.replaceFirst("draps=", "").trim();
			String[] sgtins = draps.split(",");
			// String.split never returns null or an empty array, so this test always passes. A
			// body of just "draps=" yields one empty id, and that is still enough to turn
			// migration mode on.
			if (sgtins != null && sgtins.length > 0) {
				List<String> migrationAccessPointIds = new LinkedList<>();
				for (String sgtin : sgtins) {
					migrationAccessPointIds.add(sgtin.trim());
				}
				stateInformation.setMigrationAccessPointIds(migrationAccessPointIds);
			}
		}

		// The start callback is the only place that sets INIT_DONE; index and waitInitDone both
		// look for this state.
		asyncLanDeviceUtils.start((response) -> {
			stateInformation.setInternalState(State.INIT_DONE);
		});
	}

	/**
	 * Answers "1" both when the reset goes ahead and when it is skipped because an update is still
	 * running.
	 */
	public String deinit(String sid) {
		if (!isSessionValid(sid)) {
			return PAGE_INVALID_SESSION;
		}

		if (logger.isTraceEnabled())
			logger.trace("Reset of state information...");

		// an update in progress (not timed out) is not reset: it keeps its state and the LAN device utils that follow it
		stateInformation.checkForUpdateTimeout();
		if (State.UPDATE.equals(stateInformation.getInternalState())) {
			return "1";
		}

		// While the utilities stop, index renders through its default branch. The reset runs only
		// in the stop callback, and reset itself checks again for a running update.
		stateInformation.setInternalState(State.STOPPING);
		asyncLanDeviceUtils.stop((asyncResponse) -> {
			stateInformation.reset();
			if (logger.isTraceEnabled())
				logger.trace("Finished reset of state information.");
		});

		return "1";
	}

	/**
	 * Renders the access point list page. The current state picks the JavaScript that the page
	 * runs next: wait for init, start a search, refresh, wait for an update, or show the search
	 * result.
	 */
	public String index(String sid, String body) {
		if (!isSessionValid(sid)) {
			return PAGE_INVALID_SESSION;
		}

		if (logger.isTraceEnabled()) logger.trace("index - StateInformation is:" + stateInformation.toString());
		// Built from the migration flag as it is before the switch. The INITIAL branch builds it
		// again, because init may turn migration mode on from the body.
		String additionalJSCode = "var migrationMode=" + stateInformation.isMigrationMode() + ";\n";

		switch (stateInformation.getInternalState()) {
			case INITIAL:
				init(body);
				additionalJSCode = "var migrationMode=" + stateInformation.isMigrationMode() + ";\n";
				additionalJSCode += "onInitialState();\n" +
						"waitInitDone();\n";
				break;
			case INIT:
				additionalJSCode += "onInitialState();\n" +
						"waitInitDone();\n";
				break;
			case INIT_DONE:
				additionalJSCode += "searchAccessPoints()\n";
				break;
			case INITIAL_AP_SEARCH: {
				// Blocks this request for up to 5 seconds so the first search can finish. The
				// result is ignored, and the page renders whatever list exists at that point.
				waitForState(State.IDLE, 5000);

				additionalJSCode += "updateUI()\n";
				break;
			}
			case UPDATE: {
				additionalJSCode += "waitForUpdateCompleted()\n";
				break;
			}
			default:
				// Covers IDLE, AP_SEARCH and STOPPING; an empty list gets its own client handler.
				additionalJSCode += (httpAccessPoints.isEmpty() ? "onApSearchFinishedStateNoApToUpdate();\n" : "onApSearchFinishedState();\n");
		}

		return getHTML(additionalJSCode);
	}

	private String getHTML(String additionalJSCode) {
		return new AccessPointManagementListPage().accessPointList(httpAccessPoints, additionalJSCode);
	}

	/**
	 * Blocks for up to 10 seconds until init has finished, but answers "1" whether or not
	 * INIT_DONE was reached.
	 */
	public String waitInitDone(String sid) {
		if (!isSessionValid(sid)) {
			return PAGE_INVALID_SESSION;
		}

		waitForState(State.INIT_DONE, 10000);

		return "1";
	}

	/**
	 * Polled by the page. It answers "0" while an update runs, "1" when a normal update is
	 * complete, "2" on failure, timeout or when no update is running, and "3" when a UDP rescue
	 * has finished.
	 */
	public String waitUpdateCompleted(String sid) {
		if (!isSessionValid(sid)) {
			return PAGE_INVALID_SESSION;
		}

		if (logger.isTraceEnabled()) logger.trace("waitUpdateCompleted");

		if (State.UPDATE.equals(stateInformation.getInternalState())) {

			// A UDP rescue is reported from the state that the firmware update callbacks in
			// rescueAccessPoint write, not by comparing versions.
			if (stateInformation.isUdpUpdate()) {
				UdpDevice udpUpdatingDevice = stateInformation.getUdpUpdatingDevice();
				switch (stateInformation.udpUpdateState) {
					case UDP_UPDATE_PEFORM:
						try {
							// Waiting here paces the page's polling while the UDP transfer runs.
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							logger.error("", e);
						}
						return "0";
					case UDP_UPDATE_ERROR:
						// Clears the UDP state and removes the device from the updating map; the
						// state goes back to IDLE once no other update is listed.
						stateInformation.finishUdpUpdate(udpUpdatingDevice);
						HttpAccessPoint httpAccessPoint = httpAccessPointMap.get(udpUpdatingDevice.getSerialNumber());
						if (httpAccessPoint != null) {
							httpAccessPoint.setNeedUdpUpdate(false);
							httpAccessPoint.setUpdating(false);
						}
						return "2";
					case NO_UDP_UPDATE:
						// This should never happen
						logger.warn("Waiting for UDP update to finish while no update in progress.");
						stateInformation.finishUdpUpdate(udpUpdatingDevice);
						return "2";
					case UDP_UPDATE_FINISH:
						// Recording the serial stops the next search from flagging this device for
						// a UDP update again, even if it still reports a version that would match
						// the rescue condition.
						rescuedDRAPs.add(udpUpdatingDevice.getSerialNumber());
						httpAccessPoint = httpAccessPointMap.get(udpUpdatingDevice.getSerialNumber());
						if (httpAccessPoint != null) {
							httpAccessPoint.setNeedUdpUpdate(false);
							httpAccessPoint.setUpdating(false);
						}
						stateInformation.finishUdpUpdate(udpUpdatingDevice);
						logger.debug("UDP Update finished.");
						return "3";
					default:
						return "0";
				}
			}


			// an empty eQ3-* shall identify all devices
			UdpDevice dev = new UdpDevice();
			dev.setType(ACCESS_POINT_TYPE_FILTER);
			// The identify replies arrive asynchronously. Each non-final reply that comes back
			// during the wait below can complete one updating device and so move the state to
			// IDLE.
			asyncLanDeviceUtils.identify(dev, (asyncResponse) -> {
				if (!asyncResponse.finalResponse()) {
					if (asyncResponse.succeeded()) {
						if (asyncResponse.result() instanceof UdpDevice) {
							// here we have an identify response which must be parsed... for the devices which are tagged as
							// updating see if the updated values are identical
							final UdpDevice updatingDev = stateInformation.getUpdatingAccessPointIds().get(asyncResponse.result().getSerialNumber());
							if (updatingDev != null) {
								// Example: the type "eQ3-HmIPW-DRAP-App" loses its four-character
								// prefix and its "-App" suffix and becomes "HmIPW-DRAP", the key
								// used for the expected version.
								String purgedType = getPurgedTypeString(updatingDev.getType(), 4);
								String expectedVersion = getAvailableVersionForType(purgedType);
								String identifiedVersion = asyncResponse.result().getVersion();
								if (logger.isTraceEnabled())
									logger.trace("Compare versions of updating device. Actual " + identifiedVersion + " expected " + expectedVersion);
								// A match removes the device through finishUpdate; when it was the
								// last updating device, the state becomes IDLE and the wait below
								// ends early.
								if (identifiedVersion.equals(expectedVersion)) {
									// accept new access point configuration
									stateInformation.finishUpdate(updatingDev);
									HttpAccessPoint ap = httpAccessPointMap.get(updatingDev.getSerialNumber());
									if (ap != null) {
										ap.setUpdating(false);
										ap.setVersion(identifiedVersion);
									}
								}
							}
						}
					}
				}
			});

			// only reply 1 if update complete
			waitForState(State.IDLE, 10000);

			// If IDLE was not reached within 10 seconds, the timeout check decides between "still
			// running" and "failed". An update started 300000 ms ago or earlier is forced to IDLE
			// and so answers "2".
			if (State.IDLE.equals(stateInformation.getInternalState())) {
				if (logger.isDebugEnabled()) logger.debug("Update complete");
				return "1";
			} else {
				stateInformation.checkForUpdateTimeout();
				if (State.UPDATE.equals(stateInformation.getInternalState())) {
					if (logger.isDebugEnabled()) {
						logger.debug("Update in progress");
						logger.debug(stateInformation.toString());
					}
					return "0";
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("Update failed or timeout");
						logger.debug(stateInformation.toString());
					}
					return "2";
				}
			}
		} else {
			// Reached when no update is running at all, for example after a timeout that an
			// earlier poll already handled.
			if (logger.isDebugEnabled()) logger.debug(stateInformation.toString());
			return "2";
		}
	}

	/**
	 * Polls the state once per second, for timeout / 1000 steps. Example: 5000 ms gives at most 5
	 * checks with sleeps between them. It returns true only if the loop ended with steps left.
	 */
	private boolean waitForState(State state, long timeout) {
		long steps = timeout / 1000;
		while (stateInformation.getInternalState() != state && steps > 0) {
			try {
				Thread.sleep(1000);
				steps--;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return steps > 0;
	}

	/**
	 * Keeps one version string per known access point type, taken from the firmware pack entries
	 * whose device type key matches. The version is stored in major.minor.patch form, and entries
	 * with other device types are skipped.
	 */
	private void buildAvailableFirmwareMap(LocalMap<String, AccessPointFirmwarePackDto> firmwarePackData) {
		Map<String, String> firmwareMap = new HashMap<>();

		DeviceTypeMapKey dtmkDRAP = new DeviceTypeMapKey(1, 349);
		DeviceTypeMapKey dtmkHAP = new DeviceTypeMapKey(1, 270);
		DeviceTypeMapKey dtmkHAPTarga = new DeviceTypeMapKey(6, 270);
		DeviceTypeMapKey dtmkWLANHAP = new DeviceTypeMapKey(1, 388);

		// If two entries map to the same type, the one seen later overwrites the earlier version.
		for (AccessPointFirmwarePackDto value : firmwarePackData.values()) {
			if (dtmkDRAP.equals(value.getDeviceType())) {
				if (logger.isTraceEnabled())
					logger.trace("Found " + ACCESS_POINT_TYPE_HM_IPW_DRAP + " firmware v" + value.getAvailableApplicationVersion());
				firmwareMap.put(ACCESS_POINT_TYPE_HM_IPW_DRAP, value.getAvailableApplicationVersion().getVersionAsMajorMinorPatch());
			} else if (dtmkHAP.equals(value.getDeviceType())) {
				if (logger.isTraceEnabled())
					logger.trace("Found " + ACCESS_POINT_TYPE_HMIP_HAP + " firmware v" + value.getAvailableApplicationVersion());
				firmwareMap.put(ACCESS_POINT_TYPE_HMIP_HAP, value.getAvailableApplicationVersion().getVersionAsMajorMinorPatch());
			} else if (dtmkHAPTarga.equals(value.getDeviceType())) {
				if (logger.isTraceEnabled())
					logger.trace("Found HMIP-HAP-TARGA firmware v" + value.getAvailableApplicationVersion());
				firmwareMap.put(ACCESS_POINT_TYPE_HMIP_HAP_TARGA, value.getAvailableApplicationVersion().getVersionAsMajorMinorPatch());
			} else if (dtmkWLANHAP.equals(value.getDeviceType())) {
				if (logger.isTraceEnabled())
					logger.trace("Found " + ACCESS_POINT_TYPE_HM_IP_WLAN_HAP + " firmware v" + value.getAvailableApplicationVersion());
				firmwareMap.put(ACCESS_POINT_TYPE_HM_IP_WLAN_HAP, value.getAvailableApplicationVersion().getVersionAsMajorMinorPatch());

			}
		}

		// Replaces the map object in the state instead of merging into it, so types missing from
		// this pass have no version afterwards.
		stateInformation.setAvailableFirmware(firmwareMap);
	}

	/**
	 * Starts an asynchronous UDP identify of all devices whose type has the vendor prefix. The
	 * handler gets true once the list is replaced, false if the search fails, or the
	 * invalid-session page.
	 */
	public void searchAccessPoints(String sid, IAsyncResponseHandler asyncResponseHandler) {
		if (!isSessionValid(sid)) {
			if (asyncResponseHandler != null) {
				asyncResponseHandler.response(PAGE_INVALID_SESSION);
			}
			return;
		}

		if (logger.isDebugEnabled()) logger.debug("searchAccessPoints()");

		final State internalState = stateInformation.getInternalState();
		if (internalState == State.INITIAL_AP_SEARCH || internalState == State.AP_SEARCH) {
			if (logger.isInfoEnabled())
				logger.info("searchAccessPoints() - skip triggering search, since search is already in progress");
			// the running search goes on; this request answers as a search does, and the page reloads
			asyncResponseHandler.response(true);
			return;
		}

		// mark the search as running
		if (internalState == State.INIT_DONE) {
			// index waits on INITIAL_AP_SEARCH for the first search; a later search from IDLE uses
			// AP_SEARCH instead. From any other state the search runs without a state change.
			stateInformation.setInternalState(State.INITIAL_AP_SEARCH);
		} else if (internalState == State.IDLE) {
			stateInformation.setInternalState(State.AP_SEARCH);
		}

		// an empty eQ3-* shall identify all devices
		UdpDevice dev = new UdpDevice();
		dev.setType(ACCESS_POINT_TYPE_FILTER);
		// A new handler object is made for each search. Its field collects the devices from the
		// non-final replies until the final reply arrives.
		asyncLanDeviceUtils.identify(dev, new ResponseHandler<UdpDevice>() {
			List<HttpAccessPoint> newHttpAccessPoints = new LinkedList<>();

			@Override
			public void handle(AsyncResponse<UdpDevice> asyncResponse) {
				final String typeFilterDRAP = ACCESS_POINT_VENDOR + ACCESS_POINT_TYPE_HM_IPW_DRAP; // "eQ3-HmIPW-DRAP"
				final String typeFilterHAP = ACCESS_POINT_VENDOR + ACCESS_POINT_TYPE_HMIP_HAP; // "eQ3-HMIP-HAP"
				final String typeFilterHAPTARGA = ACCESS_POINT_VENDOR + ACCESS_POINT_TYPE_HMIP_HAP_TARGA; // "eQ3-HMIP-HAP-B1"
				// Read again for every reply. Only devices whose version is below this limit are
				// listed.
				final String accessPointFilterVersion = PropertyHolder.getInstance().getProperty("apMigrationVersionLimit");

				if (asyncResponse.succeeded()) {
					if (asyncResponse.finalResponse()) {
						// The list is sorted, then swapped in whole, so a page render never sees a
						// half-built list.
						Collections.sort(newHttpAccessPoints, comparator);
						httpAccessPoints = newHttpAccessPoints;

						// re-fill the map to have corresponding references
						httpAccessPointMap.clear();
						for (HttpAccessPoint newHttpAccessPoint : newHttpAccessPoints) {
							httpAccessPointMap.put(newHttpAccessPoint.getId(), newHttpAccessPoint);
						}

						// The handler is answered before the state becomes IDLE.
						asyncResponseHandler.response(true);
						stateInformation.setInternalState(State.IDLE);
					} else {
						if (asyncResponse.result() != null) {
							UdpDevice deviceFound = asyncResponse.result();
							if (deviceFound != null) {
								// Example: with a limit of 2.1.0, a device reporting 2.0.16 is
								// kept, while one reporting 2.1.0 is skipped.
								if (isVersionSmaller(accessPointFilterVersion, deviceFound.getVersion())) {
									if (stateInformation.isMigrationMode()) {

										String devFoundSerial = deviceFound.getSerialNumber();
										// A serial longer than 14 characters loses its first 10
										// characters, so a 24-character serial is compared by its
										// last 14 characters against the migration ids.
										if (devFoundSerial.length() > 14) {
											devFoundSerial = devFoundSerial.substring(10);
										}

										if (stateInformation.getMigrationAccessPointIds().contains(devFoundSerial)) {
											// The list contains the sgtin = serial of the access point. So this access point
											// is part of the scope.
											newHttpAccessPoints.add(createHttpAccessPointFromUdpDevice(deviceFound));
										}

									} else {
										// Outside migration mode, only serials not in
										// includedAccessPoints whose type starts with one of the
										// three filters are listed. The comparison is
										// case-sensitive, so an "eQ3-HmIP-WLAN-HAP" type does not
										// match.
										if (deviceFound.getType() != null && !includedAccessPoints.containsKey(deviceFound.getSerialNumber())) {
											if (deviceFound.getType().startsWith(typeFilterDRAP) || deviceFound.getType().startsWith(typeFilterHAP) || deviceFound.getType().startsWith(typeFilterHAPTARGA)) {
												HttpAccessPoint httpAccessPoint = createHttpAccessPointFromUdpDevice(deviceFound);
												newHttpAccessPoints.add(httpAccessPoint);
											}
										}
									}
								}
							}
						}
					}
				} else {
					// Falling back to INIT_DONE lets the next index call start a new search.
					logger.debug("Error while searching");
					asyncResponseHandler.response(false);
					stateInformation.setInternalState(State.INIT_DONE);
				}
			}
		});
	}

	/**
	 * Compares two major.minor.patch strings field by field as integers. It returns true only when
	 * version is strictly lower than baseVersion, and false when either string does not have
	 * exactly three dot-separated parts.
	 */
	private boolean isVersionSmaller(String baseVersion, String version) {

		// version
		String[] versionTokens = version.trim().split("\\.");
		// baseVersion
		String[] baseVersionTokens = baseVersion.trim().split("\\.");
		if (versionTokens.length == 3 && baseVersionTokens.length == 3) {
			// A part that is not a number throws NumberFormatException, and the caller does not
			// catch it.
			if (Integer.valueOf(versionTokens[0]) > Integer.valueOf(baseVersionTokens[0])) {
				return false;
			} else if (Integer.valueOf(versionTokens[0]) < Integer.valueOf(baseVersionTokens[0])) {
				return true;
			} else {
				if (Integer.valueOf(versionTokens[1]) > Integer.valueOf(baseVersionTokens[1])) {
					return false;
				} else if (Integer.valueOf(versionTokens[1]) < Integer.valueOf(baseVersionTokens[1])) {
					return true;
				} else {
					return (Integer.valueOf(versionTokens[2]) < Integer.valueOf(baseVersionTokens[2]));
				}
			}
		}

		return false;
	}

	/**
	 * Sets a device's update URL and trigger parameter so that it fetches firmware from this host,
	 * and answers the handler with a JSON result. Success puts the controller in UPDATE for the
	 * page to poll.
	 */
	public void updateAccessPoint(String sessionId, String requestBody, IAsyncResponseHandler asyncResponseHandler) {
		if (!isSessionValid(sessionId)) {
			if (asyncResponseHandler != null) {
				asyncResponseHandler.response(PAGE_INVALID_SESSION);
			}
			return;
		}

		// Only one update flow can start at a time: once an update has started the state is
		// UPDATE, and any further request is refused here.
		if (State.IDLE.equals(stateInformation.getInternalState())) {

			if (requestBody != null) {
				try {
					@SuppressWarnings("unchecked")
					Map<String, Object> params = gson.fromJson(requestBody, Map.class);
					String accessPointId = (String) params.get("accessPointId");
					String pwd = params.get("pwd") != null ? ((String) params.get("pwd")).trim() : null;

					if (pwd != null && !pwd.isEmpty()) {
						final Map<String, Object> data = new HashMap<>();

						UdpDevice udpDevice = new UdpDevice();
						udpDevice.setSerialNumber(accessPointId);
						// With the serial set and a wildcard type, the identify targets only the
						// device with this serial.
						udpDevice.setType("*");

						// A one-element array lets the lambda record that a device replied,
						// because captured locals must be effectively final.
						final boolean[] identified = {false};
						asyncLanDeviceUtils.identify(udpDevice, (identifyResponse) -> {
							if (identifyResponse.succeeded()) {
								if (!identifyResponse.finalResponse()) {

									if (identifyResponse.result() instanceof UdpDevice) {
										identified[0] = true;
										// here we have an identify response which must be parsed...
										UdpDevice identifiedDevice = identifyResponse.result();
										// The trimmed password from the request becomes the
										// device's AES key for the configuration calls that
										// follow.
										identifiedDevice.setAesKey(pwd);

										String updateUrl = assembleUpdateUrl(udpDevice);

										if (updateUrl == null) {
											asyncResponseHandler.response(new JsonResponse(false, toHtmlText("${apMigrationConfigureForUpdateFailed}")).toJson());
											return;
										}

										asyncLanDeviceUtils.getDeviceConfigurationParameterDescription(identifiedDevice, (getDevConfigDescriptionResult) -> {
											if (getDevConfigDescriptionResult.succeeded() && (getDevConfigDescriptionResult.result() != null) && (getDevConfigDescriptionResult.result().getConfigurationParameterDescriptions() != null)) {
												Map<String, DeviceConfigurationParameter> paramDescriptions = getDevConfigDescriptionResult.result().getConfigurationParameterDescriptions();
												// Parameter ids are found by a case-insensitive name
												// match over the device's own description, so the
												// keys sent depend on what the device reports.
												String updateUrlIndex = getIndexForDeviceConfigParam(paramDescriptions, "update_URL");
												String triggerUpdateIndex = getIndexForDeviceConfigParam(paramDescriptions, "trigger_web_update");

												data.put(updateUrlIndex, updateUrl);
												data.put(triggerUpdateIndex, true);

												asyncLanDeviceUtils.setDeviceConfigurationParameter(getDevConfigDescriptionResult.result(), data, (setDevConfigParamsResult) -> {
													if (setDevConfigParamsResult.succeeded()) {
														if (logger.isInfoEnabled())
															logger.info("Successfully configured " + accessPointId + " for update.");
														// Puts the controller in UPDATE, records the device
														// for version checks and starts the 5-minute timeout
														// clock.
														stateInformation.updateStarted(identifiedDevice);

														final HttpAccessPoint httpAccessPoint = httpAccessPointMap.get(accessPointId);
														if (httpAccessPoint != null) {
															httpAccessPoint.setUpdating(true);
														}

														asyncResponseHandler.response(new JsonResponse(true, "").toJson());
													} else {
														if (logger.isWarnEnabled()) {
															logger.warn("Error configuring " + accessPointId + "for update");
														}
														// The serial was never recorded, so this only
														// returns the state to IDLE when no other update is
														// listed.
														stateInformation.finishUpdate(udpDevice);
														asyncResponseHandler.response(new JsonResponse(false, toHtmlText("${apMigrationConfigureForUpdateFailed}")).toJson());
													}
												});
											} else {
												stateInformation.finishUpdate(udpDevice);
												if (logger.isWarnEnabled()) {
													logger.warn("Error retrieving configuration description " + accessPointId + "for update");
												}
												asyncResponseHandler.response(new JsonResponse(false, toHtmlText("${apMigrationConfigureForUpdateFailed}")).toJson());
											}
										});
									}
								} else if (!identified[0]) {
									// The final identify reply with no device seen means the
									// serial did not answer. Once a device was seen, the reply
									// comes from the nested callbacks instead.
									asyncResponseHandler.response(new JsonResponse(false, toHtmlText("${apMigrationConfigureForUpdateFailed}")).toJson());
								}
							} else {
								if (logger.isWarnEnabled()) {
									logger.warn("Identify failed for " + accessPointId);
								}
								asyncResponseHandler.response(new JsonResponse(false, toHtmlText("${apMigrationConfigureForUpdateFailed}")).toJson());
								stateInformation.finishUpdate(udpDevice);
							}
						});
					} else {
						asyncResponseHandler.response(new JsonResponse(false, toHtmlText("Update not possible - Password empty or null.")).toJson());
					}
				} catch (Exception e) {
					asyncResponseHandler.response(new JsonResponse(false, toHtmlText("Internal Error - Caught exception " + e.toString())).toJson());
				}
			} else {
				asyncResponseHandler.response(new JsonResponse(false, toHtmlText("Internal Error - message body null")).toJson());
			}
		} else {
			asyncResponseHandler.response(new JsonResponse(false, toHtmlText("Update not possible - state not IDLE")).toJson());
		}
	}

	/**
	 * Same flow as updateAccessPoint, but also starts the device bootloader and sends a bootloader
	 * update file over UDP. Its progress goes into udpUpdateState for waitUpdateCompleted to read.
	 */
	public void rescueAccessPoint(String sessionId, String requestBody, IAsyncResponseHandler asyncResponseHandler) {
		if (!isSessionValid(sessionId)) {
			if (asyncResponseHandler != null) {
				asyncResponseHandler.response(PAGE_INVALID_SESSION);
			}
			return;
		}

		if (State.IDLE.equals(stateInformation.getInternalState())) {

			if (requestBody != null) {
				try {
					@SuppressWarnings("unchecked")
					Map<String, Object> params = gson.fromJson(requestBody, Map.class);
					String accessPointId = (String) params.get("accessPointId");
					String pwd = params.get("pwd") != null ? ((String) params.get("pwd")).trim() : null;

					if (pwd != null && !pwd.isEmpty()) {
						final Map<String, Object> data = new HashMap<>();

						UdpDevice udpDevice = new UdpDevice();
						udpDevice.setSerialNumber(accessPointId);
						udpDevice.setType("*");

						final boolean[] identified = {false};
						asyncLanDeviceUtils.identify(udpDevice, (identifyResponse) -> {
							if (identifyResponse.succeeded()) {
								if (!identifyResponse.finalResponse()) {

									if (identifyResponse.result() instanceof UdpDevice) {
										identified[0] = true;
										// here we have an identify response which must be parsed...
										final UdpDevice identifiedDevice = identifyResponse.result();
										identifiedDevice.setAesKey(pwd);

										String updateUrl = assembleUpdateUrl(udpDevice);

										if (updateUrl == null) {
											asyncResponseHandler.response(new JsonResponse(false, toHtmlText("${apMigrationConfigureForUpdateFailed}")).toJson());
											return;
										}

										asyncLanDeviceUtils.getDeviceConfigurationParameterDescription(identifiedDevice, (getDevConfigDescriptionResult) -> {
											if (getDevConfigDescriptionResult.succeeded() && (getDevConfigDescriptionResult.result() != null) && (getDevConfigDescriptionResult.result().getConfigurationParameterDescriptions() != null)) {
												Map<String, DeviceConfigurationParameter> paramDescriptions = getDevConfigDescriptionResult.result().getConfigurationParameterDescriptions();
												String updateUrlIndex = getIndexForDeviceConfigParam(paramDescriptions, "update_URL");
												// Unlike the normal update, no trigger parameter is
												// set; crRFD_URL is pointed at another port on the
												// same host instead.
												String crRFDUrlIndex = getIndexForDeviceConfigParam(paramDescriptions, "crRFD_URL");

												data.put(updateUrlIndex, updateUrl);

												String unavailableUrl = updateUrl.substring(0, updateUrl.lastIndexOf(':'));
												unavailableUrl += ":1417"; // some unused port
												data.put(crRFDUrlIndex, unavailableUrl);

												asyncLanDeviceUtils.setDeviceConfigurationParameter(getDevConfigDescriptionResult.result(), data, (setDevConfigParamsResult) -> {
													if (setDevConfigParamsResult.succeeded()) {
														if (logger.isInfoEnabled())
															logger.info("Successfully configured " + accessPointId + " for update.");
														// Marks both the UDP rescue (PEFORM) and a normal
														// update, so the timeout and the updating map apply
														// here too.
														stateInformation.udpUpdateStarted(identifiedDevice);

														final HttpAccessPoint httpAccessPoint = httpAccessPointMap.get(accessPointId);
														if (httpAccessPoint != null) {
															httpAccessPoint.setUpdating(true);
														}

														// The firmware transfer starts only after a final
														// successful bootloader reply, and it uses the
														// device returned by that reply with the password
														// set again.
														asyncLanDeviceUtils.startBootloader(identifiedDevice, (startBLResult) -> {
															if (startBLResult.finalResponse() && startBLResult.succeeded()) {
																UdpDevice startBLDevice = startBLResult.result();
																startBLDevice.setAesKey(pwd);
																asyncLanDeviceUtils.firmwareUpdate(startBLDevice, "/firmware/access-controller/HmIPW-DRAP-web_bootloader_update.eq3", fupResult -> {
																	if (fupResult.succeeded() && fupResult.finalResponse()) {
																		// These writes come from LAN callbacks;
																		// waitUpdateCompleted picks them up on its next
																		// poll.
																		stateInformation.udpUpdateState = UdpUpdateState.UDP_UPDATE_FINISH;
																		if (logger.isDebugEnabled())
																			logger.debug("Finished updating " + accessPointId + " over udp.");
																	} else if (fupResult.failed() && fupResult.finalResponse()) {
																		stateInformation.udpUpdateState = UdpUpdateState.UDP_UPDATE_ERROR;
																		if (logger.isWarnEnabled())
																			logger.warn("Error updating " + accessPointId + " over udp.");
																	} else {
																		if (logger.isTraceEnabled())
																			logger.trace("Udp update intermediate result received");
																	}
																});
															} else {
																stateInformation.udpUpdateState = UdpUpdateState.UDP_UPDATE_ERROR;
																if (logger.isWarnEnabled())
																	logger.warn("Error updating " + accessPointId + " over udp. Cannot start booloader.");
															}
														});

														// Sent as soon as the bootloader request is out; the
														// result of the transfer reaches the page only
														// through polling.
														asyncResponseHandler.response(new JsonResponse(true, "").toJson());
													} else {
														if (logger.isWarnEnabled()) {
															logger.warn("Error configuring " + accessPointId + " for update");
														}
														stateInformation.finishUpdate(udpDevice);
														asyncResponseHandler.response(new JsonResponse(false, toHtmlText("${apMigrationConfigureForUpdateFailed}")).toJson());
													}
												});
											} else {
												stateInformation.finishUpdate(udpDevice);
												if (logger.isWarnEnabled()) {
													logger.warn("Error retrieving configuration description " + accessPointId + "for update");
												}
												asyncResponseHandler.response(new JsonResponse(false, toHtmlText("${apMigrationConfigureForUpdateFailed}")).toJson());
											}
										});
									}
								} else if (!identified[0]) {
									asyncResponseHandler.response(new JsonResponse(false, toHtmlText("${apMigrationConfigureForUpdateFailed}")).toJson());
								}
							} else {
								if (logger.isWarnEnabled()) {
									logger.warn("Identify failed for " + accessPointId);
								}
								asyncResponseHandler.response(new JsonResponse(false, toHtmlText("${apMigrationConfigureForUpdateFailed}")).toJson());
								stateInformation.finishUpdate(udpDevice);
							}
						});
					} else {
						asyncResponseHandler.response(new JsonResponse(false, toHtmlText("Update not possible - Password empty or null.")).toJson());
					}
				} catch (Exception e) {
					asyncResponseHandler.response(new JsonResponse(false, toHtmlText("Internal Error - Caught exception " + e.toString())).toJson());
				}
			} else {
				asyncResponseHandler.response(new JsonResponse(false, toHtmlText("Internal Error - message body null")).toJson());
			}
		} else {
			asyncResponseHandler.response(new JsonResponse(false, toHtmlText("Update not possible - state not IDLE")).toJson());
		}
	}

	private String assembleUpdateUrl(final UdpDevice udpDevice) {
		// Must run before getSuitableCcuIp, which reads this field.
		networkInfos = NetworkIPAddresses.getNetworkInformation();
		System.out.println("Number of networkInfos: " + networkInfos.size());
		final String ip = getSuitableCcuIp(udpDevice.getNetworkInterface());
		if (ip == null) {
			return null;
		} else {
			final String updateUrl = "http://" + ip + ":" + UPDATE_SERVER_PORT;
			if (logger.isDebugEnabled())
				logger.debug("Going to configure update url " + updateUrl);
			return updateUrl;
		}
	}

	/**
	 * A specific interface name other than "ANY" or "eth0" is matched exactly; otherwise eth0 is
	 * used. The first matching entry wins.
	 */
	private String getSuitableCcuIp(String targetInterfaceName) {
		final String defaultInterfaceName = "eth0";

		if ((null != targetInterfaceName) && (!targetInterfaceName.isEmpty()) && !targetInterfaceName.equalsIgnoreCase("ANY") && (!defaultInterfaceName.equals(targetInterfaceName))) {
			for (NetworkInfo networkInfo : networkInfos) {
				String ifName = networkInfo.getNetworkInterfaceName();
				if (ifName.equals(targetInterfaceName)) {
					if (logger.isDebugEnabled())
						logger.debug("getSuitableCcuIp() chose non-default interface " + (networkInfo.getIP() != null ? networkInfo.getIP() : "null"));
					// The chosen entry's IP may itself be null, and it is returned as is.
					return networkInfo.getIP();
				}
			}
		} else {
			for (NetworkInfo networkInfo : networkInfos) {
				String ifName = networkInfo.getNetworkInterfaceName();
				if (defaultInterfaceName.equals(ifName)) {
					if (logger.isDebugEnabled())
						logger.debug("getSuitableCcuIp() chose default interface " + (networkInfo.getIP() != null ? networkInfo.getIP() : "null"));
					return networkInfo.getIP();
				}
			}
		}

		if (logger.isErrorEnabled())
			logger.error("getSuitableCcuIp() - Could not find suitable IP");

		// A named interface that is not found does not fall back to eth0; it yields null, and the
		// callers reply with a configuration failure.
		return null;
	}

	/**
	 * Wraps a message in a minimal HTML document for the text part of a JsonResponse.
	 */
	private String toHtmlText(String text) {
		return "<html><body><div>" + text + "</div></body></html>";
	}


	/**
	 * Linear scan over the description values; returns the id of the first parameter whose name
	 * matches case-insensitively, or null if none does.
	 */
	private final String getIndexForDeviceConfigParam(final Map<String, DeviceConfigurationParameter> paramDescriptions, final String identifier) {
		for (DeviceConfigurationParameter value : paramDescriptions.values()) {
			if (identifier.equalsIgnoreCase(value.getName())) {
				return value.getId();
			}
		}
		return null;
	}


	/**
	 * Delegates to the shared session verifier; every public request method checks this first.
	 */
	private final boolean isSessionValid(final String sid) {
		return SessionVerifier.getInstance().isSessionAlive(sid);
	}

	/**
	 * Builds the list entry for one discovered device: it stores the type without prefix and
	 * suffix, the reported version, the expected version and the runtime IP, or an empty string
	 * when there is no runtime configuration.
	 */
	private HttpAccessPoint createHttpAccessPointFromUdpDevice(final UdpDevice device) {
		final HttpAccessPoint accessPoint = new HttpAccessPoint(device.getSerialNumber(), device.getType());
		String modusLessType = device.getType();
		modusLessType = getPurgedTypeString(modusLessType, 4);
		accessPoint.setType(modusLessType);
		accessPoint.setVersion(device.getVersion());
		accessPoint.setAvailableVersion(getAvailableVersionForType(modusLessType));
		accessPoint.setIp(device.getRuntimeIPConfiguration() != null ? device.getRuntimeIPConfiguration().getIpAddress().getHostAddress() : "");

		// Flags a DRAP for the UDP rescue only in two exact cases, bootloader type at 2.0.14 or
		// application type at 2.0.16, and only if this controller has not already rescued that
		// serial.
		if (ACCESS_POINT_TYPE_HM_IPW_DRAP.equalsIgnoreCase(modusLessType)
				&& ((device.getVersion().equals("2.0.14") && device.getType().endsWith("-Bl")) || (device.getVersion().equals("2.0.16") && device.getType().endsWith("-App")))
				&& !rescuedDRAPs.contains(device.getSerialNumber())) {
			accessPoint.setNeedUdpUpdate(true);
		}
		return accessPoint;
	}

	/**
	 * Maps a purged type to the expected version in the firmware map. An unknown type gives "",
	 * and a known type with no firmware entry gives "null".
	 */
	private String getAvailableVersionForType(String modusLessType) {
		String version = "";
		Map<String, String> availableFirmware = stateInformation.getAvailableFirmware();
		if (ACCESS_POINT_TYPE_HM_IPW_DRAP.equalsIgnoreCase(modusLessType)) {
			version = availableFirmware.get(ACCESS_POINT_TYPE_HM_IPW_DRAP);
		} else if (ACCESS_POINT_TYPE_HMIP_HAP.equalsIgnoreCase(modusLessType)) {
			version = availableFirmware.get(ACCESS_POINT_TYPE_HMIP_HAP);
		} else if (ACCESS_POINT_TYPE_HM_IP_WLAN_HAP.equalsIgnoreCase(modusLessType)) {
			version = availableFirmware.get(ACCESS_POINT_TYPE_HM_IP_WLAN_HAP);
		} else if (ACCESS_POINT_TYPE_HMIP_HAP_TARGA.equalsIgnoreCase(modusLessType)) {
			version = availableFirmware.get(ACCESS_POINT_TYPE_HMIP_HAP_TARGA);
		}

		// The text "null" stands in for a missing entry, so callers comparing versions never get a
		// Java null.
		return version != null ? version : "null";
	}

	/**
	 * Strips the vendor prefix by cutting startIndex characters, then one "-APP" or "-BL" suffix
	 * in any case. Example: "eQ3-HMIP-HAP-BL" becomes "HMIP-HAP".
	 */
	private String getPurgedTypeString(String modusLessType, int startIndex) {
		if (modusLessType.startsWith(ACCESS_POINT_VENDOR)) {
			modusLessType = modusLessType.substring(startIndex);
		}

		if (modusLessType.toUpperCase().endsWith("-APP")) {
			modusLessType = modusLessType.substring(0, modusLessType.length() - 4);
		} else if (modusLessType.toUpperCase().endsWith("-BL")) {
			modusLessType = modusLessType.substring(0, modusLessType.length() - 3);
		}
		return modusLessType;
	}


	/**
	 * Lifecycle: INITIAL to INIT to INIT_DONE, then a first search (INITIAL_AP_SEARCH) to IDLE.
	 * From IDLE, later searches go through AP_SEARCH and updates through UPDATE, and STOPPING
	 * lasts until the reset.
	 */
	private enum State {
		INITIAL,
		INIT,
		INIT_DONE,
		INITIAL_AP_SEARCH,
		IDLE,
		AP_SEARCH,
		UPDATE,
		STOPPING,
	}

	/**
	 * Progress of a UDP rescue. Any value other than NO_UDP_UPDATE makes waitUpdateCompleted
	 * report from this state instead of comparing versions.
	 */
	private enum UdpUpdateState {
		NO_UDP_UPDATE, UDP_UPDATE_PEFORM, UDP_UPDATE_ERROR, UDP_UPDATE_FINISH
	}


	/**
	 * Holds all state that deinit can reset: the lifecycle state, the expected firmware versions,
	 * migration scope, the devices being updated and the UDP rescue progress.
	 */
	private class StateInformation {
		private State internalState = State.INITIAL;
		private Map<String, String> availableFirmware = new HashMap<>();
		private boolean migrationMode = false;
		private List<String> migrationAccessPointIds = new LinkedList<>();
		private Map<String, UdpDevice> updatingAccessPointIds = new HashMap<>();


		/**
		 * Zero when no update is running; set again by each updateStarted, so the 5-minute timeout
		 * counts from the latest start.
		 */
		private long lastUpdateStarted;

		private UdpUpdateState udpUpdateState = UdpUpdateState.NO_UDP_UPDATE;
		UdpDevice udpUpdatingDevice = null;

		/**
		 * Leaves everything in place while an update is still running and not timed out; otherwise
		 * returns to INITIAL with empty maps and lists.
		 */
		public void reset() {
			checkForUpdateTimeout();

			if (internalState != State.UPDATE) {
				internalState = State.INITIAL;
				udpUpdateState = UdpUpdateState.NO_UDP_UPDATE;
				udpUpdatingDevice = null;
				availableFirmware.clear();
				migrationMode = false;
				migrationAccessPointIds.clear();
				updatingAccessPointIds.clear();
				lastUpdateStarted = 0;
				if (logger.isTraceEnabled()) logger.trace("State reset. Now state is:" + toString());
			} else {
				if (logger.isTraceEnabled()) logger.trace("Sate reset skipped. Update in progress.");
			}

		}

		/**
		 * Example: with UPDATE_TIMEOUT of 300000 ms, an update started at time t counts as timed
		 * out from t + 300000 ms on and is forced to IDLE. The updating map is not cleared here.
		 */
		private void checkForUpdateTimeout() {
			if (internalState == State.UPDATE) {
				if (System.currentTimeMillis() - lastUpdateStarted >= UPDATE_TIMEOUT) {
					lastUpdateStarted = 0;
					internalState = State.IDLE;
				}
			}
		}

		public State getInternalState() {
			return internalState;
		}

		public void setInternalState(State internalState) {
			this.internalState = internalState;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();

			sb.append("\nState: ");
			sb.append(internalState);
			sb.append("\n");

			sb.append("Migration mode:" + migrationMode);
			sb.append("\n");

			sb.append("Migration Access Point Ids:");
			for (String migrationAccessPointId : migrationAccessPointIds) {
				sb.append(migrationAccessPointId);
				sb.append("\n");
			}
			sb.append("\n");

			sb.append("Availalble Firmware:\n");
			for (Map.Entry<String, String> entry : availableFirmware.entrySet()) {
				sb.append(entry.getKey());
				sb.append(" : ");
				sb.append(entry.getValue());
				sb.append("\n");
			}
			sb.append("\n");

			sb.append("Updating AccessPoints:");
			for (String updatingAccessPointId : updatingAccessPointIds.keySet()) {
				sb.append(" ");
				sb.append(updatingAccessPointId);
			}
			sb.append("\n");

			sb.append("UDP update state: ");
			sb.append(udpUpdateState.name());
			sb.append("\n");

			return sb.toString();
		}

		public Map<String, String> getAvailableFirmware() {
			return availableFirmware;
		}

		public void setAvailableFirmware(Map<String, String> availableFirmware) {
			this.availableFirmware = availableFirmware;
		}

		public boolean isMigrationMode() {
			return migrationMode;
		}

		public List<String> getMigrationAccessPointIds() {
			return migrationAccessPointIds;
		}

		/**
		 * Migration mode follows the list: it is on for any list with at least one entry, even an
		 * empty id.
		 */
		public void setMigrationAccessPointIds(List<String> migrationAccessPointIds) {
			this.migrationAccessPointIds = migrationAccessPointIds;
			migrationMode = migrationAccessPointIds.size() > 0;
		}

		/**
		 * Each call adds the device to the map and resets the timeout clock shared by all running
		 * updates.
		 */
		public void updateStarted(UdpDevice udpDevice) {
			internalState = State.UPDATE;
			updatingAccessPointIds.put(udpDevice.getSerialNumber(), udpDevice);
			lastUpdateStarted = System.currentTimeMillis();
		}

		/**
		 * With two devices updating, the first finish leaves the state in UPDATE; only removing
		 * the last one returns to IDLE.
		 */
		public void finishUpdate(UdpDevice udpDevice) {
			updatingAccessPointIds.remove(udpDevice.getSerialNumber());
			if (updatingAccessPointIds.isEmpty()) {
				lastUpdateStarted = 0;
				internalState = State.IDLE;
			}
		}

		/**
		 * The device is kept so waitUpdateCompleted can find its list entry and serial once the
		 * rescue ends.
		 */
		public void udpUpdateStarted(UdpDevice identifiedDevice) {
			udpUpdatingDevice = identifiedDevice;
			udpUpdateState = UdpUpdateState.UDP_UPDATE_PEFORM;
			updateStarted(identifiedDevice);
		}

		/**
		 * Resets the UDP progress before the normal finish, so a later poll no longer takes the
		 * UDP branch.
		 */
		public void finishUdpUpdate(UdpDevice udpDevice) {
			udpUpdateState = UdpUpdateState.NO_UDP_UPDATE;
			udpUpdatingDevice = null;
			finishUpdate(udpDevice);
		}

		public Map<String, UdpDevice> getUpdatingAccessPointIds() {
			return updatingAccessPointIds;
		}

		/**
		 * True for PEFORM, ERROR and FINISH.
		 */
		public boolean isUdpUpdate() {
			return ! UdpUpdateState.NO_UDP_UPDATE.equals(udpUpdateState);
		}

		public UdpDevice getUdpUpdatingDevice() {
			return udpUpdatingDevice;
		}
	}
}
