package de.eq3.lib.webui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Eine WebUI Seite mit einer Liste: rendert ein FreeMarker Template mit den Daten des Aufrufers,
 * der Liste ("list") und der Seiten-Id ("id").
 */
public class WebUIListPage
{
	protected final String id;
	protected final List list;
	protected final String templatePath;

	public WebUIListPage(final String aId, final List aList, final String aTemplatePath)
	{
		this.id = aId;
		this.list = aList;
		this.templatePath = aTemplatePath;
	}

	public String toHTML(final Map<String, Object> data)
	{
		return toHTML(data, "UTF-8");
	}

	/**
	 * @return the page, or null if the template fails
	 */
	public String toHTML(final Map<String, Object> data, final String encoding)
	{
		Map<String, Object> model = new HashMap<>(data);
		model.put("id", id);
		model.put("list", list);
		return WebUITemplates.render(templatePath, model, encoding);
	}
}
