package de.eq3.ccu.hmip.accesspoint.http.service;

/**
 * Actions the web pages trigger on the access point controller. Adding and removing a router only
 * start the change; isAccessPointAsRouterAcknowledged and isAccessPointDeletionAcknowledged report
 * whether it was confirmed. getAccessPointAsRouterErrorCode returns null when pairing did not
 * fail. A local key left empty means no key; aLocalKeyIsHex says how a given key is to be read.
 */
public interface IAccessPointControllerActionListener
{
	/**
	 * Set the new name in the controller
	 *
	 * @param aDeviceId controller
	 * @param aNewName name of the controller
	 */
	void setAccessPointName(final String aDeviceId, final String aNewName);

	/**
	 * Set the new type of the controller
	 *
	 * @param aDeviceId controller
	 * @param aNewType the controller type
	 */
	void setAccessPointType(final String aDeviceId, final String aNewType);

	/**
	 * Firmwareupdate für den Router anstossen
	 *
	 * @param aDeviceId controller
	 */
	void startAccessPointUpdate(final String aDeviceId);

	/**
	 * @param aDeviceId                 controller
	 * @param aLocalKey                 local key, empty for none
	 * @param aLocalKeyIsHex            true, if the local key is given as hex
	 *
	 */
	void addAccessPointAsRouter(final String aDeviceId, final String aLocalKey, final boolean aLocalKeyIsHex);

	/**
	 * Prüfe ob das Gerät nach dem anlernen bekannt ist
	 * @param aDeviceId
	 * @return
	 */
	boolean isAccessPointAsRouterAcknowledged(String aDeviceId);

	/**
	 * Liefert einen Fehlercode, falls das Anlernen nicht vollstaendig funktioniert hat
	 *
	 * @param aDeviceId controller
	 * @return the error code of the failed pairing, else null
	 */
	String getAccessPointAsRouterErrorCode(final String aDeviceId);

	/**
	 * @param aAccessPointAsRouterToBeRemoved
	 *
	 */
	void removeAccessPointAsRouter(final String aAccessPointAsRouterToBeRemoved);

	/**
	 * Wurde der Access Point nach dem entfernen aus dem Netzwerk bemerkt
	 *
	 * @return true, wenn dem so ist, sonst false
	 */
	boolean isAccessPointDeletionAcknowledged(String aDeviceId);

	/**
	 * Gibt die Seriennummer des primaeren Routers zurueck
	 *
	 * @return
	 */
	String getPrimaryAccessPointId();

	/**
	 * Checks if the AP provides its state to the external world
	 *
	 * @return true, if it does, else false
	 */
	boolean isPrimaryAccessPointSearchable();

	/**
	 * Get the CCRFD URL that is used by our AP
	 *
	 * @return the CCRFD Url to use
	 */
	String getCrrfdUrl();

	/**
	 * Start the local key inclusion
	 *
	 * @param aEapId  The Eap ID of the Access Point.
	 * @param aLocalKey The local key to be programmed on the Router Controller.
	 */
	boolean startInclusionModeWithLocalKey(final String aEapId, final String aLocalKey);

	/**
	 * Get the FW Update Server Url that is used by our AP
	 *
	 * @return the Firmware Update Server Url to use
	 */
	String getFirmwareUpdateServerUrl();
}
