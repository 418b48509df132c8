/*
 * Drives WeatherMain through Robolectric against the test server's feed. Most tests build the
 * activity, wait until data has arrived, then check the pages, the menus, the new-version dialog
 * or the back key. The list of pages is read from the activity's private FListViews field, and the
 * main field holds the activity for the current test.
 */
package com.garvotec.feiyu.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garvotec.utils.common.FyCity;
import com.garvotec.utils.common.FyWeatherOptions;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class WeatherMainTest extends AppCase
{
	private WeatherMain main;

	/**
	 * Builds and sets up the activity, then blocks until the update-time label starts with 数据更新于,
	 * which is how the tests know data came in and the pages were filled. The pages are then read
	 * by reflection, so renaming FListViews breaks every test that uses this helper.
	 */
	private List<View> startWithData() throws Exception
	{
		main = Robolectric.buildActivity(WeatherMain.class).setup().get();
		await(() -> text(main.getWindow().getDecorView(), R.id.dataupdatetime).startsWith("数据更新于"));
		return ReflectionHelpers.getField(main, "FListViews");
	}

	@Test
	public void fillsAPagePerSavedCityFromTheFeed() throws Exception
	{
		List<View> pages = startWithData();
		// The first two pages are city pages (北京, then 潍坊), and the third holds the newversion
		// label that the upgrade test checks.
		assertEquals(3, pages.size());
		String beijing = WeatherStart.texts(pages.get(0));
		for (String part : new String[] {"北京", "天气寒冷", "8℃", "湿度:30%", "空气质量:180"})
		{
			assertTrue(beijing, beijing.contains(part));
		}
		assertTrue(WeatherStart.texts(pages.get(1)).contains("潍坊 | 山东"));
		ViewGroup days = (ViewGroup)pages.get(0).findViewById(R.id.daylist);
		// Four day rows, which matches the four DayInfos the service test sees for 北京.
		assertEquals(4, days.getChildCount());
		ImageView icon = (ImageView)days.getChildAt(0).findViewById(R.id.icon);
		// The first day's icon must come from R.drawable.qing, which matches the qing.png icon
		// name that the feed gives.
		assertEquals(R.drawable.qing, shadowOf(icon.getDrawable()).getCreatedFromResId());
		// containsAll checks only that these actions were broadcast, not their order.
		assertTrue(broadcasts().containsAll(Arrays.asList("FyWeatherAppStart", "FyRefreshDatas", "BeginUpdateData", "DataReceived")));
	}

	@Test
	public void menusRefreshAndOpenTheCityManagerWhoseResultRebuildsThePages() throws Exception
	{
		startWithData();
		while (nextService() != null);
		// Menu item 3 refreshes, so it must start WeatherService.
		shadowOf(main).clickMenuItem(3);
		idle();
		assertEquals(WeatherService.class.getName(), nextService());
		// Menu item 1 opens WeatherCityManager for a result.
		shadowOf(main).clickMenuItem(1);
		Intent manager = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(WeatherCityManager.class.getName(), manager.getComponent().getClassName());
		// Saves 济南 as the only city, as the manager would before returning, so the result handler
		// has a new list to load.
		new FyWeatherOptions().SaveOptionCities(Arrays.asList(new FyCity("101120101", "济南")));
		shadowOf(main).receiveResult(manager, 1, null);
		idle();
		List<View> pages = ReflectionHelpers.getField(main, "FListViews");
		// One city page plus the trailing page gives 2, just as two cities gave 3.
		assertEquals(2, pages.size());
		assertEquals("济南", text(pages.get(0), R.id.city));
		assertEquals(WeatherService.class.getName(), nextService());
	}

	@Test
	public void newVersionDialogUpgradesAndTheAboutPageTellsOfIt() throws Exception
	{
		List<View> pages = startWithData();
		// The dialog appears only after the version check answers, so it has to be awaited.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("1.1"));
		// The negative button is the one that opens the download link.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("http://updates.example/weather-1.1.apk", shadowOf(app).getNextStartedActivity().getDataString());
		assertEquals("已经有了新版本1.1.", text(pages.get(2), R.id.newversion));
	}

	@Test
	public void upgradeOpensNoLinkThatIsNotAWebAddress() throws Exception
	{
		// Blanks the url in the table the server answers from, before the activity starts, so its
		// version check already gets the empty url.
		JsonObject table = ReflectionHelpers.getField(server.weather, "table");
		table.getAsJsonObject("version").addProperty("url", "");
		startWithData();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		((AlertDialog)ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// With an empty url, clicking upgrade starts no activity.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void backTwiceLeaves() throws Exception
	{
		main = Robolectric.buildActivity(WeatherMain.class).setup().get();
		// The first back press only shows the toast and keeps the activity open.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertEquals("再按一次退出！", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertTrue(main.isFinishing());
	}
}
