/*
 * A started service that keeps a SignalR hub connection open and turns server pushes into system
 * notifications. The constructor builds the shared static connection and subscribes to the hub's
 * "OnMessage" event. onStartCommand starts the connection on a background thread and sends locale,
 * version and device headers. A message is shown only when its language matches the device's
 * language group and AppUtils reports its key as new. A closed connection schedules a repeating
 * restart broadcast, and onDestroy cancels any pending start and stops the connection.
 */
package com.garvotec.feiyu.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.garvotec.feiyu.weather.AppUtils;
import com.garvotec.feiyu.weather.FeiYuWeatherApp;
import com.garvotec.feiyu.weather.R;
import com.garvotec.feiyu.weather.TommPackageInfo;
import com.garvotec.feiyu.weather.WeatherMainActivity;

import java.util.Locale;

import microsoft.aspnet.signalr.client.ConnectionState;
import microsoft.aspnet.signalr.client.SignalRFuture;
import microsoft.aspnet.signalr.client.hubs.HubConnection;
import microsoft.aspnet.signalr.client.hubs.HubProxy;
import microsoft.aspnet.signalr.client.hubs.SubscriptionHandler5;
import microsoft.aspnet.signalr.client.transport.ServerSentEventsTransport;

public class FYPushService extends Service {

	public FYPushService(){
		super();
		initHub();
	}
	
	/**
	 * onStartCommand reassigns this to carry the app name as a prefix, so logs written before the
	 * first start use the plain tag.
	 */
	private static String logTag = "pushmsg";	
	private static HubConnection connection = null;
	private static SignalRFuture<Void> startFuture = null;
	private static HubProxy hubProxy = null;
	private Handler handler = new Handler();
	
	private void initHub(){
		connection = new HubConnection("http://push.example/signalr");
		// Every close of the connection, for any reason, schedules the restart alarm.
		connection.closed(new Runnable(){

			@Override
			public void run() {
				Log.e(logTag, "hub closed.");
				scheduleRestart();
			}			
		});
		hubProxy = connection.createHubProxy("fYWeatheHub");
		hubProxy.removeSubscription("OnMessage");
		// The five String.class arguments tell the client how to read the five message parameters,
		// in order: language, key, title, body, command.
		hubProxy.on("OnMessage", 
				new SubscriptionHandler5<String, String, String, String, String>(){
			@Override			
			public void run(String lang, String key, String title, String body, String command) {
				this.handleMessage(lang, key, title, body, command);
			}
			
			public void handleMessage(String lang, String key, String title, String body, String command){
				Log.e(logTag, "received message.");
				// lang must exactly equal one of the three codes getLanguageCode can return. The
				// key is saved before the notification is built, so a repeated key is shown only
				// once.
				if(getLanguageCode().equals(lang)){
					if(AppUtils.isNewMessage(key)){
						AppUtils.saveMessage(key);
						showNotification(title, body, command);
					}
				}
			}
		}, String.class, String.class, String.class, String.class, String.class);
	}
	
	private void scheduleRestart(){
		AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent("FYAppStart");
		// FLAG_CANCEL_CURRENT together with the cancel call replaces any earlier alarm, so
		// repeated closes leave one schedule: the first broadcast comes 10 seconds from now and
		// then one follows every minute, waking the device.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 
				PendingIntent.FLAG_CANCEL_CURRENT);
		mgr.cancel(pendingIntent);
		mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
				SystemClock.elapsedRealtime() + 10*1000, 1*60*1000, pendingIntent);
	}
	
	/**
	 * synchronized so that overlapping start requests don't call connection.start together; it
	 * returns early when already connected. get() blocks this background thread until the connect
	 * succeeds or fails, and a failure is only logged.
	 */
	private synchronized void startHub(){
		Log.e(logTag, "starting hub...");
		if(connection.getState() == ConnectionState.Connected){
			Log.e(logTag, "already connected.");
			return;
		}
		Locale locale = Locale.getDefault();
		// Example: a default locale of zh_CN gives "ZH-CN" and en_US gives "EN-US".
		String langCode = locale.toString().toUpperCase().replace("_", "-");

		connection.getHeaders().put("Accept-Language", langCode);
		connection.getHeaders().put("ClientVer", TommPackageInfo.GetVersion(FeiYuWeatherApp.GetInstance()));
		connection.getHeaders().put("ClientImei", TommPackageInfo.GetImei());

		startFuture = 
				connection.start(new ServerSentEventsTransport(connection.getLogger()));
		try{
			startFuture.get();
			Log.e(logTag, "push hub connected.");
		}catch(Exception e){
			Log.e(logTag, "error on connect.");
			e.printStackTrace();
		}

	}	
	
	private String getLanguageCode(){
		// Example: the locale string "zh_TW_#Hant" becomes "ZH-TW-#HANT", which contains "ZH-TW",
		// so the result is "ZH-TW"; every locale outside the three Chinese regions maps to
		// "EN-US".
		String langCode = Locale.getDefault().toString().replace("_", "-").toUpperCase();
		if(langCode.contains("ZH-CN")) 
			return "ZH-CN";
		else
			if(langCode.contains("ZH-TW") || langCode.contains("ZH-HK"))
				return "ZH-TW";
			else 
				return "EN-US";
	}

    public void showNotification(String title, String message, String command) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, WeatherMainActivity.class);
        intent.putExtra("command", command);

        // Using the current time as both the request code and the notification id gives each push
        // its own notification and its own PendingIntent, so earlier notifications keep their own
        // command extras.
        int id = (int) System.currentTimeMillis();
        PendingIntent contentIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String msgTitle = title;

        if(TextUtils.isEmpty(title)) msgTitle = getString(R.string.app_name); 

        Notification notification = 
        		new Notification.Builder(this)
        		.setContentTitle(msgTitle)
        		.setContentText(message)
        		.setSmallIcon(R.drawable.feiyuweather)
        		.setAutoCancel(true)
        		.setContentIntent(contentIntent)
        		.setDefaults(Notification.DEFAULT_SOUND)
        		.build();
        notification.defaults = Notification.DEFAULT_SOUND;
        
        nm.notify(id, notification);
    }
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}	
	
	@Override
	public void onDestroy() {
		if(startFuture != null) startFuture.cancel();
		connection.stop();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		logTag = String.format("%s.pushmsg", getString(R.string.app_name));
		Log.e(logTag, "onStartCommand.");
		AsyncTask.execute(new Runnable(){
			@Override
			public void run() {
				startHub();
			}			
		});
		super.onStartCommand(intent, Service.START_STICKY, startId);
		return START_STICKY;
	}
}
