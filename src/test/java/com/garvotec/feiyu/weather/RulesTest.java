/*
 * Tests when weather data counts as due, and how the saved city list round-trips and falls back to
 * defaults.
 */
package com.garvotec.feiyu.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.garvotec.utils.common.CityWeatherDetail;
import com.garvotec.utils.common.FyCity;
import com.garvotec.utils.common.FyWeatherCommon;
import com.garvotec.utils.common.FyWeatherOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RulesTest extends AppCase
{
	@Test
	public void dataIsDueWhenMissingEmptyOrOlderThanTenMinutes()
	{
		// No data at all is due.
		assertTrue(FyWeatherCommon.IsNeedUpdateData());
		WeatherService.FCurrWeatherData = new ArrayList<CityWeatherDetail>();
		WeatherService.FLastDataTime = System.currentTimeMillis();
		// A fresh but empty list is due as well.
		assertTrue(FyWeatherCommon.IsNeedUpdateData());
		WeatherService.FCurrWeatherData.add(new CityWeatherDetail());
		assertFalse(FyWeatherCommon.IsNeedUpdateData());
		// 10 × 60 × 1000 + 1000 = 601000 ms back puts the data just past the ten-minute limit.
		WeatherService.FLastDataTime -= 10 * 60 * 1000 + 1000;
		assertTrue(FyWeatherCommon.IsNeedUpdateData());
	}

	private static String codes(List<FyCity> cities)
	{
		StringBuilder sb = new StringBuilder();
		for (FyCity c : cities)
		{
			sb.append(c.Code).append(c.Name).append(' ');
		}
		return sb.toString();
	}

	@Test
	public void savedCitiesComeBackAndDefaultsFillAnEmptyOrBrokenList()
	{
		FyWeatherOptions options = new FyWeatherOptions();
		// Defaults when nothing is saved: 北京 and 潍坊 with their codes.
		assertEquals("101010100北京 101120601潍坊 ", codes(options.GetOptionCities()));
		options.SaveOptionCities(Arrays.asList(new FyCity("101120602", "青州")));
		assertEquals("101120602青州 ", codes(new FyWeatherOptions().GetOptionCities()));
		// An unparsable "cities" value must fall back to the defaults.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("cities", "[{]").commit();
		// The old options object sees the change, so GetOptionCities rereads the preferences on
		// each call.
		assertEquals("101010100北京 101120601潍坊 ", codes(options.GetOptionCities()));
	}
}
