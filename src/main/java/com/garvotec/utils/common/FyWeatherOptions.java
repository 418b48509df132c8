/*
 * Stores the user's city list in the app's default shared preferences, as a JSON array of code and
 * name objects under the key "cities", and reads it back. Saving replaces the whole stored list.
 * Reading falls back to two built-in cities when nothing usable comes back, so the returned list
 * is never empty.
 */
package com.garvotec.utils.common;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garvotec.feiyu.weather.FeiYuWeatherApp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FyWeatherOptions
{
	private SharedPreferences FOptions = null;
	
	public FyWeatherOptions()
	{
		FOptions = PreferenceManager.getDefaultSharedPreferences(FeiYuWeatherApp.GetInstance());
	}
	
	public void SaveOptionCities(List<FyCity> cities)
	{
		JSONArray saveobj = new JSONArray();
		
		for (FyCity c : cities)
		{
			JSONObject obj = new JSONObject();
			
			try
			{
				obj.put("code", c.Code);
				obj.put("name", c.Name);
			}
			catch(Exception err){}
			
			saveobj.put(obj);
		}
		
		// commit writes synchronously, so a read straight after this sees the new list.
		FOptions.edit().putString("cities", saveobj.toString()).commit();
	}
	
	public List<FyCity> GetOptionCities()
	{
		List<FyCity> citylist = new ArrayList<FyCity>();
		
		String cities = FOptions.getString("cities", null);
		
		if (cities != null)
		{
			try
			{
				JSONArray saveobj = new JSONArray(cities);
				
				// A bad entry throws into the outer catch and stops the loop, but cities added
				// before it are kept.
				for (int i = 0; i < saveobj.length(); i++)
				{
					JSONObject obj = saveobj.getJSONObject(i);
					
					FyCity city = new FyCity(obj.getString("code"), obj.getString("name"));
					
					citylist.add(city);
				}
			}
			catch(Exception err){}
		}
		
		// Covers a missing key, unparsable JSON and an empty stored array alike.
		if (citylist.size() == 0)
		{
			citylist.add(new FyCity("101010100", "北京"));
			citylist.add(new FyCity("101120601", "潍坊"));
		}
		
		return citylist;
	}
}
