/*
 * Tests WeatherCityManager's edit mode, delete, add, save and back, its ten-city limit, and how
 * SelectCityActivity walks from provinces to cities to counties.
 */
package com.garvotec.feiyu.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.garvotec.utils.common.FyCity;
import com.garvotec.utils.common.FyWeatherOptions;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class CityManagerTest extends AppCase
{
	/**
	 * Space-joined names of the adapter's items, such as "北京 潍坊".
	 */
	private static String names(ListView list)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			sb.append(((FyCity)list.getAdapter().getItem(i)).Name).append(' ');
		}
		return sb.toString().trim();
	}

	/**
	 * The result intent the picker returns: a city code and a name.
	 */
	private static Intent county(String code, String name)
	{
		return new Intent().putExtra("code", code).putExtra("name", name);
	}

	@Test
	public void editsDeletesAddsOnceSavesAndReturnsOne() throws Exception
	{
		ActivityController<WeatherCityManager> controller = Robolectric.buildActivity(WeatherCityManager.class).setup();
		WeatherCityManager manager = controller.get();
		ListView list = (ListView)manager.findViewById(R.id.citylist);
		// Lays out the list's rows so that getChildAt can find them; this is repeated after each
		// change.
		shadowOf(list).populateItems();
		// With nothing saved yet, the default two cities are shown.
		assertEquals("北京 潍坊", names(list));
		// Delete buttons stay hidden until edit mode.
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.delbtn).getVisibility());

		// A long click enters edit mode, which shows the delete buttons and adds menu item 3.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		idle();
		shadowOf(list).populateItems();
		assertNotNull(shadowOf(manager).getOptionsMenu().findItem(3));
		// Deletes the second row, leaving only 北京.
		list.getChildAt(1).findViewById(R.id.delbtn).performClick();
		idle();
		assertEquals("北京", names(list));
		// Clicking item 3 ends editing, and item 1 comes back titled 增加.
		shadowOf(manager).clickMenuItem(3);
		assertEquals("增加", shadowOf(manager).getOptionsMenu().findItem(1).getTitle());

		shadowOf(manager).clickMenuItem(1);
		// Item 1 starts the picker for a result.
		Intent picker = shadowOf(manager).getNextStartedActivityForResult().intent;
		assertEquals(SelectCityActivity.class.getName(), picker.getComponent().getClassName());
		// 北京 is already in the list, so this result adds nothing, while 青州 is added: the list
		// reads "北京 青州".
		shadowOf(manager).receiveResult(picker, 1, county("101010100", "北京"));
		shadowOf(manager).receiveResult(picker, 1, county("101120602", "青州"));
		assertEquals("北京 青州", names(list));

		// The cities are saved on pause, so a new options object reads both back.
		controller.pause();
		assertEquals(2, new FyWeatherOptions().GetOptionCities().size());
		manager.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		// Back returns result code 1 and finishes.
		assertEquals(1, shadowOf(manager).getResultCode());
		assertTrue(manager.isFinishing());
	}

	@Test
	public void theTenthCityTakesAwayAdd() throws Exception
	{
		// Nine saved cities plus one added reach ten, after which the add item is removed from the
		// menu.
		List<FyCity> nine = new ArrayList<FyCity>();
		for (int i = 0; i < 9; i++)
		{
			nine.add(new FyCity("10" + i, "C" + i));
		}
		new FyWeatherOptions().SaveOptionCities(nine);
		WeatherCityManager manager = Robolectric.buildActivity(WeatherCityManager.class).setup().get();
		shadowOf(manager).clickMenuItem(1);
		Intent picker = shadowOf(manager).getNextStartedActivityForResult().intent;
		shadowOf(manager).receiveResult(picker, 1, county("101120602", "青州"));
		assertNull(shadowOf(manager).getOptionsMenu().findItem(1));
	}

	@Test
	public void pickerWalksProvincesCitiesCountiesAndReturnsTheCounty() throws Exception
	{
		SelectCityActivity picker = Robolectric.buildActivity(SelectCityActivity.class).setup().get();
		ListView list = (ListView)picker.findViewById(R.id.areas);
		// Each level loads asynchronously, so every step waits for the list to change.
		await(() -> names(list).equals("北京 山东"));
		shadowOf(list).performItemClick(1);
		await(() -> names(list).equals(".. 济南 潍坊"));
		shadowOf(list).performItemClick(2);
		await(() -> names(list).equals(".. 潍坊 青州"));
		// At city and county levels, row 0 is "..", which goes up one level, as the back key does.
		shadowOf(list).performItemClick(0);
		await(() -> names(list).equals(".. 济南 潍坊"));
		shadowOf(list).performItemClick(2);
		await(() -> names(list).equals(".. 潍坊 青州"));
		picker.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		await(() -> names(list).equals(".. 济南 潍坊"));
		picker.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		await(() -> names(list).equals("北京 山东"));
		shadowOf(list).performItemClick(0);
		await(() -> names(list).equals(".. 北京"));
		shadowOf(list).performItemClick(1);
		await(() -> names(list).equals(".. 北京 海淀"));
		// Picking 海淀, a county, returns its code and name with result code 1 and closes the
		// picker.
		shadowOf(list).performItemClick(2);
		assertEquals(1, shadowOf(picker).getResultCode());
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals("101010200 海淀", result.getStringExtra("code") + " " + result.getStringExtra("name"));
		assertTrue(picker.isFinishing());
	}
}
