// Stand-in for the servers the app talks to and that can't be had here: the weather API
// (data.example, weather.example, updates.example), the rain service (d3.weather.com.cn) and the
// push hub (push.example). One in-process HTTP server on a free 127.0.0.1 port; start() points the
// JVM's http.proxyHost/http.proxyPort at it, so every http:// request of the app arrives here with
// an absolute target, and is answered by its host and path.
package standin;

import fi.iki.elonen.NanoHTTPD;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class StandInServer extends NanoHTTPD
{
	public final WeatherApi weather = new WeatherApi();
	public final PushHub hub = new PushHub();
	/** Each request as host, path and query; and the headers of the latest one. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	public volatile Map<String, String> lastHeaders = null;
	/** While set, the weather API and the rain service answer 503, as a server that is down. */
	public volatile boolean down = false;

	private StandInServer()
	{
		super("127.0.0.1", 0);
	}

	public static StandInServer launch() throws java.io.IOException
	{
		StandInServer server = new StandInServer();
		server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getListeningPort()));
		return server;
	}

	@Override
	public void stop()
	{
		hub.disconnect();
		super.stop();
		System.setProperty("http.proxyPort", "9");
	}

	@Override
	public Response serve(IHTTPSession session)
	{
		// A proxied request names the whole address: http://host/path.
		String uri = session.getUri();
		String host = session.getHeaders().get("host");
		if (uri.startsWith("http://"))
		{
			int slash = uri.indexOf('/', 7);
			host = uri.substring(7, slash < 0 ? uri.length() : slash);
			uri = slash < 0 ? "/" : uri.substring(slash);
		}
		if (host != null && host.contains(":"))
		{
			host = host.substring(0, host.indexOf(':'));
		}
		requests.add(host + uri + "?" + session.getQueryParameterString());
		lastHeaders = session.getHeaders();
		if ("push.example".equals(host))
		{
			return hub.serve(session, uri);
		}
		if (down)
		{
			return newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, MIME_PLAINTEXT, "down");
		}
		if (uri.endsWith("/weatherapi.ashx"))
		{
			return weather.api(session);
		}
		if (uri.startsWith("/webgis_rain_new/webgis/minute"))
		{
			return weather.rain(session);
		}
		return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
	}
}
