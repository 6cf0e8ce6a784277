package de.eq3.lib.webui;

import java.util.HashMap;
import java.util.Map;

/**
 * Eine WebUI Seite zu einem Objekt: rendert ein FreeMarker Template mit den Daten des Aufrufers,
 * dem Objekt ("object") und der Seiten-Id ("id").
 */
public class WebUIDetailPage
{
	protected final String id;
	protected final Object object;
	protected final String templatePath;

	public WebUIDetailPage(final String aId, final Object aObject, final String aTemplatePath)
	{
		this.id = aId;
		this.object = aObject;
		this.templatePath = aTemplatePath;
	}

	/**
	 * @return the page, or null if the template fails
	 */
	public String toHTML(final Map<String, Object> data)
	{
		Map<String, Object> model = new HashMap<>(data);
		model.put("id", id);
		if (object != null)
		{
			model.put("object", object);
		}
		return WebUITemplates.render(templatePath, model, "UTF-8");
	}
}
