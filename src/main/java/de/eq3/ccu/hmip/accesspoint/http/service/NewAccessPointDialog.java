package de.eq3.ccu.hmip.accesspoint.http.service;

import de.eq3.lib.webui.WebUIDetailPage;

import java.util.HashMap;

@Deprecated
public class NewAccessPointDialog
{
	/**
	 * Zurückgeben des aktualisierten Dialogs für die aufrufende Instanz
	 *
	 * @param aDataMap
	 * @return HTML Formatierter String
	 */
	public String toHTML(final HashMap<String, Object> aDataMap)
	{
		// No object is bound to the page; all template values come from aDataMap.
		WebUIDetailPage lWebUIPage = new WebUIDetailPage("NewAccessPointDialog", null, "NewAccessPointDialog.ftl");

		return lWebUIPage.toHTML(aDataMap);
	}
}
