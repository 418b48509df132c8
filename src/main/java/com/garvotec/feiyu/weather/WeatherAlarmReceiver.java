/*
 * Reacts to start, boot, connectivity, alarm and refresh broadcasts. Depending on the action it
 * starts the push service, starts WeatherService to fetch data when a network is connected, or
 * arms a repeating wake-up alarm. The alarm's QhAlarmEvent broadcast is one of the actions
 * onReceive answers with RunService.
 */
package com.garvotec.feiyu.weather;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvotec.feiyu.services.FYPushService;
import com.garvotec.utils.common.FyWeatherCommon;
import com.garvotec.utils.common.WeatherConsts;

public class WeatherAlarmReceiver extends BroadcastReceiver
{
	private static final String QhAlarmEvent = "FyWeatherAlarmTask";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		FeiYuWeatherApp.WriteLog("Alarm service: onReceive,action="+intent.getAction());
		// The push service starts with the app and on boot; FYAppStart, its own restart alarm,
		// starts only the push service.
		if(intent.getAction().equals("FYAppStart")||intent.getAction().equals("android.intent.action.BOOT_COMPLETED")
				||intent.getAction().equals("FyWeatherAppStart"))
		{
			context.startService(new Intent(context, FYPushService.class));
		}
		// These two checks are independent. FyWeatherAppStart and boot both start the push service
		// above and also fall into the else branch below, while an alarm or refresh action only
		// runs the data service.
		if(intent.getAction().equals(QhAlarmEvent)||intent.getAction().equals("FyRefreshDatas"))
        {
			RunService(context);
        }
        else if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED")
                || intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")||intent.getAction().equals("FyWeatherAppStart"))
        {
        	FeiYuWeatherApp.WriteLog("Start alarm service.");
        	// On boot, connectivity change or app start, data is fetched only when FyWeatherCommon
        	// reports it is due, but the alarm is re-armed every time.
        	if(FyWeatherCommon.IsNeedUpdateData())
        	{
        		RunService(context);
        	}
        	
        	StartAlarm(context);
        }
	}
	
	private void RunService(Context context)
	{
		FeiYuWeatherApp.WriteLog("Start service.");
        if (FyWeatherCommon.IsNetworkConnected())
        {
            Intent service = new Intent();
            service.setClass(context, WeatherService.class);
            context.startService(service);
        }
        else
        {
        	FeiYuWeatherApp.WriteLog("No internet connection now, can not download data.");
        }
	}
	
	public void StartAlarm(Context context)
	{
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);  
        Intent intent = new Intent(QhAlarmEvent);  
        // FLAG_CANCEL_CURRENT plus the cancel call drop any earlier alarm with the same intent, so
        // repeated starts keep one schedule instead of stacking alarms.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);  
        alarmManager.cancel(pendingIntent);
        // Fires immediately, then every FUpdateInterval (ten minutes), waking the device.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), WeatherConsts.FUpdateInterval, pendingIntent);  
	}
}
