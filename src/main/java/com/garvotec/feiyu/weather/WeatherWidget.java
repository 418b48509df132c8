/*
 * Draws the home-screen widget from WeatherService.FCurrWeatherData, showing up to four cities,
 * each with an AQI category, a coloured box, weather, wind and temperature. onUpdate redraws
 * through UpdateWidgets and then attaches a click intent that opens WeatherMain. UpdateWidgets
 * hides boxes 2 to 4 and fills one box per city through SetViewColors, which finds view ids by
 * building names such as "city"+index. When FyWeatherCommon reports that the data needs updating,
 * UpdateWidgets also broadcasts a refresh request. ShowUpdating sends a layout with only a status
 * message set.
 */
package com.garvotec.feiyu.weather;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.garvotec.utils.common.CityWeatherDetail;
import com.garvotec.utils.common.FyWeatherCommon;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WeatherWidget extends AppWidgetProvider {

	DateFormat df=new SimpleDateFormat("hh:mm:ss");
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// UpdateWidgets pushes the full layout first; the partial update that follows only adds
		// the click handler, so the drawn text is kept.
		UpdateWidgets();
		RemoteViews views = new RemoteViews(FeiYuWeatherApp.GetInstance().getPackageName(), R.layout.aqimain);
		
		//创建一个Intent
        Intent intent = new Intent(context,WeatherMain.class);
        //Creates a pending intent for the main Activity.
        PendingIntent pendingIntent=PendingIntent.getActivity(context,0,intent,PendingIntent.FLAG_CANCEL_CURRENT);
		views.setOnClickPendingIntent(R.id.airbox, pendingIntent);
		appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views);
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
	/**
	 * updateAppWidget replaces the whole layout, so every view except the status text shows its
	 * layout default until UpdateWidgets runs again.
	 */
	public static void ShowUpdating(){
		RemoteViews views = new RemoteViews(FeiYuWeatherApp.GetInstance().getPackageName(), R.layout.aqimain);
		views.setTextViewText(R.id.updatetime, "正在更新数据...");
		AppWidgetManager awg=AppWidgetManager.getInstance(FeiYuWeatherApp.GetInstance());
		awg.updateAppWidget(new ComponentName(FeiYuWeatherApp.GetInstance(), WeatherWidget.class), views);
	}
	
	public static void UpdateWidgets(){
		//更新桌面控件 最多按城市显示4个
		RemoteViews views = new RemoteViews(FeiYuWeatherApp.GetInstance().getPackageName(), R.layout.aqimain);
		// With no data, the untouched layout is sent and shows its defaults.
		if (WeatherService.FCurrWeatherData!=null){
			Resources res=FeiYuWeatherApp.GetInstance().getResources();
			//view box2到box4 隐藏
			for (int i=1;i<4;i++){
				int boxid=res.getIdentifier("box"+(i+1), "id", FeiYuWeatherApp.GetInstance().getPackageName());
				views.setViewVisibility(boxid,View.GONE);
			}
			// Placeholders for box 1, overwritten when the list holds at least one city.
			views.setTextViewText(R.id.aqiname1, "获取数据中...");
			views.setTextViewText(R.id.aqivalue1, "");
			views.setTextViewText(R.id.city1, "");
			
			for (int i=0;i<WeatherService.FCurrWeatherData.size();i++){
				// The layout has only boxes 1 to 4, so cities beyond the fourth are skipped.
				if (i>=4) break;
				CityWeatherDetail cwd=WeatherService.FCurrWeatherData.get(i);
				String weather="";
				String wind="";
				String temp="";
				int aqi=0;
				// The first DayInfo entry supplies the weather text; without RealInfo the AQI
				// stays 0, which falls in the lowest band.
				if (cwd.DayInfos.size()>0){
					weather=cwd.DayInfos.get(0).Weather;
				}
				if (cwd.RealInfo!=null){
					wind=cwd.RealInfo.Wind;
					temp=String.format("%s°C",cwd.RealInfo.Temp);
					aqi=cwd.RealInfo.AQI;
				}
				// index is 1-based to match view names such as city1 and box1.
				SetViewColors(res,views,i+1,cwd.City,weather,wind,temp,aqi,cwd.UpdateTime);
			}
		}
		// Before the first parse FLastDataTime is 0, so the logged age is the number of seconds
		// since the epoch.
		FeiYuWeatherApp.WriteLog(String.format("Last data update time: %d seconds ago.", (System.currentTimeMillis()-WeatherService.FLastDataTime)/1000));
		if (FyWeatherCommon.IsNeedUpdateData()){
			FeiYuWeatherApp.WriteLog("No data or data timeout while updating widget, try to get data...");
			// The broadcast does not wait for new data, so this pass still draws the current list.
			Intent intent=new Intent("FyRefreshDatas");
			FeiYuWeatherApp.GetInstance().sendBroadcast(intent);
		}
		
		// The ComponentName covers every placed instance of this widget.
		AppWidgetManager awg=AppWidgetManager.getInstance(FeiYuWeatherApp.GetInstance());
		awg.updateAppWidget(new ComponentName(FeiYuWeatherApp.GetInstance(), WeatherWidget.class), views);
	}
	
	//设置view的颜色和文本
	private static void SetViewColors(Resources res,RemoteViews views,int index,String city,String weather,String wind,String temp,int aqi,Date time){
		String fgcolor="#ffffff";
		String aqname;
		int boxres;
		// Worked example: aqi 120 is above 100 and at most 150, so it gets band 3, drawable
		// aqibox3 and white text. Only the 51 to 100 band uses black text; values at or below 0
		// land in band 1 and values above 300 in band 6.
		if (aqi<=50){
			aqname="优";
			boxres=1;
		}else if (aqi>50 && aqi<=100){
			fgcolor="#000000";
			aqname="良";
			boxres=2;
		}else if (aqi>100 && aqi<=150){
			aqname="轻度污染";
			boxres=3;
		}else if (aqi>150 && aqi<=200){
			aqname="中度污染";
			boxres=4;
		}else if (aqi>200 && aqi<=300){
			aqname="重度污染";
			boxres=5;
		}else{
			aqname="严重污染";
			boxres=6;
		}
		
		// getIdentifier returns 0 when no resource has the built name.
		int citynameid=res.getIdentifier("city"+index, "id", FeiYuWeatherApp.GetInstance().getPackageName());
		int aqinameid=res.getIdentifier("aqiname"+index, "id", FeiYuWeatherApp.GetInstance().getPackageName());
        int aqivalueid=res.getIdentifier("aqivalue"+index, "id", FeiYuWeatherApp.GetInstance().getPackageName());
        int boxid=res.getIdentifier("box"+index, "id", FeiYuWeatherApp.GetInstance().getPackageName());
        int boxresid=res.getIdentifier("aqibox"+boxres, "drawable", FeiYuWeatherApp.GetInstance().getPackageName());
        int weatherid=res.getIdentifier("aqiweather"+index, "id", FeiYuWeatherApp.GetInstance().getPackageName());
        int windid=res.getIdentifier("aqiwind"+index, "id", FeiYuWeatherApp.GetInstance().getPackageName());
        int tempid=res.getIdentifier("aqitemp"+index, "id", FeiYuWeatherApp.GetInstance().getPackageName());
        
        //设置颜色
        views.setInt(boxid, "setBackgroundResource", boxresid);
        views.setTextColor(citynameid, Color.parseColor(fgcolor));
        views.setTextColor(aqinameid, Color.parseColor(fgcolor));
        views.setTextColor(aqivalueid, Color.parseColor(fgcolor));
        views.setTextColor(weatherid, Color.parseColor(fgcolor));
        views.setTextColor(windid, Color.parseColor(fgcolor));
        views.setTextColor(tempid, Color.parseColor(fgcolor));
        
        //设置文本
        views.setTextViewText(citynameid, city);
        views.setTextViewText(aqinameid, aqname);
        views.setTextViewText(aqivalueid, String.format("%s",aqi));
        // Trailing commas join weather, wind and temperature into one line; when a value is empty,
        // only the comma shows.
        views.setTextViewText(weatherid,weather + ",");
        views.setTextViewText(windid,wind + ",");
        views.setTextViewText(tempid,temp);
        
        //设置控件显示出来
        views.setViewVisibility(boxid, View.VISIBLE);
        
		// updatetime is a single view shared by all boxes, so the last city drawn decides the time
		// shown.
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.");
		String updatetime="数据更新于" + sdf.format(time);
		views.setTextViewText(R.id.updatetime, updatetime);
	}

}
