/*
 * Extends the list page so extra JavaScript given to the constructor is spliced into the rendered
 * HTML, inside the first existing script block or in a new one appended at the end.
 */
package de.eq3.ccu.hmip.accesspoint.http.service.internal;

import de.eq3.lib.webui.WebUIListPage;

import java.util.List;
import java.util.Map;

/**
 * Klasse, die eine WebUIListPage erstellt.
 * Das beinhaltet die Seite mit der Access Point Übersicht
 */
public class AccessPointManagementWebUIListPage extends WebUIListPage
{
	protected String scriptCode = null;

	public AccessPointManagementWebUIListPage(final String aId, final List aList, final String aTemplatePath, final String aAdditionalScriptCode)
	{
		super(aId, aList, aTemplatePath);

		this.scriptCode = aAdditionalScriptCode;
	}

	@Override
	public String toHTML(final Map<String, Object> data, final String encoding)
	{
		String lHtmlCode = super.toHTML(data, encoding);

		if (lHtmlCode != null && this.scriptCode != null && !this.scriptCode.isEmpty())
		{
			// Only the first closing script tag is found, so 'a</script>b</script>' becomes 'a' +
			// scriptCode + '</script>b</script>'.
			int lScriptEndIndex = lHtmlCode.indexOf("</script>");

			if (lScriptEndIndex < 0)
			{
				lHtmlCode = lHtmlCode + "<script type=\"text/javascript\">" + this.scriptCode + "</script>";
			}
			else
			{
				String lHtmlCodePrefix = lHtmlCode.substring(0, lScriptEndIndex);
				String lHtmlCodeSuffix = lHtmlCode.substring(lScriptEndIndex);

				lHtmlCode = lHtmlCodePrefix + this.scriptCode + lHtmlCodeSuffix;
			}
		}

		// Runs after the splice, so a null parent result becomes an alert script and callers never
		// receive null.
		if (lHtmlCode == null)
		{
			lHtmlCode = "<script type=\"text/javascript\">alert(\"Error in ftl page\");</script>";
		}

		return lHtmlCode;
	}
}
