/*
 * Starts FYPushService against the server's push hub and checks the headers it connects with, the
 * notifications for new messages, the skipping of repeated keys and of other languages, and the
 * restart alarm armed after a disconnect.
 */
package com.garvotec.feiyu.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.garvotec.feiyu.services.FYPushService;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class PushServiceTest extends AppCase
{
	private List<Notification> notifications()
	{
		return shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void connectsShowsEachNewMessageOnceAndArmsTheRestartWhenClosed() throws Exception
	{
		ServiceController<FYPushService> service = Robolectric.buildService(FYPushService.class).create().startCommand(0, 1);
		// Waits up to ten seconds for the service's connection.
		assertTrue(server.hub.awaitConnected(10000));
		Map<String, String> headers = server.hub.lastHeaders();
		// Language EN-US, version 1.0, and the imei formed as "$$" plus the upper-cased
		// ANDROID_ID.
		assertEquals("EN-US 1.0 $$5A7C9E1B3D2F4A6C", headers.get("accept-language") + " " + headers.get("clientver") + " " + headers.get("clientimei"));

		// With an empty title, the test expects the notification to be titled 天气 and to show the
		// text as its content.
		server.hub.send("EN-US", "k1", "", "晴转多云", "openurl:http://links.example/news");
		await(() -> notifications().size() == 1);
		Notification notification = notifications().get(0);
		assertEquals("天气", shadowOf(notification).getContentTitle());
		assertEquals("晴转多云", shadowOf(notification).getContentText());
		// Tapping the notification opens WeatherMainActivity, and the intent carries the message's
		// command.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(WeatherMainActivity.class.getName(), open.getComponent().getClassName());

		// k1 was already shown and ZH-CN is not the service's language, so only k3 adds a
		// notification, making two.
		server.hub.send("EN-US", "k1", "again", "again", "");
		server.hub.send("ZH-CN", "k2", "中文", "中文", "");
		server.hub.send("EN-US", "k3", "title", "body", "");
		await(() -> notifications().size() == 2);
		// Gives any late message time to arrive, so that the unchanged count proves the two skips.
		Thread.sleep(300);
		assertEquals(2, notifications().size());
		assertEquals("title", shadowOf(notifications().get(notifications().get(0) == notification ? 1 : 0)).getContentTitle());
		// The first notification still holds its own command, so the repeated k1 did not replace
		// it.
		assertEquals("openurl:http://links.example/news", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("command"));

		server.hub.disconnect();
		AlarmManager alarms = (AlarmManager)app.getSystemService(Context.ALARM_SERVICE);
		// When the connection drops, an alarm is armed that later sends FYAppStart.
		await(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
		assertEquals("FYAppStart", shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getAction());
		service.destroy();
	}
}
