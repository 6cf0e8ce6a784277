package de.eq3.lib.webui;

import de.eq3.lib.util.Eq3Logger;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.StringWriter;
import java.util.Map;

/**
 * Rendert FreeMarker Templates aus dem Classpath (Wurzel).
 */
final class WebUITemplates
{
	private static final Eq3Logger logger = new Eq3Logger(WebUITemplates.class);

	private static final Configuration CONFIGURATION = new Configuration(Configuration.VERSION_2_3_34);

	static
	{
		CONFIGURATION.setClassForTemplateLoading(WebUITemplates.class, "/");
		CONFIGURATION.setDefaultEncoding("UTF-8");
	}

	private WebUITemplates()
	{
	}

	/**
	 * @return the page, or null if the template could not be read or rendered
	 */
	static String render(String templatePath, Map<String, Object> data, String encoding)
	{
		try
		{
			Template template = CONFIGURATION.getTemplate(templatePath, encoding);
			StringWriter out = new StringWriter();
			template.process(data, out);
			return out.toString();
		}
		catch (Exception e)
		{
			logger.error("Template {} failed", templatePath, e);
			return null;
		}
	}
}
