// Stand-in for the push hub: the part of the ASP.NET SignalR 2 protocol that signalr4j speaks over server-sent events.
// negotiate hands out a connection; connect and reconnect answer with an event stream that stays open and carries
// "data: <json>" frames: what send() and disconnect() push, and a keep-alive whenever 7 s pass without a frame.
// abort (the client's stop()) ends the connection's streams.
package standin;

import com.google.gson.Gson;
import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class PushHub
{
	private static final byte[] END = new byte[0];

	private final List<Stream> streams = new CopyOnWriteArrayList<>();
	private volatile Map<String, String> lastHeaders = Collections.emptyMap();

	public Response serve(NanoHTTPD.IHTTPSession session, String path)
	{
		String token = session.getParms().get("connectionToken");
		String verb = path.substring(path.lastIndexOf('/') + 1);
		if (verb.equals("negotiate"))
		{
			String id = UUID.randomUUID().toString();
			return json("{\"Url\":\"/signalr/signalr\",\"ConnectionToken\":\"" + id + "\",\"ConnectionId\":\"" + id
				+ "\",\"KeepAliveTimeout\":20.0,\"DisconnectTimeout\":30.0,\"TryWebSockets\":false,"
				+ "\"ProtocolVersion\":\"1.3\"}");
		}
		if (verb.equals("connect") || verb.equals("reconnect"))
		{
			if (verb.equals("connect"))
			{
				lastHeaders = new HashMap<>(session.getHeaders());
			}
			Response response = NanoHTTPD.newChunkedResponse(Response.Status.OK, "text/event-stream", new Stream(token));
			response.addHeader("Cache-Control", "no-cache");
			return response;
		}
		if (verb.equals("abort"))
		{
			for (Stream stream : streams)
			{
				if (stream.token.equals(token))
				{
					stream.end();
				}
			}
			return json("{}");
		}
		return NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "not found");
	}

	/** Calls OnMessage of the app's hub on every open stream. */
	public void send(String lang, String key, String title, String body, String command)
	{
		String args = new Gson().toJson(new String[] {lang, key, title, body, command});
		for (Stream stream : streams)
		{
			stream.push("{\"M\":[{\"H\":\"fYWeatheHub\",\"M\":\"OnMessage\",\"A\":" + args + "}]}");
		}
	}

	/** Tells every open stream's client to disconnect (which runs its closed()), then ends the streams. */
	public void disconnect()
	{
		for (Stream stream : streams)
		{
			stream.push("{\"D\":1}");
			stream.end();
		}
	}

	/** The headers of the latest connect request, with lower-case names. */
	public Map<String, String> lastHeaders()
	{
		return lastHeaders;
	}

	/** Waits up to millis for an open stream; true once there is one. */
	public boolean awaitConnected(long millis)
	{
		long until = System.currentTimeMillis() + millis;
		while (streams.isEmpty() && System.currentTimeMillis() < until)
		{
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
		return !streams.isEmpty();
	}

	private static Response json(String text)
	{
		return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/json", text);
	}

	/** An event stream's body: frames from a queue; a keep-alive when none comes for 7 s; ends at END. */
	private class Stream extends InputStream
	{
		final String token;
		final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
		byte[] data = new byte[0];
		int pos;
		boolean open;

		Stream(String token)
		{
			this.token = String.valueOf(token);
			push("initialized");
			push("{\"C\":\"d-1\",\"S\":1,\"M\":[]}");
		}

		void push(String frame)
		{
			queue.add(("data: " + frame + "\n\n").getBytes(StandardCharsets.UTF_8));
		}

		void end()
		{
			streams.remove(this);
			queue.add(END);
		}

		@Override
		public int read()
		{
			byte[] one = new byte[1];
			return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len)
		{
			if (!open)
			{
				// The response's headers are out: the stream counts as open from here.
				open = true;
				streams.add(this);
			}
			try
			{
				while (pos == data.length)
				{
					byte[] next = queue.poll(7, TimeUnit.SECONDS);
					if (next == END)
					{
						end();
						return -1;
					}
					data = next != null ? next : "data: {}\n\n".getBytes(StandardCharsets.UTF_8);
					pos = 0;
				}
			}
			catch (InterruptedException e)
			{
				return -1;
			}
			int n = Math.min(len, data.length - pos);
			System.arraycopy(data, pos, b, off, n);
			pos += n;
			return n;
		}

		@Override
		public void close()
		{
			streams.remove(this);
		}
	}
}
