/*
 * Shows the about page: an ad banner whose load failures are logged, the installed version name,
 * four text links and a new-version notice. Each link keeps its target address in its hint, and
 * onClick opens that address with an ACTION_VIEW intent. The notice starts hidden and appears when
 * a FyHasNewVer broadcast arrives with a ver extra. The receiver for that broadcast is registered
 * in onCreate and removed in onDestroy.
 */
package com.garvotec.feiyu.weather;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class WeatherAboutActivity extends Activity implements View.OnClickListener
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);  
        setContentView(R.layout.about);
        
        AdView adview = (AdView)findViewById(R.id.Ad1);
        adview.setAdListener(new AdListener() 
        {
            @Override
            public void onAdFailedToLoad(int errorCode)
            {
            	FeiYuWeatherApp.WriteLog(String.format("Error on loading ad, code=%d", errorCode));
                // The super call keeps AdListener's default handling after the error is logged.
                super.onAdFailedToLoad(errorCode);
            }
        });  
        AdRequest adq = new AdRequest.Builder().build();
        adview.loadAd(adq);
        
        TextView ad1 = (TextView)findViewById(R.id.ad_firstxw);
        TextView ad2  = (TextView)findViewById(R.id.ad_tower);
        TextView ad3 = (TextView)findViewById(R.id.ad_fytv);
        TextView ad4  = (TextView)findViewById(R.id.ad_qhb);
        
        ad1.setOnClickListener(this);
        ad2.setOnClickListener(this);
        ad3.setOnClickListener(this);
        ad4.setOnClickListener(this);
        
        TextView text = (TextView)findViewById(R.id.version);
		text.setText("版本:" + TommPackageInfo.GetVersion(this));
		
		// Hides the notice until a broadcast supplies a version.
		InitVersionInfo(null);
		
		IntentFilter intentFilter = new IntentFilter("FyHasNewVer");
        registerReceiver(FReceiver, intentFilter);
	}
	
	public void InitVersionInfo(String ver)
    {
	    // A null or empty version hides the notice; otherwise the notice shows the new-version
	    // message with the version inserted.
	    if(ver!=null && ver.length()>0)
	    {
	        ((TextView)findViewById(R.id.newversion)).setText(String.format("已经有了新版本%s.", ver));
	        ((TextView)findViewById(R.id.newversion)).setVisibility(View.VISIBLE);
	    }
	    else
	    {
	        ((TextView)findViewById(R.id.newversion)).setVisibility(View.GONE);
	    }
    }
	
	private BroadcastReceiver FReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals("FyHasNewVer"))
            {
                String ver = intent.getStringExtra("ver");
                InitVersionInfo(ver);
            }
        }
    };

	@Override
	public void onDestroy()
	{
		unregisterReceiver(FReceiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v)
	{
		if(v instanceof TextView)
	     {
	     	// The hint serves as data rather than display text: it holds the address to open.
	     	String link = ((TextView)v).getHint().toString();
	     	OpenUrl(link);
	     }
	}
	
	private void OpenUrl(String url)
	{
		 Uri uri = Uri.parse(url);
		 if (uri!=null)
		 {
			 // ACTION_VIEW lets the system choose an app to open the address.
			 Intent intent = new Intent(Intent.ACTION_VIEW, uri);   
			 startActivity(intent);   
		 }
	}
}
