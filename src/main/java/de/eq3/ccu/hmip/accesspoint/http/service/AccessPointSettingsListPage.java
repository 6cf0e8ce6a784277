package de.eq3.ccu.hmip.accesspoint.http.service;

import de.eq3.ccu.hmip.accesspoint.http.service.internal.HttpAccessPoint;
import de.eq3.lib.webui.WebUIListPage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Veraltete Seite mit der Liste der Access Point Einstellungen.
 */
@Deprecated
public class AccessPointSettingsListPage
{
	/**
	 *
	 * Methode um die Seite mit den Access Point Einstellungen aufzubauen.
	 * @param aAccessPointList Liste mit den HttpAccessPoint Daten
	 *
	 */
	public String accessPointList(final List<HttpAccessPoint> aAccessPointList)
	{
		// Left empty: the access point list goes to WebUIListPage directly, so the template gets
		// no extra values from this map.
		Map<String, Object> lDataMap = new HashMap<>();

		WebUIListPage lWebuiPage = new WebUIListPage("AccessPointSettingsListPage", aAccessPointList,
			"AccessPointSettingsListPage.ftl");

		return lWebuiPage.toHTML(lDataMap);
	}
}
