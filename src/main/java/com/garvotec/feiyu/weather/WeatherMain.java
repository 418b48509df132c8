/*
 * Main weather screen: a ViewPager of one page per saved city, plus a final about page, where each
 * page is the window of an activity started inside a LocalActivityManager. Weather data is fetched
 * elsewhere; this screen sends "FyWeatherAppStart" and "FyRefreshDatas" broadcasts and listens for
 * "BeginUpdateData" and "DataReceived". On "DataReceived" it copies
 * WeatherService.FCurrWeatherData into the pages by index. At start it also downloads version info
 * and may show an upgrade dialog. The settings item opens WeatherCityManager; on return the pages
 * are rebuilt, data refreshed and widgets updated.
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.List;

import org.json.JSONObject;

public class WeatherMain extends Activity {
	/**
	 * Time of the last back press that showed the exit toast; 0 means none yet.
	 */
	private long LastBackTime=0;
	private FyWeatherOptions FOptions=null;
	private ViewPager FPager=null;
	private LocalActivityManager FManager = null;
	/**
	 * Pages in saved-city order with the about page last. UpdateActivityData relies on this order
	 * to pair page i with weather entry i.
	 */
	private List<View> FListViews=new ArrayList<View>();
	public Handler FHandler=new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewpager);
		getActionBar().setDisplayHomeAsUpEnabled(false);
		getActionBar().setDisplayShowHomeEnabled(true);
		getOverflowMenu();
		FPager = (ViewPager) findViewById(R.id.viewpager);
		FOptions=new FyWeatherOptions();
		// The embedded activities need dispatchCreate before InitCityTabs starts them.
		FManager=new LocalActivityManager(this, true);
		FManager.dispatchCreate(savedInstanceState);
		InitCityTabs();
		IntentFilter intentFilter=new IntentFilter();
		intentFilter.addAction("DataReceived");
		intentFilter.addAction("BeginUpdateData");
		// Registered before FillOldDatas so the "DataReceived" broadcast it sends can reach this
		// receiver.
		registerReceiver(FEventReceiver, intentFilter);
		StartAlarmService();
		// Sends "DataReceived" to itself so data already held in WeatherService is shown at once,
		// without waiting for a refresh.
		FillOldDatas();
		CheckNewVersion();
	}
	
	private void CheckNewVersion(){
		TTommHttpDownloader downloader=new TTommHttpDownloader();
		// The listener states which event type it handles by the simple class name of the
		// string-complete event.
		downloader.AddTommEventListener(new ITommEvent() {
			@Override
			public String GetEventArgType() {
				return TTommHttpDownloader.TOnDownloadStringComplete.class.getSimpleName();
			}
			@Override
			public void OnGetEvent(Object sender, EventObject e) {
				TTommHttpDownloader.TOnDownloadStringComplete arg=(TTommHttpDownloader.TOnDownloadStringComplete)e;
				String data=arg.GetResult();
				// A failed download yields null and is ignored, so no dialog appears.
				if(data!=null){
					ParseNewVersion(data);
				}
			}
		});
		// The query carries the installed version read through TommPackageInfo.
		downloader.DownloadStringAsync(String.format("http://updates.example/weatherapi.ashx?f=CheckNewVersion&a={ver:\"%s\"}",
				TommPackageInfo.GetVersion(this)),null,null);
	}
	
	private void ParseNewVersion(String data){
		// Malformed JSON throws and is swallowed; the user sees nothing.
		try{
			JSONObject verobj=new JSONObject(data);
			// All three keys must be present; if any is missing, nothing is broadcast or shown.
			if(verobj.has("ver")&&verobj.has("desc")&&verobj.has("url")){
				final String ver=verobj.getString("ver");
				final String desc=verobj.getString("desc");
				final String url=verobj.getString("url");
				// Posted through FHandler so the broadcast and the dialog run on the main looper
				// rather than in the download callback.
				FHandler.post(new Runnable() {	
					@Override
					public void run() {
						SendNewVersionInfo2Activity(ver);
						ShowUpdateDialog(ver,desc,url);
					}
				});
			}
		}catch(Exception ex){
		}
	}
	
	private void SendNewVersionInfo2Activity(String ver){
		// Announces the newer version to any receiver listening for "FyHasNewVer".
		Intent intent=new Intent("FyHasNewVer");
		intent.putExtra("ver", ver);
		sendBroadcast(intent);
	}
	
	private void ShowUpdateDialog(String ver,String desc,final String url){
		AlertDialog.Builder dialog=new AlertDialog.Builder(this);
		// The negative button is the upgrade choice and opens the url; the positive "not now"
		// button only closes the dialog.
		dialog.setNegativeButton(R.string.upgrade, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				OpenUrl(url);
			}
		});
		dialog.setPositiveButton(R.string.notnow, null);
		dialog.setTitle(R.string.newversion);
		dialog.setMessage(String.format(getString(R.string.newverinfo),ver,desc));
		// Any failure to show the dialog, for example once this activity's window is gone, is
		// swallowed.
		try {
			dialog.show();
		}
		catch(Exception ex){
			
		}
	}
	
	private void FillOldDatas(){
		Intent intent=new Intent("DataReceived");
		sendBroadcast(intent);
	}

	@Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		// Runs for any returning child regardless of request or result code, so each return from
		// the city manager rebuilds pages from the saved cities.
		InitCityTabs();
		RefreshWeatherDatas();
		WeatherWidget.UpdateWidgets();
    }  
	
	/**
	 * Serves a fixed list of views: instantiateItem adds the view at that position to the pager
	 * and returns that same view, which is why isViewFromObject compares by identity.
	 */
	private class MyPageAdapter extends PagerAdapter{
		private List<View> list;
		private MyPageAdapter(List<View> list){
			this.list=list;
		}
		@Override  
        public void destroyItem(View view, int position, Object object) {
			ViewPager pViewPager = ((ViewPager)view);  
            try{
				// Errors are swallowed, for example a position no longer in the list after
				// InitCityTabs cleared and refilled it.
				pViewPager.removeView(list.get(position));
			}
			catch(Exception ex){
				
			}
        }

        @Override  
        public void finishUpdate(View container) {
      	}

        @Override  
        public int getCount() {
                return  list.size() ;                
        }

        @Override  
        public Object instantiateItem(View view, int position){ 
        	ViewPager pViewPager = ((ViewPager)view);  
            pViewPager.addView(list.get(position));
            return  list.get(position);
        }

        @Override  
        public boolean isViewFromObject(View view, Object object) {
                return view==object;
        } 

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {       
        }

        @Override  
        public Parcelable saveState() {
                // Returning null means no pager state is kept across recreation.
                return null;
        }

        @Override  
        public void startUpdate(View container) {
        }       
	}

	private void InitCityTabs(){
		// The same list object is refilled and handed to a new adapter, so the old adapter sees
		// the new contents too.
		FListViews.clear();
		List<FyCity> citylist=FOptions.GetOptionCities();
		for(FyCity c:citylist){
			Intent intent=new Intent(this,WeatherCityActivity.class);
			// The city code is the embedded activity's id inside FManager.
			View view=getView(c.Code,intent);
	        ((CityWeatherCtrl)view.findViewById(R.id.cityinfo)).SetCity(c.Name);
			FListViews.add(view);
		}
		Intent about=new Intent(this,WeatherAboutActivity.class);
		FListViews.add(getView("about",about));
		final TabHost tabHost=(TabHost)findViewById(R.id.tabhost);
		// The plain setup() call runs first, then setup(FManager) attaches the local activity
		// manager.
		tabHost.setup();
		tabHost.setup(FManager);
		FPager.setAdapter(new MyPageAdapter(FListViews));
		FPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Keeps the selected tab index in step with the visible page.
				tabHost.setCurrentTab(position);
			}
		});
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {	
			@Override
			public void onTabChanged(String tabId) {
				
			}
		});
	}
	
	private void OpenUrl(String url){
		Uri uri=Uri.parse(url);
        // Only http and https links start a viewer; anything else is dropped.
        if (uri != null && (url.startsWith("http://") || url.startsWith("https://"))) {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
	}
	
	private View getView(String id,Intent intent)
    {
         // Starts the embedded activity under the given id and uses its decor view as a page.
         return FManager.startActivity(id, intent).getDecorView();
    }
	
	private void UpdateActivityData(){
		// Before any data has arrived the pages keep their current content.
		if(WeatherService.FCurrWeatherData==null)
			return;
		int index=0;
		// Pairs entries with pages by index and stops when pages run out. Example: 3 cities plus
		// about make 4 pages; with 5 entries the fifth breaks out, and the fourth reaches the
		// about page, whose missing views make it a no-op.
		for(CityWeatherDetail cwd:WeatherService.FCurrWeatherData){
			if(index>=FListViews.size())
				break;
			View tab=FListViews.get(index++);
			// Pages without a clothes view, such as the about page, skip the summary fields.
			if(tab.findViewById(R.id.clothes)!=null){
				((TextView)tab.findViewById(R.id.clothes)).setText(cwd.Clothes);
				CityWeatherCtrl cwc=(CityWeatherCtrl)tab.findViewById(R.id.cityinfo);
				cwc.SetWeatherData(cwd);
			}
			LinearLayout daylist=(LinearLayout)tab.findViewById(R.id.daylist);
			if(daylist!=null){
				// Cleared first so repeated updates don't stack duplicate day rows.
				daylist.removeAllViews();
				for(CityWeatherDetail.CityDayInfo cdi:cwd.DayInfos){
					DayWeatherCtrl dayWeatherCtrl=new DayWeatherCtrl(this,null);
					dayWeatherCtrl.SetIcon(cdi.Icon);
					dayWeatherCtrl.SetTemp(cdi.Temp);
					dayWeatherCtrl.SetDate(cdi.Date);
					dayWeatherCtrl.SetWeather(cdi.Weather);
					daylist.addView(dayWeatherCtrl);
				}
			}
		}
		// The shown update time comes from the first entry only.
		if(WeatherService.FCurrWeatherData.size()>0){
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
			String updatetime=sdf.format(WeatherService.FCurrWeatherData.get(0).UpdateTime);
			((TextView)findViewById(R.id.dataupdatetime)).setText(String.format("数据更新于%s.", updatetime));
		}
	}
	
	public BroadcastReceiver FEventReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			FeiYuWeatherApp.WriteLog("Received broadcast, action="+intent.getAction());
			if(intent.getAction().equals("DataReceived")){
				// Both actions are posted through FHandler because they touch views, which must
				// happen on the main looper.
				FHandler.post(new Runnable() {	
					@Override
					public void run() {
						UpdateActivityData();
					}
				});
			}
			else if(intent.getAction().equals("BeginUpdateData")){
				FHandler.post(new Runnable() {
					@Override
					public void run() {
						((TextView)findViewById(R.id.dataupdatetime)).setText("正在更新数据...");
					}
				});
			}
		}
	};

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Pairs the registration in onCreate; FManager is then told to destroy its embedded
		// activities.
		unregisterReceiver(FEventReceiver);
		FManager.dispatchDestroy(isFinishing());
		super.onDestroy();
	}
	
	private void StartAlarmService(){
		Intent intent=new Intent("FyWeatherAppStart");
		sendBroadcast(intent);
		// A refresh is requested at start only when FyWeatherCommon reports the data needs
		// updating.
		if(FyWeatherCommon.IsNeedUpdateData()){
			RefreshWeatherDatas();
		}
	}
	
	private void RefreshWeatherDatas(){
		// This screen does no fetching itself; it learns of progress only through
		// "BeginUpdateData" and "DataReceived".
		Intent intent=new Intent("FyRefreshDatas");
		sendBroadcast(intent);
	}
	
	// Force the overflow menu to show even on devices with a hardware menu key
	private void getOverflowMenu() {
	     try {
	        ViewConfiguration config = ViewConfiguration.get(this);
	        Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
	        if(menuKeyField != null) {
	            menuKeyField.setAccessible(true);
	            menuKeyField.setBoolean(config, false);
	        }
	     } catch (Exception e) {
	         e.printStackTrace();
	     }
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		// Id 3 refreshes and id 1 opens the city manager, matching onOptionsItemSelected.
		menu.add(0,3,0,"刷新");
		menu.add(0,1,0,"设置");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id=item.getItemId();
		switch(id){
			case 1:
				Intent intent=new Intent(this,WeatherCityManager.class);
				// Request code 0 is never checked, since onActivityResult reacts to every return.
				startActivityForResult(intent, 0);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				break;
			case 3:
				RefreshWeatherDatas();
				break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rtn=false;
		// Back is always consumed here; whether the app closes is decided by DoExitApp.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			DoExitApp();
			rtn=true;
		}
		else{
			rtn=super.onKeyDown(keyCode, event);
		}
		return rtn;
	}
	
	public void DoExitApp(){
		long curtime=System.currentTimeMillis();
		// A second press within 2000 ms exits. Example: a press at 0 ms shows the toast, a press
		// at 1500 ms finishes, and a press at 2500 ms would toast again. Since LastBackTime starts
		// at 0, the first press always toasts.
		if((curtime-LastBackTime)<2000){
			finish();
		}
		else{
			LastBackTime=System.currentTimeMillis();
			Toast.makeText(this, "再按一次退出！", Toast.LENGTH_SHORT).show();
		}
	}
}
