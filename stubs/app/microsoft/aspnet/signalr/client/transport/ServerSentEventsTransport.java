// Stands in for the ASP.NET SignalR Java client's ServerSentEventsTransport; it is signalr4j's.
package microsoft.aspnet.signalr.client.transport;

import com.github.signalr4j.client.Logger;

public class ServerSentEventsTransport extends com.github.signalr4j.client.transport.ServerSentEventsTransport
{
	public ServerSentEventsTransport(Logger logger)
	{
		super(logger);
	}
}
