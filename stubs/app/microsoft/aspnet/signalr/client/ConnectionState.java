// Stands in for the ASP.NET SignalR Java client's ConnectionState; mirrors signalr4j's by name.
package microsoft.aspnet.signalr.client;

public enum ConnectionState
{
	Connecting, Connected, Reconnecting, Disconnected
}
