package de.eq3.ccu.hmip.accesspoint.http.service;

import de.eq3.ccu.hmip.accesspoint.http.service.internal.AccessPointManagementWebUIListPage;
import de.eq3.ccu.hmip.accesspoint.http.service.internal.HttpAccessPoint;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Diese Klasse baut die Seite mit der übersicht über alle AccessPoints auf.
 */
public class AccessPointManagementListPage
{
	/**
	 * Methode um die Seite mit der Access Point Liste aufzubauen.
	 *
	 * @param aAccessPointList Liste mit den Access Point Daten
	 * @param aScriptsCode Javascript code
	 */
	public String accessPointList(List<HttpAccessPoint> aAccessPointList, final String aScriptsCode)
	{
		// The map stays empty; the access point list and the script code reach the page through
		// the page object, not through template values.
		Map<String, Object> lDataMap = new HashMap<>();

		// The script code is carried by the page object rather than passed to the template.
		AccessPointManagementWebUIListPage lWebuiPage =
			new AccessPointManagementWebUIListPage("AccessPointManagementListPage", aAccessPointList,
				"AccessPointManagementListPage.ftl", aScriptsCode);

		return lWebuiPage.toHTML(lDataMap);
	}
}
