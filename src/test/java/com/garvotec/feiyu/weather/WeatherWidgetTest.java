/*
 * Binds a WeatherWidget with the aqimain layout and drives it through broadcasts, through static
 * data set on WeatherService, and through UpdateWidgets. The checks cover the texts in the boxes,
 * which AQI level names and background each box gets, hiding unused boxes, opening the main screen
 * on click, and asking for a refresh when the data is stale.
 */
package com.garvotec.feiyu.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import com.garvotec.utils.common.CityWeatherDetail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class WeatherWidgetTest extends AppCase
{
	private AppWidgetManager manager;
	private int id;

	/**
	 * Each test gets a freshly created widget id in the shadow manager.
	 */
	@Before
	public void bindWidget()
	{
		manager = AppWidgetManager.getInstance(app);
		id = shadowOf(manager).createWidget(WeatherWidget.class, R.layout.aqimain);
	}

	/**
	 * Makes one city per AQI value, named C plus that value, with the same temperature, wind and
	 * first-day weather, so that each box's texts can be checked as one joined string.
	 */
	private static List<CityWeatherDetail> cities(int... aqis)
	{
		List<CityWeatherDetail> list = new ArrayList<CityWeatherDetail>();
		for (int aqi : aqis)
		{
			CityWeatherDetail city = new CityWeatherDetail();
			city.City = "C" + aqi;
			city.RealInfo = new CityWeatherDetail.CityRealInfo();
			city.RealInfo.AQI = aqi;
			city.RealInfo.Temp = "8";
			city.RealInfo.Wind = "北风3级";
			city.DayInfos.add(new CityWeatherDetail.CityDayInfo());
			city.DayInfos.get(0).Weather = "晴";
			list.add(city);
		}
		return list;
	}

	@Test
	public void appShowsUpdatingThenFillsTheBoxesAndTheClickOpensTheMainScreen() throws Exception
	{
		assertSame(app, FeiYuWeatherApp.GetInstance());
		// Counts the refresh requests so far, to show later that fresh data adds none.
		int refreshes = Collections.frequency(broadcasts(), "FyRefreshDatas");
		app.sendBroadcast(new Intent("BeginUpdateData"));
		idle();
		// BeginUpdateData alone switches the update-time text to the updating message.
		assertEquals("正在更新数据...", text(shadowOf(manager).getViewFor(id), R.id.updatetime));
		// Sets the service's static data directly, in place of a real fetch, then announces it
		// with DataReceived.
		WeatherService.FCurrWeatherData = cities(35, 82);
		WeatherService.FLastDataTime = System.currentTimeMillis();
		app.sendBroadcast(new Intent("DataReceived"));
		idle();
		View widget = shadowOf(manager).getViewFor(id);
		// AQI 35 lies in the first band (0 to 50), so box 1 reads 优, and the weather, wind and
		// temperature are joined with commas, with °C appended.
		assertEquals("C35 优 35 晴, 北风3级, 8°C", text(widget, R.id.city1) + " " + text(widget, R.id.aqiname1) + " "
				+ text(widget, R.id.aqivalue1) + " " + text(widget, R.id.aqiweather1) + " " + text(widget, R.id.aqiwind1)
				+ " " + text(widget, R.id.aqitemp1));
		assertEquals("C82 良", text(widget, R.id.city2) + " " + text(widget, R.id.aqiname2));
		// Only two cities were given, so box 3 is hidden.
		assertEquals(View.GONE, widget.findViewById(R.id.box3).getVisibility());
		assertTrue(text(widget, R.id.updatetime).startsWith("数据更新于"));
		// The data was just stamped, so it is not stale, and no refresh is requested.
		assertEquals(refreshes, Collections.frequency(broadcasts(), "FyRefreshDatas"));

		// Makes onUpdate rebuild the views, so the data has to be filled in again from
		// WeatherService.
		shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);
		new WeatherWidget().onUpdate(app, manager, new int[] {id});
		assertEquals("C35", text(shadowOf(manager).getViewFor(id), R.id.city1));
		shadowOf(manager).getViewFor(id).findViewById(R.id.airbox).performClick();
		assertEquals(WeatherMain.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aqiBandsNameTheLevelAndPickTheBox() throws Exception
	{
		// Each row holds four AQI values at band edges. The twelve values cover six levels, two
		// values per level.
		int[][] bands = {{0, 50, 51, 100}, {101, 150, 151, 200}, {201, 300, 301, 500}};
		String[] names = {"优", "优", "良", "良", "轻度污染", "轻度污染", "中度污染", "中度污染", "重度污染", "重度污染", "严重污染", "严重污染"};
		for (int b = 0; b < bands.length; b++)
		{
			WeatherService.FCurrWeatherData = cities(bands[b]);
			WeatherWidget.UpdateWidgets();
			View widget = shadowOf(manager).getViewFor(id);
			for (int i = 0; i < 4; i++)
			{
				// n counts the values across rows, and n / 2 + 1 picks the level. For example, b =
				// 1 and i = 2 give n = 6, so AQI 151 must read 中度污染 on drawable aqibox4.
				int n = b * 4 + i;
				// Looks up aqiname1 to aqiname4 by resource name, since the ids are numbered.
				assertEquals(names[n], text(widget, app.getResources().getIdentifier("aqiname" + (i + 1), "id", app.getPackageName())));
				View box = widget.findViewById(app.getResources().getIdentifier("box" + (i + 1), "id", app.getPackageName()));
				int drawable = app.getResources().getIdentifier("aqibox" + (n / 2 + 1), "drawable", app.getPackageName());
				assertEquals(drawable, shadowOf(box.getBackground()).getCreatedFromResId());
			}
		}
	}

	@Test
	public void staleDataAsksForARefresh() throws Exception
	{
		WeatherService.FCurrWeatherData = cities(35);
		// Data eleven minutes old is taken as stale.
		WeatherService.FLastDataTime = System.currentTimeMillis() - 11 * 60 * 1000;
		WeatherWidget.UpdateWidgets();
		assertTrue(broadcasts().contains("FyRefreshDatas"));
	}
}
