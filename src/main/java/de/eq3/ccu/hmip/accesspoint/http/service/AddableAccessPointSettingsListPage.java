package de.eq3.ccu.hmip.accesspoint.http.service;

import de.eq3.ccu.hmip.accesspoint.http.service.internal.HttpAccessPoint;
import de.eq3.lib.webui.WebUIListPage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Renders aAccessPointList with the AddableAccessPointSettingsListPage.ftl template; no extra
 * template values are passed.
 */
@Deprecated
public class AddableAccessPointSettingsListPage
{
	/**
	 * Liste im HTML Format der Access Points zurückgeben
	 * @param aAccessPointList Liste mit den Acces Point Daten
	 * @return HTML Formatierter String
	 *
	 */
	public String accessPointList(final List<HttpAccessPoint> aAccessPointList)
	{
		Map<String, Object> lDataMap = new HashMap<>();

		WebUIListPage lWebuiPage = new WebUIListPage("AddableAccessPointSettingsListPage", aAccessPointList,
			"AddableAccessPointSettingsListPage.ftl");

		return lWebuiPage.toHTML(lDataMap);
	}
}
