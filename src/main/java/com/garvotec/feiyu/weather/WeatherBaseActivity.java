/*
 * Shared base for activities. It turns on the action-bar up button and forces the overflow menu,
 * and it finishes with a slide animation when up is tapped. It also owns a lazily created progress
 * dialog that subclasses show and hide around slow work. Subclasses can override OnGoBack to act
 * just before the up button finishes the screen.
 */
package com.garvotec.feiyu.weather;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewConfiguration;

import com.garvotec.utils.common.FyProgressDialog;

import java.lang.reflect.Field;

public class WeatherBaseActivity extends Activity
{
	private FyProgressDialog FProgressDialog = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(true);
		getOverflowMenu();
	}
	
	protected void OnGoBack()
	{
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		if(item.getItemId()==android.R.id.home)
		{
			OnGoBack();
			finish();
	        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		    result = true;
		}
		else
		{
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	//用于获取overflow菜单
    private void getOverflowMenu()
    {
        try
        {
            // Sets ViewConfiguration's private sHasPermanentMenuKey to false by reflection, so the
            // action bar shows its overflow button even on devices with a menu key; any failure is
            // only printed.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null)
            {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    protected void ShowloadingAnim(String title)
	{
		if (FProgressDialog == null)
		{
			FProgressDialog = FyProgressDialog.createDialog(this);
		}

		if (FProgressDialog != null)
		{
			if (title == null || title.equals(""))
			{
				FProgressDialog.setMessage(getString(R.string.loading));
			}
			else
			{
				FProgressDialog.setMessage(title);
			}
		}

		try
		{
			if (!FProgressDialog.isShowing())
			{
				FProgressDialog.show();
			}
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}
	}

	protected void HideloadingAnim()
	{
		if (FProgressDialog != null)
		{
			try
			{
				FProgressDialog.dismiss();
				// Dropping the reference makes the next ShowloadingAnim create a new dialog; if
				// dismiss throws, the old dialog is kept.
				FProgressDialog = null;
			}
			catch (Exception err)
			{
			}
		}
	}
}
