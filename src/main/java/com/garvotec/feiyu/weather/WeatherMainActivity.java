/*
 * The main screen: a ViewPager holding one embedded WeatherCityActivity page for each configured
 * city plus a final about page, kept in step with a TabHost. Weather data lives in
 * WeatherService.FCurrWeatherData. The activity starts and refreshes that data by broadcast and
 * redraws every page when a "DataReceived" broadcast arrives, pairing pages and records by
 * position. Each city page also shows live rain text fetched over HTTP, cached for five minutes in
 * the TextView's tag and reloaded by a timer, on data updates and on tap. It also checks for app
 * updates, runs commands carried by the launching intent, and needs two back presses to exit.
 */
package com.garvotec.feiyu.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.garvotec.core.data.AppStatus;
import com.garvotec.feiyu.update.UpdateChecker;
import com.garvotec.feiyu.util.Launcher;
import com.garvotec.utils.common.CityWeatherDetail;
import com.garvotec.utils.common.FyCity;
import com.garvotec.utils.common.FyWeatherCommon;
import com.garvotec.utils.common.FyWeatherOptions;
import com.garvotec.utils.http.ITommEvent;
import com.garvotec.utils.http.TTommHttpDownloader;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class WeatherMainActivity extends Activity implements 
View.OnClickListener, UpdateChecker.Listener{
    /**
     * Time of the last back press that showed the exit prompt; 0 means there has been none yet.
     */
    private long lastBackPressTime = 0;

    private FyWeatherOptions cityStore = null;
    
    private ViewPager pager = null;
    private LocalActivityManager activityManager = null;
    /**
     * Page views in display order: one for each city from cityStore, then the about page.
     * updateViews and refreshRainInfo pair entry i with the i-th weather record.
     */
    private List<View> pages = new ArrayList<View>();
    private UpdateChecker updateChecker = null;
    /**
     * Runs refreshRainInfo every five minutes; onDestroy cancels it.
     */
    private Timer rainTimer = null;
    
    /**
     * Created on the UI thread; broadcast receivers and HTTP callbacks post their view work
     * through it.
     */
    public Handler handler = new Handler();
    /**
     * Registered in onCreate for "DataReceived" and "BeginUpdateData" and unregistered in
     * onDestroy; both actions only post UI changes.
     */
    public BroadcastReceiver dataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			FeiYuWeatherApp.WriteLog("Received broadcast, action=" + intent.getAction());
			
			if(intent.getAction().equals("DataReceived")){
				handler.post(new Runnable(){
					@Override
					public void run() {
						updateViews();
					}						
				});
			} else if(intent.getAction().equals("BeginUpdateData")){
				handler.post(new Runnable(){
				@Override
				public void run() {
					TextView dataUpdateTextView = (TextView)findViewById(R.id.dataupdatetime);
					// Shows an "updating data" status until the next DataReceived redraw replaces
					// it with the update time.
					dataUpdateTextView.setText("正在更新数据...");
				}				
				});
			}
		}    	
    };
    
    /**
     * The name is the local manager's id for the child activity; buildTabs passes the city code or
     * "about".
     */
    private View embedActivity(String name, Intent intent){
    	return activityManager.startActivity(name, intent).getDecorView();
    }
     
    /**
     * Cache entry stored as the rain TextView's tag; the saved coordinates and station let a tap
     * reload the same place.
     */
    public static class RainInfo {
        public long timestamp;
        public String text;
        public String stationId;
        public float lat;
        public float lon;
    }
    
    /**
     * Shows a loading placeholder first. A cached result younger than 300000 ms is shown again
     * with no request; a 0 coordinate or an empty station id shows an unsupported-city message;
     * otherwise an async request is sent. Example: a tag stamped 4 minutes ago reuses its text,
     * while one stamped 6 minutes ago starts a new download.
     */
    private void loadRainInfo(final TextView textview, final float lon, final float lat, final String stationId){       
        final RainInfo info = (RainInfo)textview.getTag();
        textview.setText("加载中....");
        if(info != null &&
           System.currentTimeMillis() - info.timestamp < 5 * 60 * 1000){
            // don't load 
            textview.setText(info.text);
        }
        else {  
            if(lon == 0 || lat == 0 || TextUtils.isEmpty(stationId)){
                textview.setText("实时雨情: 此城市暂不支持。");
            } else {
	            // load rain info
	            TTommHttpDownloader client = new TTommHttpDownloader();
	            Map<String, String> headers = new HashMap<String, String>();
	            headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
	            headers.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.2987.133 Safari/537.36");
	            headers.put("Accept-Language", "zh-CN,zh;q=0.8");
	            client.AddTommEventListener(new ITommEvent(){
	                
	                @Override
	                public void OnGetEvent(Object sender, EventObject args) {
	                    // process response
	                    TTommHttpDownloader.TOnDownloadStringComplete arg = (TTommHttpDownloader.TOnDownloadStringComplete)args;
	                    String result = arg.GetResult();
	                    try{
	                        JSONObject obj = new JSONObject(result);
	                        final String text = "实时雨情: " + obj.getString("msg") + "。";
	                        handler.post(new Runnable(){
	                            @Override
	                            public void run(){
	                                RainInfo info = new RainInfo();
	                                info.lon = lon;
	                                info.lat = lat;
	                                info.stationId = stationId;
	                                info.timestamp = System.currentTimeMillis();
	                                info.text = text;
	                                textview.setText(text);
	                                textview.setTag(info);
	                            }
	                        });
	                    }catch(Exception e){
	                        handler.post(new Runnable(){
	                            @Override
	                            public void run(){
	                                textview.setText("加载失败.");
	                            }
	                        });
	                    }
	                }
	
					@Override
					public String GetEventArgType() {
						return TTommHttpDownloader.TOnDownloadStringComplete.class.getSimpleName();
					}
	                
	            });
	            // The query takes latitude first and then longitude, the reverse of this method's
	            // parameter order; the floats are formatted with %s.
	            client.DownloadStringAsync(String.format(
	                    "http://d3.weather.com.cn/webgis_rain_new/webgis/minute?lat=%s&lon=%s&stationid=%s",lat, lon, stationId), null, headers);
            }
        }
    }
    
    /**
     * Shares the latest version string with other components through the "FyHasNewVer" broadcast.
     */
    private void broadcastNewVersion(String newVer){
    	Intent intent= new Intent("FyHasNewVer");
    	intent.putExtra("ver", newVer);
    	sendBroadcast(intent);
    }
 
    /**
     * The negative button carries the upgrade action and the positive button only dismisses. An
     * exception from show() is ignored, in which case no dialog appears.
     */
    private void showUpgradeDialog(final String ver, final String info, final String url){
    	AlertDialog.Builder builder =
    			new AlertDialog.Builder(this);
    	builder.setNegativeButton(R.string.upgrade, new DialogInterface.OnClickListener(){
    		@Override
			public void onClick(DialogInterface dialog, int which) {
				openUrl(url);
			}    		
    	});
    	builder.setPositiveButton(R.string.notnow, null);
    	builder.setTitle(R.string.newversion);
    	builder.setMessage(String.format(getString(R.string.newverinfo), ver, info));
    	try{
    		builder.show();
    	} catch(Exception e){}
    }
    
    /**
     * Only http and https URLs start a viewer; any other scheme is ignored without notice.
     */
    private void openUrl(String url) {
		Uri uri = Uri.parse(url);
		if(uri != null && (url.startsWith("http://") || url.startsWith("https://"))){
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

	/**
	 * Walks the weather records and pages side by side and stops when either list runs out.
	 */
	private void refreshRainInfo(){
        if(WeatherService.FCurrWeatherData == null) return;
        int index = 0;
        for(CityWeatherDetail weatherData : WeatherService.FCurrWeatherData){
            if(index >= pages.size()) break;
            View pageView = pages.get(index);
            loadRainInfo((TextView)pageView.findViewById(R.id.raininfo), 
                    weatherData.Longitude, weatherData.Latitude, weatherData.StationId);
            index ++;
        }
    }
    
    /**
     * The result comes back through onUpdateAvailable, since this activity is the checker's
     * listener.
     */
    private void checkVersion(){
    	updateChecker.check(UpdateRequest.create(FeiYuWeatherApp.GetInstance()));
    }

    /**
     * Commands have the form "verb:argument". Example: "checkver:" splits into two parts and
     * starts an update check, while "checkver" alone has one part and is ignored. The command
     * extra is blanked right after it is read, so the same command runs once. Intents from the
     * widget are skipped, and any exception is swallowed.
     */
    private void handleCommand(){
    	try{
			if(this.getIntent().getBooleanExtra("IsFromWidget", false)) return;
	        String cmd = getIntent().getStringExtra("command");
	        getIntent().putExtra("command", "");
	        if(TextUtils.isEmpty(cmd)) return;
	        
	        String[] contents = cmd.split(":", -1);
	        if(contents.length < 2) return;
	        if(contents[0].equals("openurl")){
	            // Everything after the verb becomes the argument, so a URL's own colons survive
	            // the split done above.
	            cmd = cmd.replace("openurl:", "").trim();
	            openUrl(cmd);
	        } else if(contents[0].equals("checkver")){	        	    
	        	checkVersion();
	        } else if(contents[0].equals("runapp")){
                cmd = cmd.replace("runapp:", "").trim();
                Launcher.runApp(this, cmd);
	        }
    	}catch(Exception e){}
    }
    
    private void sendDataReceived(){
    	sendBroadcast(new Intent("DataReceived"));
    }
    
    /**
     * Rebuilds the pages from the stored city list. Each city gets an embedded WeatherCityActivity
     * keyed by its city code, with its name set and a clickable rain line handled by onClick, and
     * the about page always comes last. Both onCreate and onActivityResult call it.
     */
    private void buildTabs() {
    	pages.clear();
    	List<FyCity> citylist = cityStore.GetOptionCities();
    	for(FyCity cityinfo : citylist){
        	Intent intent = new Intent(this, WeatherCityActivity.class);
        	View pageView = embedActivity(cityinfo.Code, intent);
        	((CityWeatherCtrl)pageView.findViewById(R.id.cityinfo)).SetCity(cityinfo.Name);
    		pageView.findViewById(R.id.raininfo).setClickable(true);
    		pageView.findViewById(R.id.raininfo).setOnClickListener(this);
    		pages.add(pageView);
    	}
    	
    	// add an about page
    	Intent intent = new Intent(this, WeatherAboutActivity.class);
    	View pageView = embedActivity("about", intent);
    	pages.add(pageView);
    	
        // Gets a reference to our TabHost
        final TabHost tabHost = (TabHost) findViewById(R.id.tabhost);
        tabHost.setup();      
        tabHost.setup(activityManager);        
        pager.setAdapter(new ViewPagerAdapter(pages));
        // Only pager-to-tab syncing happens here; a tab change does not move the pager.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageSelected(int position) {
	            tabHost.setCurrentTab(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }            
        });
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {            
            @Override
            public void onTabChanged(String tabId) {
           }
        });
    }
    
    /**
     * Redraws each city page from the record at the same position: the clothes index and city
     * header when the page has them, the rain info, and then the daily forecast list rebuilt from
     * scratch. A page without a day list skips only the forecast part. The status line shows the
     * first record's update time.
     */
    private void updateViews(){
        if(WeatherService.FCurrWeatherData == null) return;
        int index = 0;
        for(CityWeatherDetail weatherData : WeatherService.FCurrWeatherData){
            if(index >= pages.size()) break;
            View pageView = pages.get(index);
            index ++;

            // clothes index.
            if(pageView.findViewById(R.id.clothes) != null){
                ((TextView)pageView.findViewById(R.id.clothes)).setText(
                        "穿衣指数: " + weatherData.Clothes);
                ((CityWeatherCtrl)pageView.findViewById(R.id.cityinfo)).SetWeatherData(weatherData);
            }
            
            // raininfo.
            loadRainInfo(
                    (TextView)pageView.findViewById(R.id.raininfo),
                    weatherData.Longitude,
                    weatherData.Latitude,
                    weatherData.StationId
            );

            // weather list info
            LinearLayout dayList = (LinearLayout)pageView.findViewById(R.id.daylist);
            if(dayList == null) continue;
            // Old rows are cleared first so repeated updates don't stack forecasts.
            dayList.removeAllViews();
            for(CityWeatherDetail.CityDayInfo day : weatherData.DayInfos){
                DayWeatherCtrl view =
                        new DayWeatherCtrl(this, null);
                view.SetIcon(day.Icon);
                view.SetWeather(day.Weather);
                view.SetDate(day.Date);
                view.SetTemp(day.Temp);
                
                dayList.addView(view);
            }
            
        }
        
        // update data notification
        if(WeatherService.FCurrWeatherData.size() > 0){
        	// One timestamp, taken from the first record, labels the whole screen; it is formatted
        	// in the default locale.
        	String dateString = 
        			new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss")
        				.format(WeatherService.FCurrWeatherData.get(0).UpdateTime);
	        TextView dataUpdateTextView = 
	        		(TextView)findViewById(R.id.dataupdatetime);
	        String msg = String.format("数据更新于%s.", dateString);
			dataUpdateTextView.setText(msg);
        }
    }
       
    /**
     * Broadcasts first to start the background weather service, then asks for a refresh only when
     * FyWeatherCommon reports the data is due for an update.
     */
    private void startWeatherService(){
    	sendBroadcast(new Intent("FyWeatherAppStart"));
    	
    	if(FyWeatherCommon.IsNeedUpdateData()) refreshData();
    }
    
    private void refreshData(){
    	sendBroadcast(new Intent("FyRefreshDatas"));
    }
  
	/**
	 * Reflection forces the framework's permanent-menu-key flag to false for this configuration,
	 * so the action bar offers its overflow menu even on devices with a hardware menu key; any
	 * failure is only printed.
	 */
	private void disablePermanentMenuKey(){
		try{			
			ViewConfiguration viewConfiguration = ViewConfiguration.get(this);
			
			Field menuKeyPresent = 
				ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyPresent != null){
				menuKeyPresent.setAccessible(true);
				menuKeyPresent.setBoolean(viewConfiguration, false);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
    @Override
	public void onUpdateAvailable() {
    	// The work is posted to the UI-thread handler, and the dialog appears only when both the
    	// version and its notes are non-empty.
    	handler.post(new Runnable(){

			@Override
			public void run() {
		    	if(!TextUtils.isEmpty(AppStatus.latestVersion) &&
		    			!TextUtils.isEmpty(AppStatus.versionInfo)){
		    		broadcastNewVersion(AppStatus.latestVersion);
		    		showUpgradeDialog(AppStatus.latestVersion, AppStatus.versionInfo, AppStatus.downloadUrl);
		    	}
			}
    		
    	});
	}    
    
	/**
	 * Example: presses at 0 ms and 1500 ms exit; presses at 0 ms and 2500 ms only show the prompt
	 * again and restart the two-second window.
	 */
	public void exitOnBackPress(){
		if((System.currentTimeMillis() - lastBackPressTime) < 2000){
			finish();
		} else {
			lastBackPressTime = System.currentTimeMillis();
			Toast.makeText(this, "再按一次返回键退出！", Toast.LENGTH_SHORT).show();
		}
	}
    // 该函数仅在 WeatherCityManager 退出时调用
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	 // The request and result codes are ignored: pages are rebuilt, a data refresh is
    	 // requested and widgets are redrawn.
    	 buildTabs();
    	 refreshData();
    	 WeatherWidget.UpdateWidgets();
	}

    @Override
    public void onClick(View view) {
        // Only a rain line that has loaded once has a RainInfo tag, so a tap before that does
        // nothing. The reload still passes through loadRainInfo's five-minute cache.
        if(view.getId() == R.id.raininfo){
            // click on rain info
            
            RainInfo info = (RainInfo)view.getTag();
            if(info != null) {
                loadRainInfo((TextView)view, info.lon, info.lat, info.stationId);
            }
            
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config){
        super.onConfigurationChanged(config);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.viewpager);	    
	    getActionBar().setDisplayHomeAsUpEnabled(false);
	    getActionBar().setDisplayShowHomeEnabled(true);
	    disablePermanentMenuKey();
	    getActionBar().setIcon(R.drawable.mainicon);

	    pager = (ViewPager)findViewById(R.id.viewpager);
        updateChecker = 
        		new UpdateChecker(TommPackageInfo.GetImei());
        updateChecker.setListener(this);
        
        cityStore = new FyWeatherOptions();        
	    activityManager = new LocalActivityManager(this, true);
	    // The local activity manager must receive dispatchCreate before buildTabs embeds any child
	    // activity.
	    activityManager.dispatchCreate(savedInstanceState);

	    // Setup the tabs
	    buildTabs();
	    
		// Registered after buildTabs so that updateViews has pages to fill.
		IntentFilter filter = new IntentFilter();
		filter.addAction("DataReceived");
		filter.addAction("BeginUpdateData");
		registerReceiver(dataReceiver, filter);
		
		startWeatherService();
	    
	    // Sends DataReceived to itself so cached data is drawn at once, before any refresh
	    // completes.
	    sendDataReceived();
	    
	    // check version
	    checkVersion();
	    
	    // handle command
	    handleCommand();
	    
        // load rain info
        rainTimer = new Timer();
        // The first run comes after 1 second and then every 300000 ms (5 minutes), matching
        // loadRainInfo's cache age; the timer thread hands the work to the UI thread.
        rainTimer.schedule(new TimerTask(){
            @Override
            public void run() {
                WeatherMainActivity.this.runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        refreshRainInfo();
                    }
                });
            }
        },1000,300000);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 3 is refresh and id 1 is settings; onOptionsItemSelected switches on these ids.
		menu.clear();
		menu.add(0, 3, 0, "刷新");
		menu.add(0, 1, 0, "设置");
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitOnBackPress();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
    
	@Override
	protected void onNewIntent(Intent intent){
    	super.onNewIntent(intent);
    	// Replaces the stored intent so that handleCommand reads the new command.
    	setIntent(intent);
    	handleCommand();
    }
      
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			Intent intent = new Intent(this, WeatherCityManager.class);
			// Uses request code 0; the result arrives in onActivityResult, which rebuilds the
			// pages.
			startActivityForResult(intent, 0);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		case 3:
			refreshData();	
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Stops the rain timer and the receiver before the child activities are torn down;
		// dispatchDestroy is told whether this activity is finishing.
		rainTimer.cancel();
		unregisterReceiver(dataReceiver);
		activityManager.dispatchDestroy(isFinishing());
		super.onDestroy();
	}

	/**
	 * Serves a fixed list of page views. Each view is its own key object, added to the pager on
	 * instantiate and removed on destroy, and saveState returns null so the pager keeps no saved
	 * state.
	 */
	private class ViewPagerAdapter extends PagerAdapter {
		private List<View> pageViews;

		private ViewPagerAdapter(List<View> pageViews) {
			this.pageViews = pageViews;
		}

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public Object instantiateItem(View container,int pos) {
			((ViewPager)container).addView(pageViews.get(pos));
			return pageViews.get(pos);
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void destroyItem(View container,int pos,Object object) {
			ViewPager vp = (ViewPager) container;
			try{
				vp.removeView(pageViews.get(pos));
			}catch(Exception e){}
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public void finishUpdate(View container) {

		}

	}
}
