// Stands in for the ASP.NET SignalR Java client's HubProxy; hands on to signalr4j's (whose own
// on(..., SubscriptionHandler5, ...) recurses into itself).
package microsoft.aspnet.signalr.client.hubs;

import com.google.gson.Gson;

public class HubProxy
{
	private final com.github.signalr4j.client.hubs.HubConnection connection;
	private final com.github.signalr4j.client.hubs.HubProxy proxy;

	HubProxy(com.github.signalr4j.client.hubs.HubConnection connection, com.github.signalr4j.client.hubs.HubProxy proxy)
	{
		this.connection = connection;
		this.proxy = proxy;
	}

	public void removeSubscription(String eventName)
	{
		proxy.removeSubscription(eventName);
	}

	public <E1, E2, E3, E4, E5> void on(String eventName, final SubscriptionHandler5<E1, E2, E3, E4, E5> handler,
		final Class<E1> c1, final Class<E2> c2, final Class<E3> c3, final Class<E4> c4, final Class<E5> c5)
	{
		proxy.subscribe(eventName).addReceivedHandler(a ->
		{
			Gson g = connection.getGson();
			handler.run(g.fromJson(a[0], c1), g.fromJson(a[1], c2), g.fromJson(a[2], c3), g.fromJson(a[3], c4),
				g.fromJson(a[4], c5));
		});
	}
}
