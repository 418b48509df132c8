// Stands in for the ASP.NET SignalR Java client's SignalRFuture; hands on to signalr4j's.
package microsoft.aspnet.signalr.client;

public class SignalRFuture<V>
{
	private final com.github.signalr4j.client.SignalRFuture<V> future;

	public SignalRFuture(com.github.signalr4j.client.SignalRFuture<V> future)
	{
		this.future = future;
	}

	public V get() throws InterruptedException, java.util.concurrent.ExecutionException
	{
		return future.get();
	}

	public void cancel()
	{
		future.cancel();
	}
}
