/*
 * Renders the deprecated edit dialog by passing the caller's data map to a WebUIDetailPage for
 * EditAccessPointSettingsDialog.ftl, created with a null second argument.
 */
package de.eq3.ccu.hmip.accesspoint.http.service;

import de.eq3.lib.webui.WebUIDetailPage;

import java.util.HashMap;

/**
 * Klasse fuer Edit window
 */
@Deprecated
public class EditAccessPointSettingsDialog
{
	public EditAccessPointSettingsDialog()
	{
	}

	public String toHTML(final HashMap<String, Object> aDataMap)
	{
		WebUIDetailPage lWebuiPage =
			new WebUIDetailPage("EditAccessPointSettingsDialog", null, "EditAccessPointSettingsDialog.ftl");

		return lWebuiPage.toHTML(aDataMap);
	}
}
