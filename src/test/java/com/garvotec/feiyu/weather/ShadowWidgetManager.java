package com.garvotec.feiyu.weather;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The host drops views given by provider name; hand them to the ids bound to that provider. A
 * partial update is merged into the views each widget shows.
 */
@Implements(AppWidgetManager.class)
public class ShadowWidgetManager extends ShadowAppWidgetManager
{
	@Implementation
	public void updateAppWidget(ComponentName provider, RemoteViews views)
	{
		updateAppWidget(getAppWidgetIds(provider), views);
	}

	@Implementation
	public void partiallyUpdateAppWidget(int[] ids, RemoteViews views)
	{
		for (int id : ids)
		{
			views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
		}
	}
}
