/*
 * Mutable host and port that the downloader turns into an HTTP proxy for each connection it opens.
 */
package com.garvotec.utils.http;

public class TTommProxy
{
	private String FServer = "";
	private int FPort = 0;
	
	public TTommProxy(String server, int port)
	{
		FServer = server;
		FPort = port;
	}
	
	public String GetServer()
	{
		return FServer;
	}
	
	public void SetServer(String server)
	{
		FServer = server;
	}
	
	public int GetPort()
	{
		return FPort;
	}
	
	public void SetPort(int port)
	{
		FPort = port;
	}
}
