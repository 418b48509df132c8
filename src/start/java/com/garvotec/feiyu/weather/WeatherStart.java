package com.garvotec.feiyu.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * The start: runs the launcher WeatherMain on the Robolectric host against the stand-in server,
 * does the system's part for the services the app starts, waits for the data, prints what each
 * page shows and saves the screen as target/weathermain.png; the device speaks Chinese. Its host helpers serve the tests too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "zh-rCN")
public class WeatherStart
{
	@Test
	public void start() throws Exception
	{
		StandInServer server = StandInServer.launch();
		try
		{
			WeatherMain main = Robolectric.buildActivity(WeatherMain.class).setup().get();
			final TextView updateLine = (TextView)main.findViewById(R.id.dataupdatetime);
			boolean arrived = waitUntil(new Callable<Boolean>()
			{
				public Boolean call()
				{
					return updateLine.getText().toString().startsWith("数据更新于");
				}
			});
			System.out.println(arrived ? "Data arrived." : "No data arrived.");
			List<View> pages = ReflectionHelpers.getField(main, "FListViews");
			for (int i = 0; i < pages.size(); i++)
			{
				System.out.println("Page " + (i + 1) + ": " + texts(pages.get(i)));
			}
			System.out.println("Update line: " + updateLine.getText());
			View screen = main.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			File png = new File("target/weathermain.png");
			FileOutputStream out = new FileOutputStream(png);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Screen saved as " + png.getAbsolutePath());
		}
		finally
		{
			server.stop();
		}
	}

	/** The visible texts of a view tree, in order. */
	public static String texts(View view)
	{
		if (view.getVisibility() != View.VISIBLE)
		{
			return "";
		}
		if (view instanceof TextView)
		{
			String text = ((TextView)view).getText().toString().trim();
			return text.isEmpty() ? "" : text.replace('\n', ' ') + " | ";
		}
		StringBuilder sb = new StringBuilder();
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup)view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				sb.append(texts(group.getChildAt(i)));
			}
		}
		return sb.toString();
	}

	/** Does the system's part: runs each WeatherService the app has started. */
	public static void runStartedServices()
	{
		Application app = RuntimeEnvironment.getApplication();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;)
		{
			if (intent.getComponent().getClassName().equals(WeatherService.class.getName()))
			{
				Robolectric.buildService(WeatherService.class, intent).create().startCommand(0, 1);
			}
		}
	}

	/** Runs started services and the main looper until the condition holds, ten seconds at most. */
	public static boolean waitUntil(Callable<Boolean> condition) throws Exception
	{
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20))
		{
			runStartedServices();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
			{
				return true;
			}
		}
		return false;
	}
}
