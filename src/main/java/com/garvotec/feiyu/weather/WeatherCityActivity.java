/*
 * Displays the citypage layout as its content and does nothing else itself.
 */
package com.garvotec.feiyu.weather;

import android.app.Activity;
import android.os.Bundle;

/**
 * 显示城市的天气信息
 */
public class WeatherCityActivity extends Activity
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.citypage);
	}

}
