package de.eq3.ccu.hmip.accesspoint.http.service;

import de.eq3.lib.webui.WebUIDetailPage;

import java.util.HashMap;

/**
 * No object is bound to the page, so every value the template shows must come from the caller's
 * aDataMap.
 */
@Deprecated
public class DeleteAccessPointDialog
{
	/**
	 * Dialog an die aufrufende Instanz zurückgeben und default Werte setzen.
	 *
	 * @param aDataMap
	 * @return HTML Formatierter String
	 */
	public String toHTML(final HashMap<String, Object> aDataMap)
	{
		WebUIDetailPage lWebuiPage = new WebUIDetailPage("DeleteAccessPointDialog", null, "DeleteAccessPointDialog.ftl");

		return lWebuiPage.toHTML(aDataMap);
	}
}
