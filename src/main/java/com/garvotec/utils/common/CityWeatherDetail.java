/*
 * Plain data holder for one city's weather, with city-level fields, an optional real-time reading
 * and a list of per-day entries. Fields start as empty strings, zero, null or an empty list until
 * something fills them.
 */
package com.garvotec.utils.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CityWeatherDetail {
	public String City = "";
	public String Code = "";
	public String Clothes = "";
	public String DataTime = "";
	public String Photo =null;
	public String Province = "";
	public CityRealInfo RealInfo = null;
	public List<CityDayInfo> DayInfos = new ArrayList<CityDayInfo>();
	/**
	 * Set to the moment the object is built, not when its weather fields are filled.
	 */
	public Date UpdateTime = new Date();
	/**
	 * Where the city's rain station is; 0 and "" when the feed names none.
	 */
	public float Longitude = 0;
	public float Latitude = 0;
	public String StationId = "";
	
	public static class CityRealInfo {
		public int AQI = 0;
		public String Shidu = "";
		public String Temp = "";
		public String Wind = "";
		
	}
	
	public static class CityDayInfo {
		public String Date = "";
		public String Icon = "";
		public String Temp = "";
		public String Weather = "";
		public String Wind = "";
		
	}
}
