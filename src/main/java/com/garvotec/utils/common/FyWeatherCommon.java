/*
 * Static helpers that decide whether a weather fetch can and should happen. One asks the platform
 * connectivity service for the active network. The other checks the data cached in WeatherService
 * against the update interval.
 */
package com.garvotec.utils.common;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garvotec.feiyu.weather.FeiYuWeatherApp;
import com.garvotec.feiyu.weather.WeatherService;

public class FyWeatherCommon
{

 public static boolean IsNetworkConnected()
 {
 	ConnectivityManager conManager = (ConnectivityManager) FeiYuWeatherApp.GetInstance()
 	                                                                      .getSystemService(Activity.CONNECTIVITY_SERVICE);
 	NetworkInfo network = conManager.getActiveNetworkInfo();

 	boolean bisConnFlag = false;

 	// With no active network the call gives null, which counts as disconnected.
 	if (network != null)
 	{
 		bisConnFlag = network.isAvailable();
 	}

 	return bisConnFlag;
 }
 
 
 public static boolean IsNeedUpdateData()
 {
 	// True when nothing is cached, the cache is empty, or more than FUpdateInterval (ten minutes)
 	// has passed since FLastDataTime; for example, data fetched eleven minutes ago gives true.
 	return (WeatherService.FCurrWeatherData == null
 		|| WeatherService.FCurrWeatherData.size() == 0
 		|| (System.currentTimeMillis() - WeatherService.FLastDataTime) > WeatherConsts.FUpdateInterval);

 }
}
