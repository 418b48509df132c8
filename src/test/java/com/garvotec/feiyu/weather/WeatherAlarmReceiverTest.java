/*
 * Sends each action the app's receiver handles and checks which services start, in what order, and
 * what alarm is scheduled.
 */
package com.garvotec.feiyu.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.garvotec.feiyu.services.FYPushService;
import com.garvotec.utils.common.CityWeatherDetail;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class WeatherAlarmReceiverTest extends AppCase
{
	private ShadowAlarmManager alarms()
	{
		return shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE));
	}

	private void send(String action)
	{
		// Delivery happens on the main looper, so each send is followed by idle.
		app.sendBroadcast(new Intent(action));
		idle();
	}

	@Test
	public void eachActionStartsWhatItsCodeSays() throws Exception
	{
		send("FyWeatherAlarmTask");
		assertEquals(WeatherService.class.getName(), nextService());
		send("FyRefreshDatas");
		assertEquals(WeatherService.class.getName(), nextService());
		assertNull(nextService());
		// Neither refresh action schedules an alarm.
		assertEquals(0, alarms().getScheduledAlarms().size());

		// App start begins the push service, then the weather service, and sets a repeating
		// ten-minute alarm that sends FyWeatherAlarmTask.
		send("FyWeatherAppStart");
		assertEquals(FYPushService.class.getName(), nextService());
		assertEquals(WeatherService.class.getName(), nextService());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertEquals(10 * 60 * 1000, alarm.interval);
		assertEquals("FyWeatherAlarmTask", shadowOf(alarm.operation).getSavedIntent().getAction());

		// With fresh data nothing is due, so boot starts only the push service, and one alarm
		// stays scheduled.
		WeatherService.FCurrWeatherData = Arrays.asList(new CityWeatherDetail());
		WeatherService.FLastDataTime = System.currentTimeMillis();
		send("android.intent.action.BOOT_COMPLETED");
		assertEquals(FYPushService.class.getName(), nextService());
		assertNull(nextService());
		assertEquals(1, alarms().getScheduledAlarms().size());

		// Removes that alarm from the shadow's list, so the zero below shows that FYAppStart
		// schedules none.
		alarms().getNextScheduledAlarm();
		send("FYAppStart");
		assertEquals(FYPushService.class.getName(), nextService());
		assertNull(nextService());
		assertEquals(0, alarms().getScheduledAlarms().size());
	}

	@Test
	public void offlineNothingIsFetched() throws Exception
	{
		// With no active network, neither action starts a service, yet one alarm is expected
		// afterwards.
		shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		send("FyRefreshDatas");
		send("android.net.conn.CONNECTIVITY_CHANGE");
		assertNull(nextService());
		assertEquals(1, alarms().getScheduledAlarms().size());
	}
}
