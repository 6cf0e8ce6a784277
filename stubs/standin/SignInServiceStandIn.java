/*
 * Stand-in for the sign-in (session) service of the CCU web UI, which de.eq3.ccu.http.service.SessionVerifier asks.
 * A small HTTP server on localhost: GET /session/login issues a new session id (the body of the answer),
 * GET /session/alive?sid=ID answers "true" for an issued id and "false" for any other,
 * GET /session/logout?sid=ID ends a session. Runnable on its own: java standin.SignInServiceStandIn [port].
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SignInServiceStandIn
{
	public static final String ALIVE_PATH = "/session/alive";

	private static final String SID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final SecureRandom random = new SecureRandom();
	private final HttpServer server;

	/**
	 * @param port the port on localhost, 0 for any free one
	 */
	public SignInServiceStandIn(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/session/login", exchange -> answer(exchange, 200, issueSession()));
		server.createContext(ALIVE_PATH, exchange -> answer(exchange, 200, String.valueOf(sessions.contains(sid(exchange)))));
		server.createContext("/session/logout", exchange -> answer(exchange, 200, String.valueOf(sessions.remove(sid(exchange)))));
		server.start();
	}

	/** Issues a new session id, as a sign-in does. */
	public String issueSession()
	{
		StringBuilder sid = new StringBuilder("@");
		for (int i = 0; i < 10; i++)
		{
			sid.append(SID_CHARS.charAt(random.nextInt(SID_CHARS.length())));
		}
		sid.append('@');
		sessions.add(sid.toString());
		return sid.toString();
	}

	/** @return the URL of the alive check, the value of the setting WebUI.SessionService.URL */
	public String getAliveUrl()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + ALIVE_PATH;
	}

	public void stop()
	{
		server.stop(0);
	}

	private static String sid(HttpExchange exchange)
	{
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null)
		{
			for (String parameter : query.split("&"))
			{
				if (parameter.startsWith("sid="))
				{
					return URLDecoder.decode(parameter.substring(4), StandardCharsets.UTF_8);
				}
			}
		}
		return "";
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8182;
		SignInServiceStandIn standIn = new SignInServiceStandIn(port);
		System.out.println("Sign-in service stand-in on " + standIn.getAliveUrl() + "; new session: GET http://127.0.0.1:"
			+ port + "/session/login");
	}
}
