/*
 * Shared event names and the refresh interval used across the weather app.
 */
package com.garvotec.utils.common;

public class WeatherConsts {
  public static final String DataReceivedEvent = "DataReceived";
  public static final String RefreshDataEvent = "FyRefreshDatas";	
  /**
   * 1000 ms × 60 × 10 = 600,000 ms, or ten minutes.
   */
  public static final long FUpdateInterval = 1000 * 60 * 10;	
  public static final String HasNewVersionEvent = "FyHasNewVer";
  public static final String WeatherAppStartEvent = "FyWeatherAppStart";
  public static final String BeginUpdateDataEvent = "BeginUpdateData";
}
