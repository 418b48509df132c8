/*
 * Keeps the running Application in a static field for code that has no Context, and offers a
 * tagged debug logger. It also listens app-wide for two broadcasts that call WeatherWidget:
 * DataReceived triggers UpdateWidgets and BeginUpdateData triggers ShowUpdating. GetInstance
 * returns null until onCreate has run.
 */
package com.garvotec.feiyu.weather;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class FeiYuWeatherApp extends Application
{
	private static Application FInstance = null;
	
	public static Application GetInstance()
	{
		return FInstance;
	}
	
	public static void WriteLog(String text)
	{
		Log.d("FeiyuWeather", text);
	}
	
	@Override
	public void onCreate()
	{
		FInstance = this;
		
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("DataReceived");
        intentFilter.addAction("BeginUpdateData");
        // Registered on the application itself and never unregistered, so these broadcasts are
        // handled even when no activity is open.
        registerReceiver(FEventReceiver, intentFilter);
	}
	
	public BroadcastReceiver FEventReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            FeiYuWeatherApp.WriteLog("Weather app received broadcast, action="+intent.getAction());
            if (intent.getAction().equals("DataReceived"))
            {
            	WeatherWidget.UpdateWidgets();
            }
            else if (intent.getAction().equals("BeginUpdateData"))
            {
            	WeatherWidget.ShowUpdating();
            }
        }
    };
}
