/*
 * Provides a compound view that inflates the cityweather layout into itself and fills its text and
 * image views from a CityWeatherDetail. The constructor must run first, since it binds every view
 * field that SetCity and SetWeatherData write to. SetWeatherData shows the city, a reformatted
 * date, the province when it differs from the city, the first day's forecast and the real-time
 * readings. When the day list is empty or RealInfo is null, those views keep whatever they showed
 * before.
 */
package com.garvotec.feiyu.weather;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvotec.utils.common.CityWeatherDetail;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CityWeatherCtrl extends LinearLayout
{
	private TextView FCity = null;
	private TextView FWeather = null;
	private TextView FDate = null;
	private TextView FWind = null;
	private TextView FTemp = null;
	private TextView FRtTemp = null;
	private TextView FRtWind = null;
	private TextView FRtShidu = null;
	private TextView FRtAir = null;
	private TextView FProvince = null;
	private ImageView FWeatherIcon = null;
	/**
	 * Kept for the package name needed when the weather icon is looked up by name.
	 */
	private Context FContext = null;
	
	public CityWeatherCtrl(Context context,AttributeSet attrs)
	{
		super(context,attrs);
		
		FContext = context;
		
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.cityweather, this, true);
		
		FCity = (TextView)findViewById(R.id.city);
		FWeather = (TextView)findViewById(R.id.weather);
		FDate = (TextView)findViewById(R.id.date);
		FWind = (TextView)findViewById(R.id.wind);
		FTemp = (TextView)findViewById(R.id.temp);
		FProvince = (TextView)findViewById(R.id.province);
		FRtTemp = (TextView)findViewById(R.id.rttemp);
		FRtWind = (TextView)findViewById(R.id.rtwind);
		FRtShidu = (TextView)findViewById(R.id.rtshidu);
		FRtAir = (TextView)findViewById(R.id.rtair);
		FWeatherIcon = (ImageView)findViewById(R.id.weatherimg);
	}
	
	public void  SetCity(String city)
	{
		FCity.setText(city);
	}
	
	public void SetWeatherData(CityWeatherDetail data)
	{
		FCity.setText(data.City);
		
		String datestr = "";
		
		// DataTime must match this pattern; if parsing throws, the date view is set to an empty
		// string rather than keeping its old text.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try
		{
			Date date = sdf.parse(data.DataTime);
			SimpleDateFormat sdf1 = new SimpleDateFormat("MM月dd日 E");
			// E gives the locale's weekday name, so under a Chinese locale a name such as 星期三
			// becomes the shorter 周三.
			datestr = sdf1.format(date).replace("星期", "周");
		}
		catch (Exception ex)
		{
			
		}
		FDate.setText(datestr);
		
		if(!data.Province.equals(data.City))
		{
			FProvince.setText(data.Province);
			FProvince.setVisibility(View.VISIBLE);
		}
		else
		{
			FProvince.setVisibility(View.GONE);
		}
		
		if(data.DayInfos.size()>0)
		{
			CityWeatherDetail.CityDayInfo dayinfo = data.DayInfos.get(0);
			FWind.setText(dayinfo.Wind);
			
			FWeather.setText(dayinfo.Weather);
			FTemp.setText(dayinfo.Temp);
			
			// The icon arrives as a file name; stripping .png leaves the drawable resource name
			// used in the lookup.
			String name = dayinfo.Icon.replace(".png", "");
			int res = getResources().getIdentifier(name, "drawable", FContext.getPackageName());
			FWeatherIcon.setImageResource(res);
		}
		
		if(data.RealInfo !=null)
		{
			FRtTemp.setText(String.format("%s℃", data.RealInfo.Temp));
			FRtWind.setText(data.RealInfo.Wind);
			FRtShidu.setText(String.format("湿度:%s", data.RealInfo.Shidu));
			FRtAir.setText(String.format("空气质量:%s", data.RealInfo.AQI));
		}
	}
}
