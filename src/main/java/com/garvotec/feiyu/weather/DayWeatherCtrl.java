/*
 * Provides one compact forecast cell: the dayweather layout is inflated into this view, and each
 * setter updates one part of it (icon, date, weather text or temperature) in any order after
 * construction.
 */
package com.garvotec.feiyu.weather;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DayWeatherCtrl extends  LinearLayout
{
	private ImageView FImage = null;
	private TextView FDate = null;
	private TextView FWeather = null;
	private TextView FTemp = null;
	private Context FContext = null;

	public DayWeatherCtrl(Context context,AttributeSet attrs)
	{
		super(context,attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.dayweather, this, true);
		
		FContext = context;
		
		FImage = (ImageView)findViewById(R.id.icon);
		FDate = (TextView)findViewById(R.id.week);
		FWeather = (TextView)findViewById(R.id.weather);
		FTemp = (TextView)findViewById(R.id.temp);
	}
	
	public void SetIcon(String icon)
	{
		// A trailing .png is removed so the file name matches the drawable resource name.
		String name = icon.replace(".png", "");
		int res = getResources().getIdentifier(name, "drawable", FContext.getPackageName());
		FImage.setImageResource(res);
	}
	
	/**
	 * Parses the yyyy-MM-dd HH:mm:ss form and shows the day of month plus the weekday, with 星期
	 * shortened to 周; an unparsable date blanks the view.
	 */
	public void SetDate(String date)
	{
		String datestr = "";
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try
		{
			Date thedate = sdf.parse(date);
			SimpleDateFormat sdf1 = new SimpleDateFormat("dd日E");
			datestr = sdf1.format(thedate).replace("星期", "周");
		}
		catch (Exception ex)
		{
			
		}
		
		FDate.setText(datestr);
	}
	
	public void SetWeather(String weather)
	{
		FWeather.setText(weather);
	}
	
	public void SetTemp(String temp)
	{
		FTemp.setText(temp);
	}
}
