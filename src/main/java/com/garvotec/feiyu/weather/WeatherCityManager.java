/*
 * Lets the user view, add and delete the saved cities, which are loaded from FyWeatherOptions into
 * the list adapter and written back in onPause. A long press puts the screen into edit mode, which
 * shows each row's delete button and swaps the menu's add item for a done item. The add item opens
 * SelectCityActivity with request code 1, and a result code of 1 brings back the chosen city's
 * "code" and "name" extras. The list is capped at 10 cities. FMenus is set in onCreateOptionsMenu
 * and must be set before SetEditMode or a returning result touches it.
 */
package com.garvotec.feiyu.weather;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garvotec.utils.common.FyCity;
import com.garvotec.utils.common.FyWeatherOptions;

import java.util.ArrayList;
import java.util.List;

public class WeatherCityManager extends WeatherBaseActivity{
	private FyWeatherOptions FOptions=null;
	private WeatherCityAdapter FDatas=null;
	private Menu FMenus=null;
	/**
	 * Read by getView on every redraw to decide whether delete buttons are shown.
	 */
	private boolean FEditMode=false;
	private Handler FHandler=new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.citymanager);
		FOptions=new FyWeatherOptions();
		ListView list=(ListView)findViewById(R.id.citylist);
		FDatas=new WeatherCityAdapter();
		list.setAdapter(FDatas);
		// Init runs after setAdapter and only posts a refresh, so the adapter is already attached
		// when the loaded cities are drawn.
		FDatas.Init();
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(
					AdapterView<?> parent,
					View view, 
					int position,
					long id) {
				SetEditMode(true);
				return false;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(
					AdapterView<?> parent, 
					View view,
					int position,
					long id) {
				Toast.makeText(WeatherCityManager.this, R.string.longclickedit, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Rebuilds the menu from scratch on each switch, then redraws rows so delete buttons follow
	 * the new mode.
	 */
	public void SetEditMode(boolean editmode){
		FEditMode=editmode;
		FMenus.clear();
		if(FEditMode)
			AddDoneMenu();
		else
			AddNewCityMenu();
		UpdateData();
	}
	
	@Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        // Only a result for request code 1 with result code 1 is handled; any other return changes
        // nothing.
        if(requestCode==1&&resultCode==1){ 
        	String code=data.getStringExtra("code");
        	String name=data.getStringExtra("name");
        	// Cities are matched by code, so picking an already listed city adds nothing.
        	if(!FDatas.FindCityCodeInExists(code)){
	        	FyCity newcity=new FyCity(code,name);
	        	FDatas.FCities.add(newcity);
	        	UpdateData();
        	}
        	// Drops the add item (id 1) once the list reaches the cap; for example, adding a tenth
        	// city to nine removes it, matching the size check in AddNewCityMenu.
        	if(FDatas.FCities.size()>=10){
        		FMenus.removeItem(1);
        	}
        }
        /** 
         * 在这里处理从子Activity中返回的数据 
         */ 
    }  
	
	@Override
	public void onPause() {
		// Persisting here saves both additions and deletions made on this screen back to
		// FyWeatherOptions.
		FOptions.SaveOptionCities(FDatas.FCities);
		super.onPause();
	}

	private class WeatherCityAdapter extends BaseAdapter{
		private List<FyCity> FCities=new ArrayList<FyCity>();
		
		/**
		 * Linear scan comparing each stored Code to the given code with equals.
		 */
		public boolean FindCityCodeInExists(String code){
			boolean rtn=false;
			for(FyCity c:FCities){
				if(c.Code.equals(code)){
					rtn=true;
					break;
				}
			}
			return rtn;
		}
		
		@Override
		public int getCount() {
			return FCities.size();
		}

		@Override
		public Object getItem(int position) {
			return FCities.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on every call instead of reusing convertView, so each row binds
			// its own listener to its own city.
			View view=getLayoutInflater().inflate(R.layout.cityitem, null);
			final FyCity city=FCities.get(position);
			((TextView)view.findViewById(R.id.cityname)).setText(city.Name);
			ImageView delbtn=(ImageView)view.findViewById(R.id.delbtn);
			delbtn.setVisibility(FEditMode?View.VISIBLE:View.GONE);
			delbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removes by the captured object rather than by position.
					FCities.remove(city);
					UpdateData();
				}
			});
			return view;
		}
		
		public void Init(){
			FCities.clear();
			FCities.addAll(FOptions.GetOptionCities());
			UpdateData();
		}
	}

	private void AddNewCityMenu() {
		// Below 10 cities the add item is offered; at 10 or more the menu gets no add item.
		if(FDatas.FCities.size()<10){
			MenuItem item=FMenus.add(0,1,0,"增加");
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item.setIcon(R.drawable.addcity);
		}
	}
	
	private void AddDoneMenu(){
		// Id 3 is handled in onOptionsItemSelected by leaving edit mode.
		MenuItem item=FMenus.add(0,3,0,"完成");
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setIcon(R.drawable.done);
	}
	
	private void AddEditMenu(){
		FMenus.add(0,2,0,"编辑");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept so SetEditMode and onActivityResult can edit the menu later.
		FMenus=menu;
		menu.clear();
		AddNewCityMenu();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			// Back sets result code 1, finishes and plays the slide-back animation.
			setResult(1);
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id=item.getItemId();
		switch(id){
			case 1:
				Intent intent=new Intent(this,SelectCityActivity.class);
				startActivityForResult(intent, 1);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				break;
			case 2:
				SetEditMode(true);
				break;
			case 3:
				SetEditMode(false);
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Posting defers notifyDataSetChanged to the handler's thread after the current callback has
	 * returned.
	 */
	private void UpdateData(){
		FHandler.post(new Runnable() {
			@Override
			public void run() {
				FDatas.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void OnGoBack() {
		setResult(1);
	}
}
