package de.eq3.ccu.http.service;

import de.eq3.lib.util.Eq3Logger;
import de.eq3.lib.util.PropertyHolder;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Fragt den Anmeldedienst der CCU WebUI, ob eine Session gueltig ist.
 * Adresse aus der Einstellung {@value #SESSION_SERVICE_URL_KEY}: GET &lt;url&gt;?sid=&lt;sid&gt; antwortet "true" oder "false".
 */
public final class SessionVerifier
{
	public static final String SESSION_SERVICE_URL_KEY = "WebUI.SessionService.URL";

	private static final Eq3Logger logger = new Eq3Logger(SessionVerifier.class);

	private static final SessionVerifier INSTANCE = new SessionVerifier();

	private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(3)).build();

	private SessionVerifier()
	{
	}

	public static SessionVerifier getInstance()
	{
		return INSTANCE;
	}

	/**
	 * @param sid die Session Id, darf null sein
	 * @return true, wenn der Anmeldedienst die Session als gueltig meldet
	 */
	public boolean isSessionAlive(final String sid)
	{
		String url = PropertyHolder.getInstance().getProperty(SESSION_SERVICE_URL_KEY);
		if (sid == null || sid.isEmpty() || url == null)
		{
			return false;
		}

		try
		{
			HttpRequest request = HttpRequest.newBuilder(URI.create(url + "?sid=" + URLEncoder.encode(sid, StandardCharsets.UTF_8)))
				.timeout(Duration.ofSeconds(3)).GET().build();
			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
			return response.statusCode() == 200 && "true".equals(response.body().trim());
		}
		catch (IOException e)
		{
			logger.warn("Session check at {} failed: {}", url, e.toString());
			return false;
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			return false;
		}
	}
}
