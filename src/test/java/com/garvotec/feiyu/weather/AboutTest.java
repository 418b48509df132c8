package com.garvotec.feiyu.weather;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Checks the about screen's four links, its version label, and the new-version line it reveals
 * when the FyHasNewVer broadcast arrives.
 */
public class AboutTest extends AppCase
{
	@Test
	public void linksOpenTheirHintVersionShowsAndNewVersionLineAppears()
	{
		WeatherAboutActivity about = Robolectric.buildActivity(WeatherAboutActivity.class).setup().get();
		for (int id : new int[] {R.id.ad_firstxw, R.id.ad_tower, R.id.ad_fytv, R.id.ad_qhb})
		{
			TextView link = (TextView)about.findViewById(id);
			link.performClick();
			Intent view = shadowOf(app).getNextStartedActivity();
			// Each link's hint holds the address it opens, so the started intent must be
			// ACTION_VIEW with that hint as its data.
			assertEquals(Intent.ACTION_VIEW + " " + link.getHint(), view.getAction() + " " + view.getDataString());
		}
		assertEquals("版本:1.0", text(about.getWindow().getDecorView(), R.id.version));
		View line = about.findViewById(R.id.newversion);
		assertEquals(View.GONE, line.getVisibility());
		app.sendBroadcast(new Intent("FyHasNewVer").putExtra("ver", "1.1"));
		// The activity's receiver runs only once the main looper is idled.
		idle();
		assertEquals(View.VISIBLE, line.getVisibility());
		assertEquals("已经有了新版本1.1.", ((TextView)line).getText().toString());
	}
}
