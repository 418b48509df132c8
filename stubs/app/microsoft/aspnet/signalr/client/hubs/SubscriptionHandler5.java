// Stands in for the ASP.NET SignalR Java client's SubscriptionHandler5; HubProxy hands it on to signalr4j.
package microsoft.aspnet.signalr.client.hubs;

public interface SubscriptionHandler5<E1, E2, E3, E4, E5>
{
	void run(E1 p1, E2 p2, E3 p3, E4 p4, E5 p5);
}
