/*
 * Lets the user drill down from provinces to cities to the Hsien list in a single ListView, then
 * returns the chosen entry to the caller. Each step calls the adapter's Init, which downloads the
 * next list for the current FLevel. The download callback rebuilds the list, putting a '..' entry
 * for going up at the top of city and Hsien lists. Only after parsing succeeds does it advance
 * FLevel, so FLevel records which list is shown. A pick at the Hsien level finishes the activity
 * with code and name extras.
 */
package com.garvotec.feiyu.weather;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garvotec.utils.common.FyCity;
import com.garvotec.utils.http.ITommEvent;
import com.garvotec.utils.http.TTommHttpDownloader;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectCityActivity extends WeatherBaseActivity
{
	public enum CityLevel
	{
		None,
		Province,
		City,
		Hsien
	}
	
	private WeatherCityAdapter FCityData = null;
	private CityLevel FLevel = CityLevel.None;
	/**
	 * The codes of the chosen province and city are kept so that going up from the Hsien list can
	 * fetch the same city list again.
	 */
	private String FProvCode = "";
	private String FCityCode = "";
	private ListView FListView = null;
	/**
	 * Created with the activity on the main thread, so work posted through it changes views there,
	 * whichever thread delivers the download result.
	 */
	private Handler FHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectcity);
		
		FListView = (ListView)findViewById(R.id.areas);
		FCityData = new WeatherCityAdapter();
		FListView.setAdapter(FCityData);
		FLevel = CityLevel.None;
		FCityData.Init();

		FListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id)
			{
				FyCity city = (FyCity)FCityData.getItem(position);
				// Code 0 marks the '..' entry added above city and Hsien lists.
				if(city.Code.equals("0"))
				{
					GetUpLevel();
				}
				else
				{
					// The tapped code is stored before Init, because Init builds the child-list
					// query from FProvCode or FCityCode.
					if(FLevel==CityLevel.Province)
					{
						FProvCode = city.Code;
						FCityData.Init();
					}
					else if(FLevel==CityLevel.City)
					{
						FCityCode = city.Code;
						FCityData.Init();
					}
					else if(FLevel==CityLevel.Hsien)
					{
						// Result code 1 with code and name extras tells the caller which entry was
						// picked; the activity then slides out.
						Intent intent = new Intent();
			            intent.putExtra("code", city.Code);
			            intent.putExtra("name", city.Name);
			            SelectCityActivity.this.setResult(1,intent);
			            finish();
			            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
					}
				}
			}
		});
	}
	
	/**
	 * Steps back by setting FLevel two levels up and fetching again. From Hsien it becomes
	 * Province, so Init reloads the cities of FProvCode and the callback lands on City. From City
	 * it becomes None, reloading the provinces and landing on Province.
	 */
	private void GetUpLevel()
	{
		if(FLevel==CityLevel.Hsien)
		{
			FLevel = CityLevel.Province;
		}
		else  if(FLevel==CityLevel.City)
		{
			FLevel = CityLevel.None;
		}
		
		FCityData.Init();
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event)
	{
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			if(FLevel==CityLevel.Province||FLevel==CityLevel.None)
			{
				finish();
		        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
			else
			{
				GetUpLevel();
				// consume the key so the activity stays open on the upper level
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void UpdateData()
	{
		FHandler.post(new Runnable() {

			@Override
			public void run() {
				FCityData.notifyDataSetChanged();
			}
		});
	}
	
	private class WeatherCityAdapter extends BaseAdapter implements ITommEvent
	{
		private List<FyCity> FCities = new ArrayList<FyCity>();

		@Override
		public int getCount()
		{
			return FCities.size();
		}

		@Override
		public Object getItem(int position)
		{
			return FCities.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = getLayoutInflater().inflate(R.layout.cityitem, null);
			FyCity city = FCities.get(position);
			TextView txtname = (TextView)view.findViewById(R.id.cityname);
			txtname.setText(city.Name);
			
			view.findViewById(R.id.delbtn).setVisibility(View.GONE);
			
			return view;
		}
		
		/**
		 * Chooses the query from FLevel: None asks for provinces, Province for the cities of
		 * FProvCode, and City for the Hsien list of FCityCode. At Hsien it returns without
		 * downloading. The list stays disabled and a loading dialog shows until DownloadComplete
		 * re-enables it.
		 */
		public void Init()
		{
			TTommHttpDownloader downloader = new TTommHttpDownloader();
			downloader.AddTommEventListener(this);
			String url;
			if(FLevel==CityLevel.None)
			{
				url = "http://weather.example/weatherapi.ashx?f=GetProvinces&a=null";
			}
			else if(FLevel==CityLevel.Province)
			{
				url = "http://weather.example/weatherapi.ashx?f=GetCitites&a=%7B%22provcode%22%3A%22" + FProvCode + "%22%7D";
			}
			else if(FLevel==CityLevel.City)
			{
				url = "http://weather.example/weatherapi.ashx?f=GetHsiens&a=%7B%22citycode%22%3A%22" + FCityCode + "%22%7D";
			}
			else
			{
				return;
			}
			ShowloadingAnim("加载中...");
			downloader.DownloadStringAsync(url, null, null);
			FListView.setEnabled(false);
		}

		@Override
		public String GetEventArgType()
		{
			return TTommHttpDownloader.TOnDownloadStringComplete.class.getSimpleName();
		}
		
		private void DownloadComplete()
		{
			FHandler.post(new Runnable()
			{

				@Override
				public void run()
				{
					HideloadingAnim();
					FListView.setEnabled(true);
				}
			});
		}

		@Override
		public void OnGetEvent(Object sender, EventObject e)
		{
			TTommHttpDownloader.TOnDownloadStringComplete arg = (TTommHttpDownloader.TOnDownloadStringComplete)e;
			String data = arg.GetResult();
			// The loading UI is cleared before the result is checked, so an empty response still
			// hides the dialog and re-enables the list.
			DownloadComplete();
			
			// An empty result leaves the old list and level untouched; otherwise the list is
			// cleared and each branch rebuilds it from scratch.
			if(data!=null&&data.length()>0)
			{
				FCities.clear();
				if(FLevel==CityLevel.None)
				{
					try
					{
						JSONArray provs = new JSONArray(data);
						for(int i=0;i<provs.length();i++)
						{
							JSONObject provobj = provs.getJSONObject(i);
							FyCity prov = new FyCity(provobj.getString("Code"), provobj.getString("Name"));
							FCities.add(prov);
						}
						
						// FLevel advances only after the whole array parses; a JSON error skips
						// this and the notify, leaving the level where it was.
						FLevel = CityLevel.Province;
						UpdateData();
					}
					catch (Exception err)
					{
						
					}
				}
				else if(FLevel==CityLevel.Province)
				{
					FCities.add(new FyCity("0",".."));

					try
					{
						JSONArray provs = new JSONArray(data);
						for(int i=0;i<provs.length();i++)
						{
							JSONObject provobj = provs.getJSONObject(i);
							FyCity city = new FyCity(provobj.getString("Code"), provobj.getString("Name"));
							FCities.add(city);
						}
						
						FLevel = CityLevel.City;
						UpdateData();
					}
					catch (Exception err)
					{
						
					}
				}
				else if(FLevel==CityLevel.City)
				{
					FCities.add(new FyCity("0",".."));

					try
					{
						JSONArray provs = new JSONArray(data);
						for(int i=0;i<provs.length();i++)
						{
							JSONObject provobj = provs.getJSONObject(i);
							// Hsien items take WeatherCode rather than Code, and that is the value
							// returned on selection.
							FyCity hsien = new FyCity(provobj.getString("WeatherCode"), provobj.getString("Name"));
							FCities.add(hsien);
						}
						
						FLevel = CityLevel.Hsien;
						UpdateData();
					}
					catch (Exception err)
					{
						
					}
				}
			}
		}
	}
}
