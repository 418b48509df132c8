// Stands in for the ASP.NET SignalR Java client's HubConnection; hands on to signalr4j's.
package microsoft.aspnet.signalr.client.hubs;

import microsoft.aspnet.signalr.client.ConnectionState;
import microsoft.aspnet.signalr.client.SignalRFuture;

public class HubConnection
{
	private final com.github.signalr4j.client.hubs.HubConnection connection;

	public HubConnection(String url)
	{
		connection = new com.github.signalr4j.client.hubs.HubConnection(url);
	}

	public void closed(Runnable handler)
	{
		connection.closed(handler);
	}

	public HubProxy createHubProxy(String hubName)
	{
		return new HubProxy(connection, connection.createHubProxy(hubName));
	}

	public ConnectionState getState()
	{
		return ConnectionState.valueOf(connection.getState().name());
	}

	public java.util.Map<String, String> getHeaders()
	{
		return connection.getHeaders();
	}

	public com.github.signalr4j.client.Logger getLogger()
	{
		return connection.getLogger();
	}

	/**
	 * Unlike the public SignalR Java client, whose start takes its own ClientTransport, this stub
	 * takes signalr4j's.
	 */
	public SignalRFuture<Void> start(com.github.signalr4j.client.transport.ClientTransport transport)
	{
		return new SignalRFuture<>(connection.start(transport));
	}

	public void stop()
	{
		connection.stop();
	}
}
