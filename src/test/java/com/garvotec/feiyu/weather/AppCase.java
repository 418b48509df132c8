/*
 * Base class for the app tests: the @Before method gives each test a new server, a fixed
 * ANDROID_ID and cleared static state, and @After stops that server.
 */
package com.garvotec.feiyu.weather;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.garvotec.core.data.AppStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** Runs each test on the Robolectric host, with a device id, against a fresh stand-in server and fresh app state. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase
{
	/**
	 * A key-down event for the back key, passed to onKeyDown by the subclasses.
	 */
	protected static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
	protected StandInServer server;
	protected Application app;

	@Before
	public void launchServer() throws Exception
	{
		server = StandInServer.launch();
		app = RuntimeEnvironment.getApplication();
		// The app derives its imei from this id; the tests expect it upper-cased with a "$$"
		// prefix.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a7c9e1b3d2f4a6c");
		// Static fields outlive a single test, so they are cleared here; otherwise cached weather
		// would stop fetches, and a version found earlier would satisfy waits for a new one.
		WeatherService.FCurrWeatherData = null;
		WeatherService.FLastDataTime = 0;
		AppStatus.latestVersion = null;
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	protected static void await(Callable<Boolean> condition) throws Exception
	{
		// Fails the test unless the condition holds within waitUntil's ten seconds, during which
		// started WeatherService intents run and the main looper is idled.
		assertTrue(WeatherStart.waitUntil(condition));
	}

	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Throws if the id is missing or is not a TextView.
	 */
	protected static String text(View root, int id)
	{
		return ((TextView)root.findViewById(id)).getText().toString();
	}

	/**
	 * Actions of every broadcast sent so far, in sending order.
	 */
	protected List<String> broadcasts()
	{
		List<String> actions = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents())
		{
			actions.add(intent.getAction());
		}
		return actions;
	}

	/**
	 * Counts recorded requests containing part, iterating over a toArray copy; after two version
	 * checks, requests("CheckNewVersion") gives 2.
	 */
	protected int requests(String part)
	{
		int count = 0;
		for (String request : server.requests.toArray(new String[0]))
		{
			count += request.contains(part) ? 1 : 0;
		}
		return count;
	}

	protected String nextService()
	{
		// Each call consumes one started-service intent, so assertions must follow the start
		// order; null means none are left.
		Intent intent = shadowOf(app).getNextStartedService();
		return intent == null ? null : intent.getComponent().getClassName();
	}
}
