/*
 * Drives WeatherMainActivity: its pages, data and version dialog, reloading after a city change,
 * the double back to exit, releasing receivers and the rain timer on close, the cached rain line,
 * and the commands that push messages carry.
 */
package com.garvotec.feiyu.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvotec.core.data.AppStatus;
import com.garvotec.utils.common.FyCity;
import com.garvotec.utils.common.FyWeatherOptions;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class WeatherMainActivityTest extends AppCase
{
	/**
	 * The extra that carries a push command, read by the screen on create and on new intents.
	 */
	private static Intent command(String command)
	{
		return new Intent().putExtra("command", command);
	}

	private long created;

	private ActivityController<WeatherMainActivity> open(String command)
	{
		created = System.currentTimeMillis();
		return Robolectric.buildActivity(WeatherMainActivity.class,
				command(command).setClass(app, WeatherMainActivity.class)).setup();
	}

	/** Lets the screen's rain timer tick once within its own test. */
	@After
	public void letTheTimerTick() throws Exception
	{
		// If the test took 500 ms, this sleeps 700 ms more; max keeps a slow test from passing a
		// negative value, which Thread.sleep rejects.
		Thread.sleep(Math.max(0, created + 1200 - System.currentTimeMillis()));
		idle();
	}

	@Test
	public void screenShowsPagesDataMenusVersionDialogAndLeavesOnBackTwice() throws Exception
	{
		WeatherMainActivity main = open("").get();
		List<View> pages = ReflectionHelpers.getField(main, "pages");
		// Three pages are expected, with the first showing 北京.
		assertEquals(3, pages.size());
		assertEquals("北京", text(pages.get(0), R.id.city));
		// Waits for the weather data and for the dialog raised by the version check.
		await(() -> text(main.getWindow().getDecorView(), R.id.dataupdatetime).startsWith("数据更新于")
				&& ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(text(pages.get(1), R.id.clothes).startsWith("穿衣指数: "));
		ViewGroup days = (ViewGroup)pages.get(0).findViewById(R.id.daylist);
		assertEquals(4, days.getChildCount());
		// The first of the four day rows shows the qing drawable.
		assertEquals(R.drawable.qing, shadowOf(((ImageView)days.getChildAt(0).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
		// Exactly one check was sent, carrying version 1.0 and the device imei.
		assertEquals(1, requests("CheckNewVersion&a={ver:\"1.0\",imei:\"$$5A7C9E1B3D2F4A6C\"}"));
		// The reply's version went into AppStatus, its description into the dialog, and
		// FyHasNewVer was broadcast.
		assertEquals("1.1", AppStatus.latestVersion);
		assertTrue(shadowOf((AlertDialog)ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(AppStatus.versionInfo));
		assertTrue(broadcasts().contains("FyHasNewVer"));

		shadowOf(main).clickMenuItem(1);
		Intent manager = shadowOf(main).getNextStartedActivityForResult().intent;
		new FyWeatherOptions().SaveOptionCities(Arrays.asList(new FyCity("101120101", "济南"), new FyCity("101120601", "潍坊")));
		// Result 1 from the city manager makes the screen reload the saved cities, so the first
		// page now shows 济南.
		shadowOf(main).receiveResult(manager, 1, null);
		assertEquals("济南", text(pages.get(0), R.id.city));
		// The first back only shows a toast; the second finishes the screen.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertEquals("再按一次返回键退出！", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertTrue(main.isFinishing());
	}

	@Test
	public void closingTheScreenStopsTheRainTimerAndReleasesItsAndTheAboutPagesReceivers() throws Exception
	{
		int receivers = shadowOf(app).getRegisteredReceivers().size();
		ActivityController<WeatherMainActivity> controller = open("");
		// Opening registers two receivers, the screen's own and the about page's, and destroying
		// removes both.
		assertEquals(receivers + 2, shadowOf(app).getRegisteredReceivers().size());
		Timer timer = ReflectionHelpers.getField(controller.get(), "rainTimer");
		controller.pause().stop().destroy();
		assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
		// A cancelled java.util.Timer refuses new tasks with IllegalStateException, so this shows
		// the timer was cancelled.
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask()
		{
			public void run()
			{
			}
		}, 0));
	}

	@Test
	public void rainLineLoadsPerCityIsKeptFiveMinutesAndATapReloads() throws Exception
	{
		// 北京 has rain data, while 青州 gets the not-supported text.
		new FyWeatherOptions().SaveOptionCities(Arrays.asList(new FyCity("101010100", "北京"), new FyCity("101120602", "青州")));
		WeatherMainActivity main = open("").get();
		List<View> pages = ReflectionHelpers.getField(main, "pages");
		final TextView beijing = (TextView)pages.get(0).findViewById(R.id.raininfo);
		await(() -> beijing.getText().toString().equals("实时雨情: 未来两小时不会下雨。"));
		assertEquals("实时雨情: 此城市暂不支持。", text(pages.get(1), R.id.raininfo));
		// Lets pending loads finish before the baseline count is taken.
		Thread.sleep(300);
		idle();
		int loads = requests("/webgis_rain_new/");
		// 北京's station id was requested at least once.
		assertTrue(requests("stationid=54511") >= 1);
		// Within five minutes, a tap reuses the RainInfo kept in the view's tag, so no new request
		// is sent and the text stays.
		beijing.performClick();
		idle();
		assertEquals(loads, requests("/webgis_rain_new/"));
		assertEquals("实时雨情: 未来两小时不会下雨。", beijing.getText().toString());

		((WeatherMainActivity.RainInfo)beijing.getTag()).timestamp -= 5 * 60 * 1000;
		// Backdating the entry five minutes makes it stale, and with the server down the reload
		// shows the failure text.
		server.down = true;
		beijing.performClick();
		await(() -> beijing.getText().toString().equals("加载失败."));
	}

	@Test
	public void pushCommandsOpenUrlCheckVersionAndRunAnApp() throws Exception
	{
		ActivityController<WeatherMainActivity> controller = open("openurl:http://links.example/news");
		// openurl: opens the address after the prefix.
		assertEquals("http://links.example/news", shadowOf(app).getNextStartedActivity().getDataString());
		// Waits for the startup check so that checkver: adds the second request.
		await(() -> AppStatus.latestVersion != null);
		controller.newIntent(command("checkver:"));
		await(() -> requests("CheckNewVersion") == 2);

		ComponentName other = new ComponentName("com.example.other", "com.example.other.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// Registers a launcher activity so that the package has a launch intent for runapp: to
		// start.
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, launcher);
		controller.newIntent(command("runapp:com.example.other"));
		assertEquals(other, shadowOf(app).getNextStartedActivity().getComponent());

		// A non-http address, a missing colon, a package with no launch intent and an unknown
		// verb: the test expects none of them to start an activity.
		for (String bad : new String[] {"openurl:ftp://links.example", "openurl", "runapp:com.example.none", "say:hi"})
		{
			controller.newIntent(command(bad));
		}
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
