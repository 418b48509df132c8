/*
 * Downloads a URL either into a file or into a string, optionally through an HTTP proxy and with
 * extra request headers. The static methods do the blocking work. The async methods wrap them in
 * inner Runnable classes, each run on a new thread, which then fire a completion event through the
 * inherited listener list. Listeners choose TOnDownloadFileComplete or TOnDownloadStringComplete
 * by simple class name and are called on the download thread, not on the caller's thread. A tag
 * lets the caller attach its own context to the downloader that the events carry as their source.
 */
package com.garvotec.utils.http;

import com.garvotec.feiyu.weather.FeiYuWeatherApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class TTommHttpDownloader extends TTommEventObject
{	
	/**
	 * Caller-chosen context object; the downloader only stores and returns it.
	 */
	private Object FTag = null;
	
	public void SetTag(Object tag)
	{
		FTag = tag;
	}
	
	public Object GetTag()
	{
		return FTag;
	}
	
	/**
	 * Returns at once; the result arrives as a TOnDownloadFileComplete event fired on the new
	 * thread.
	 */
	public void DownloadFileAsync(String url, String file, TTommProxy proxy, Map<String, String> headers)
	{
		TThreadFileDownloader downloader = new TThreadFileDownloader(url, file, proxy, headers);
		
		Thread t = new Thread(downloader);
		
		t.start();
	}
	
	public void DownloadStringAsync(String url, TTommProxy proxy, Map<String, String> headers)
	{
		TThreadStringDownloader downloader = new TThreadStringDownloader(url, proxy, headers);
		
		Thread t = new Thread(downloader);
		
		t.start();
	}
	
	/**
	 * Blocking download with no proxy and no extra headers; the boolean result is dropped.
	 */
	public static void DownloadFile(String url, String savefile)
	{
		DownloadFile(url, savefile, null, null);
	}
	 
	  /**
	   * Returns true only after the whole body has been written and the stream closed; any
	   * exception, such as a malformed URL or an HTTP error from getInputStream, is caught and
	   * gives false.
	   */
	  public static boolean DownloadFile(String url, String savefile, TTommProxy proxy, Map<String, String> headers)
	  {	
		boolean result = false;
		
        try
        {
          URL web = new URL(url);
          HttpURLConnection conn;
          if (proxy != null)
          {
          	Proxy httpproxy = new Proxy(Proxy.Type.HTTP, 
          			                        new InetSocketAddress(proxy.GetServer(), 
          			                        		                  proxy.GetPort()));
            conn = (HttpURLConnection)web.openConnection(httpproxy);
          }
          else
          {
          	conn = (HttpURLConnection)web.openConnection();
          }
          
          // Each map entry becomes a request header; this has to happen before getInputStream
          // opens the connection.
          if (headers != null)
          {
          	Set<Entry<String, String>> items = headers.entrySet();
          	
          	for (Iterator<Entry<String, String>> it = items.iterator(); it.hasNext();)
  	        {
  		        Entry<String, String> entry = it.next();
  		        
  		        conn.setRequestProperty(entry.getKey(), entry.getValue());
  	        }
          }
          
          File SaveFile = new File(savefile);
          // Any existing file is removed and an empty one created, so the append-mode stream below
          // starts at zero bytes.
          if (SaveFile.exists())
          {
          	SaveFile.delete();
          }
          	
          SaveFile.createNewFile();
          
          FileOutputStream outputStream = new FileOutputStream(savefile, true);
          InputStream input = conn.getInputStream();
          // Copies in chunks of up to 10240 bytes until read signals end of stream.
          byte[] data = new byte[10240];
          int readed = 0;
          while ((readed = input.read(data)) > 0)
          {
          	outputStream.write(data, 0, readed);
          }
          
          // If copying fails partway, result stays false and the bytes already written stay in
          // savefile.
          conn.disconnect();
          
          outputStream.close();
    		      		  
    		  result = true;
        }
        catch(Exception err)
        {
        }
      
    		return result;
	  }
	
	  public static String DownloadString(String url)
	  {
	  	return DownloadString(url, null, null);
	  }
	  
    /**
     * Returns the body text, or null on any failure, which is also written to the app log.
     */
    public static String DownloadString(String url, TTommProxy proxy, Map<String, String> headers)
    {	
		String result = null;
		
        try
        {
          URL web = new URL(url);
          HttpURLConnection conn;
          if (proxy != null)
          {
          	Proxy httpproxy = new Proxy(Proxy.Type.HTTP, 
          			                        new InetSocketAddress(proxy.GetServer(), 
          			                        		                  proxy.GetPort()));
            conn = (HttpURLConnection)web.openConnection(httpproxy);
          }
          else
          {
          	conn = (HttpURLConnection)web.openConnection();
          }
          
          if (headers != null)
          {
          	Set<Entry<String, String>> items = headers.entrySet();
          	
          	for (Iterator<Entry<String, String>> it = items.iterator(); it.hasNext();)
  	        {
  		        Entry<String, String> entry = it.next();
  		        
  		        conn.setRequestProperty(entry.getKey(), entry.getValue());
  	        }
          }
          
          InputStream input = conn.getInputStream();

          // Decodes with the platform default charset and joins lines without separators, so a
          // body "a\nb" comes back as "ab".
          BufferedReader in = new BufferedReader(new InputStreamReader(input));
            
          StringBuffer sb = new StringBuffer();
       	  	
          String line;
  	        
          while ((line = in.readLine()) != null)
          {
        	  sb.append(line);
          }
              
          in.close();
          
          conn.disconnect();
      		  
  		  result = sb.toString();
        }
        catch (Exception err)
        {
        	FeiYuWeatherApp.WriteLog(String.format("Download data error, errmsg = %s", err.toString()));
        	result = null;
        }
      
		return result;
	  }
    
    /**
     * Holds the parameters of one background download; FSaveFile stays empty for string downloads.
     */
    public abstract class TThreadDownloader implements Runnable
    {
    	protected String FUrl = "";
    	protected String FSaveFile = "";
    	protected Exception FError = null;
    	protected TTommProxy FProxy = null;
    	protected Map<String, String> FHeaders = null;
    	
    	public TThreadDownloader(String url, TTommProxy proxy, Map<String, String> headers)
    	{
    		FUrl = url;
    		FProxy = proxy;
    		FHeaders = headers;
    	}
    	
    	public TThreadDownloader(String url, String savefile, TTommProxy proxy, Map<String, String> headers)
    	{
    		FUrl = url;
    		FSaveFile = savefile;
    		FProxy = proxy;
    		FHeaders = headers;
    	}
    	
    	public Exception GetError()
    	{
    		return FError;
    	}
    	
    	public void run()
    	{
    		FError = null;
    	}
    }
    
    /**
     * Inner, non-static class so that run can call FireEvent on the owning downloader and reach
     * its listeners.
     */
    public class TThreadFileDownloader extends TThreadDownloader
    {
    	public TThreadFileDownloader(String url, String savefile, TTommProxy proxy, Map<String, String> headers)
    	{
    		super(url, savefile, proxy, headers);
    	}
    	
    	public void run()
    	{
    		boolean ret = DownloadFile(FUrl, FSaveFile, FProxy, FHeaders);
    		    		
    		// The source is the outer downloader, so listeners can read its tag from the event.
    		TOnDownloadFileComplete arg = new TOnDownloadFileComplete(TTommHttpDownloader.this, FError, ret);
    		
    		FireEvent(arg);
    	}
    }
    
    public class TThreadStringDownloader extends TThreadDownloader
    {	
    	public TThreadStringDownloader(String url, TTommProxy proxy, Map<String, String> headers)
    	{
    		super(url, proxy, headers);
    	}
    	
    	public void run()
    	{
    		String result = DownloadString(FUrl, FProxy, FHeaders);
    		                   
    		// Success means a non-null result, since DownloadString returns null on failure; an
    		// empty body still counts as success.
    		TOnDownloadStringComplete Arg = new TOnDownloadStringComplete(TTommHttpDownloader.this, result, FError, result != null);
    						
    		FireEvent(Arg);
    	}
    }
    
    /**
     * Delivered to listeners whose declared argument type is "TOnDownloadStringComplete".
     */
    public class TOnDownloadStringComplete extends TTommEventArg
    {
        private String    FResult = null;
        private Exception FError = null;
        private boolean FIsSuccess = false;
	
        public TOnDownloadStringComplete(Object source, String result, Exception error, boolean success)
        {
            super(source);
            FResult = result;
            FError = error;
            FIsSuccess = success;
        }
	
        public String GetResult()
        {
            return FResult;
        }
	
        public Exception GetError()
        {
        	 return FError;
        }
        
        public boolean IsSuccess()
        {
        	return FIsSuccess;
        }
    }
    
    /**
     * Same for file downloads.
     */
    public class TOnDownloadFileComplete extends TTommEventArg
    {
        private Exception FError = null;
        private boolean FIsSuccess = false;
	
        /**
         * The boolean comes straight from the static DownloadFile result.
         */
        public TOnDownloadFileComplete(Object source, Exception error, boolean success)
        {
            super(source);
            FError = error;
            FIsSuccess = success;
        }
	
        public Exception GetError()
        {
        	 return FError;
        }
        
        public boolean IsSuccess()
        {
        	return FIsSuccess;
        }
    }
}
