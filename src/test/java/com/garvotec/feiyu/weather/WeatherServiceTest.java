/*
 * Starts WeatherService directly and checks what it asks the test server for, what it keeps in its
 * static FCurrWeatherData and FLastDataTime, and which broadcasts it sends. It also checks that a
 * server answering 503 gets exactly five attempts.
 */
package com.garvotec.feiyu.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garvotec.utils.common.CityWeatherDetail;
import com.garvotec.utils.common.FyCity;
import com.garvotec.utils.common.FyWeatherOptions;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WeatherServiceTest extends AppCase
{
	@Test
	public void fetchesTheSavedCitiesAndBroadcastsBeginThenReceived() throws Exception
	{
		// Code 999 has no data on the server, so two details come back, kept in the saved order.
		new FyWeatherOptions().SaveOptionCities(Arrays.asList(new FyCity("101120602", "青州"), new FyCity("999", "?"),
				new FyCity("101010100", "北京")));
		Robolectric.buildService(WeatherService.class).create().startCommand(0, 1);
		await(() -> broadcasts().contains("DataReceived"));
		assertEquals(Arrays.asList("BeginUpdateData", "DataReceived"), broadcasts());
		// Exactly one request carries all three codes, the unknown one included, along with the
		// imei value.
		assertTrue(requests("\"codes\":[\"101120602\",\"999\",\"101010100\"],\"imei\":\"$$5A7C9E1B3D2F4A6C\"") == 1);
		assertEquals(2, WeatherService.FCurrWeatherData.size());
		assertTrue(System.currentTimeMillis() - WeatherService.FLastDataTime < 10000);
		CityWeatherDetail qingzhou = WeatherService.FCurrWeatherData.get(0);
		CityWeatherDetail beijing = WeatherService.FCurrWeatherData.get(1);
		// The trailing space shows that 青州 has an empty StationId, while 北京 has one.
		assertEquals("青州 山东 101120602 ", qingzhou.City + " " + qingzhou.Province + " " + qingzhou.Code + " " + qingzhou.StationId);
		assertEquals("54511", beijing.StationId);
		assertTrue(beijing.Longitude > 100 && beijing.Latitude > 30);
		assertEquals(180, beijing.RealInfo.AQI);
		assertEquals(4, beijing.DayInfos.size());
		assertTrue(beijing.DataTime.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("qing.png", beijing.DayInfos.get(0).Icon);
	}

	@Test
	public void aFailedDownloadIsTriedFiveTimesInAll() throws Exception
	{
		// While down is set, the server answers 503 to the weather API.
		server.down = true;
		Robolectric.buildService(WeatherService.class).create().startCommand(0, 1);
		await(() -> requests("GetWeatherData") == 5);
		// The half-second pause shows that no sixth attempt follows the fifth.
		Thread.sleep(500);
		assertEquals(5, requests("GetWeatherData"));
		// Failed attempts leave the data null and send no DataReceived.
		assertNull(WeatherService.FCurrWeatherData);
		assertTrue(!broadcasts().contains("DataReceived"));
	}
}
