/*
 * Downloads weather data for the cities chosen in FyWeatherOptions, parses the JSON reply into
 * CityWeatherDetail objects and publishes them through static fields that WeatherWidget reads.
 * Each start command resets the retry counter and calls GetWeatherData, which broadcasts a begin
 * event and starts an asynchronous download. The OnDownloadStringEvent listener parses the reply,
 * stores the list and its time, broadcasts a received event and stops the service. A null or empty
 * reply triggers another download, up to five attempts in all.
 */
package com.garvotec.feiyu.weather;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.garvotec.utils.common.CityWeatherDetail;
import com.garvotec.utils.common.FyCity;
import com.garvotec.utils.common.FyWeatherOptions;
import com.garvotec.utils.http.ITommEvent;
import com.garvotec.utils.http.TTommHttpDownloader;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherService extends Service {
	
	/**
	 * String.format puts the whole JSON text built in GetWeatherData, holding the city codes and
	 * the IMEI, into the a parameter.
	 */
	private static String FGetDataUrl="http://data.example/weatherapi.ashx?f=GetWeatherData&a=%s";
	
	/**
	 * Read by WeatherWidget to draw the widget; it is null until the first parse that yields at
	 * least one city, and only a non-empty list replaces it.
	 */
	public static List<CityWeatherDetail> FCurrWeatherData=null;
	/**
	 * Milliseconds; it is set after every array that parses without error, even an empty one, and
	 * WeatherWidget logs the data's age from it.
	 */
	public static long FLastDataTime=0L;
	
	/**
	 * Counts failed downloads since the last start command.
	 */
	private int FTryTimes=0;
	private Handler FHandler=new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	//开始获取数据
	private void GetWeatherData(){
		// Sent before every request, retries included, so receivers can show that an update is
		// running.
		SendDataEvent2Activity(true);
		TTommHttpDownloader down=new TTommHttpDownloader();
		down.AddTommEventListener(new OnDownloadStringEvent());
		JSONObject obj=new JSONObject();
		FyWeatherOptions options=new FyWeatherOptions();
		

		FeiYuWeatherApp.WriteLog("Downloading data....");
		List<FyCity> ctlist=options.GetOptionCities();
		// If building the JSON fails, the exception is swallowed and the request is sent with
		// whatever fields were already added.
		try{
			JSONArray ctarr=new JSONArray();
			for (FyCity c:ctlist){
				ctarr.put(c.Code);
			}
			obj.put("codes", ctarr);
			obj.put("imei",TommPackageInfo.GetImei());
		}catch (Exception e){
			
		}
		
		String args=obj.toString();
		String url=String.format(FGetDataUrl,args);
		// Returns at once; the result arrives through the OnDownloadStringEvent registered above.
		down.DownloadStringAsync(url,null,null);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Reset so that each start command gets a fresh five attempts.
		FTryTimes=0;
		GetWeatherData();
		return super.onStartCommand(intent, flags, startId);
	}
	
	//通知Activity开始更新数据或数据已接收
	private void SendDataEvent2Activity(boolean isbegin){
		Intent intent=new Intent(isbegin?"BeginUpdateData":"DataReceived");
		sendBroadcast(intent);
	}
	
	//从网上下载数据事件
	private class OnDownloadStringEvent implements ITommEvent{
		@Override
		public String GetEventArgType() {
			// The event is matched by simple class name, and OnGetEvent casts on that basis.
			return TTommHttpDownloader.TOnDownloadStringComplete.class.getSimpleName();
		}

		@Override
		public void OnGetEvent(Object sender, EventObject e) {
			TTommHttpDownloader.TOnDownloadStringComplete arg=(TTommHttpDownloader.TOnDownloadStringComplete)e;
			String data=arg.GetResult();
			FeiYuWeatherApp.WriteLog("Get data,try to parse...");
			// Only a null or empty reply counts as a download failure and is retried; a parse
			// error is logged and ends the service with no retry.
			if (data!=null && !data.equals("")){
				List<CityWeatherDetail> list=new ArrayList<CityWeatherDetail>();
				try{
					JSONArray cwdatas=new JSONArray(data);
					for (int i=0;i<cwdatas.length();i++){
						JSONObject cwobj=cwdatas.getJSONObject(i);
						CityWeatherDetail cwd=new CityWeatherDetail();
						cwd.City=cwobj.getString("City");
						cwd.Clothes=cwobj.getString("Clothes");
						cwd.Code=cwobj.getString("CityCode");
						// Turns a T-separated date-time into a space-separated one.
						cwd.DataTime=cwobj.getString("DataTime").replace('T', ' ');
						cwd.Photo=cwobj.getString("Photo");
						cwd.Province=cwobj.getString("Province");
						// Coordinates and station are optional (default 0 and empty), but a
						// missing getString field throws and aborts the parse of the whole array.
						cwd.Longitude=(float)cwobj.optDouble("Longitude",0);
						cwd.Latitude=(float)cwobj.optDouble("Latitude",0);
						cwd.StationId=cwobj.optString("StationId","");
						//解析Realinfo部分
						if (cwobj.has("RealInfo")){
							JSONObject realobj=cwobj.getJSONObject("RealInfo");
							cwd.RealInfo=new CityWeatherDetail.CityRealInfo();
							cwd.RealInfo.AQI=realobj.getInt("AQI");
							cwd.RealInfo.Shidu=realobj.getString("Shidu");
							cwd.RealInfo.Temp=realobj.getString("Temp");
							cwd.RealInfo.Wind=realobj.getString("Wind");
						}
						//解析DayInfo部分
						if (cwobj.has("DayInfo")){
							JSONArray dayinfo=cwobj.getJSONArray("DayInfo");
							for (int j=0;j<dayinfo.length();j++){
								CityWeatherDetail.CityDayInfo cdi=new CityWeatherDetail.CityDayInfo();
								JSONObject dayobj=dayinfo.getJSONObject(j);
								cdi.Date=dayobj.getString("Date").replace('T', ' ');
								cdi.Icon=dayobj.getString("Icon");
								cdi.Temp=dayobj.getString("Temp");
								cdi.Weather=dayobj.getString("Weather");
								cdi.Wind=dayobj.getString("Wind");
								cwd.DayInfos.add(cdi);
							}
						}
						list.add(cwd);
					}
					FLastDataTime=System.currentTimeMillis();
					// An empty array keeps the previous data and sends no received broadcast.
					if (list.size()>0){
						FeiYuWeatherApp.WriteLog("Parse data ok, send to UI.");
						FCurrWeatherData=list;
						SendDataEvent2Activity(false);
					}
				}catch (Exception err){
					FeiYuWeatherApp.WriteLog(String.format("Parse data error, %s", err.getMessage()));
				}
			}else{
				// The count is logged before the increment, so the first failure logs 0. After the
				// fifth failure FTryTimes is 5, which is not below 5, so control falls through to
				// stopSelf.
				FeiYuWeatherApp.WriteLog(String.format("Download data error, retry %d times.",FTryTimes));
				FTryTimes++;
				if (FTryTimes<5){
					GetWeatherData();
					// The return skips stopSelf so that the service stays alive while the retry
					// runs.
					return;
				}
			}
			// Reached after a success, after a parse error, or after the last failed attempt.
			stopSelf();
		}
	}


}
