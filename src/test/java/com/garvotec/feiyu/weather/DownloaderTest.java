/*
 * Tests the HTTP downloader's sync and async calls, with and without a proxy and headers, how it
 * routes events to listeners by argument type, and how the ad control builds views and handles
 * clicks.
 */
package com.garvotec.feiyu.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.garvotec.feiyu.Controls.TommAdControl;
import com.garvotec.utils.http.ITommEvent;
import com.garvotec.utils.http.TTommHttpDownloader;
import com.garvotec.utils.http.TTommProxy;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import org.junit.Test;

public class DownloaderTest extends AppCase
{
	/**
	 * The provinces list, whose reply contains both 山东 and 北京.
	 */
	private static final String URL = "http://weather.example/weatherapi.ashx?f=GetProvinces&a=null";

	/**
	 * A listener that claims the given event type name and collects every event it receives.
	 */
	private static ITommEvent listener(final String type, final List<EventObject> events)
	{
		return new ITommEvent()
		{
			public String GetEventArgType()
			{
				return type;
			}

			public void OnGetEvent(Object sender, EventObject arg)
			{
				events.add(arg);
			}
		};
	}

	@Test
	public void downloadsStringsAndFilesSyncAndAsyncDirectOrThroughAProxyWithHeaders() throws Exception
	{
		assertTrue(TTommHttpDownloader.DownloadString(URL).contains("山东"));
		// The test server itself serves as the proxy.
		TTommProxy proxy = new TTommProxy("127.0.0.1", server.getListeningPort());
		System.setProperty("http.proxyPort", "9");
		// Once the system proxy port property is changed, the plain download fails, and the
		// failure shows as null rather than an exception.
		assertNull(TTommHttpDownloader.DownloadString(URL));
		// The call given an explicit proxy still succeeds and sends the extra header.
		assertTrue(TTommHttpDownloader.DownloadString(URL, proxy, Collections.singletonMap("ClientVer", "7")).contains("北京"));
		// The server records header names in lower case.
		assertEquals("7", server.lastHeaders.get("clientver"));
		File file = File.createTempFile("provinces", ".json");
		assertTrue(TTommHttpDownloader.DownloadFile(URL, file.getPath(), proxy, null));
		assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("山东"));

		// Async completions arrive on the downloads' threads, so the list is synchronized.
		List<EventObject> events = Collections.synchronizedList(new ArrayList<EventObject>());
		TTommHttpDownloader downloader = new TTommHttpDownloader();
		// The lower-case type name still receives the event, so type names are matched regardless
		// of case.
		downloader.AddTommEventListener(listener("tondownloadstringcomplete", events));
		downloader.AddTommEventListener(listener(TTommHttpDownloader.TOnDownloadFileComplete.class.getSimpleName(), events));
		downloader.DownloadStringAsync(URL, proxy, null);
		downloader.DownloadFileAsync(URL, file.getPath(), proxy, null);
		// One event from each listener is expected: the string download and the file download.
		await(() -> events.size() == 2);
		for (EventObject e : events)
		{
			// The check depends on the event type: a file event must report success, and a string
			// event must contain 山东.
			assertTrue(e instanceof TTommHttpDownloader.TOnDownloadFileComplete
					? ((TTommHttpDownloader.TOnDownloadFileComplete)e).IsSuccess()
					: ((TTommHttpDownloader.TOnDownloadStringComplete)e).GetResult().contains("山东"));
		}
	}

	@Test
	public void eventsReachOnlyListenersOfTheirArgumentsType()
	{
		List<EventObject> strings = new ArrayList<EventObject>();
		List<EventObject> files = new ArrayList<EventObject>();
		TTommHttpDownloader downloader = new TTommHttpDownloader();
		downloader.AddTommEventListener(listener("TOnDownloadStringComplete", strings));
		downloader.AddTommEventListener(listener("TOnDownloadFileComplete", files));
		// Only the listener whose type matches gets the string event; a bare EventObject reaches
		// neither listener, so the counts end at 1 and 0.
		downloader.FireEvent(downloader.new TOnDownloadStringComplete(downloader, "x", null, true));
		downloader.FireEvent(new EventObject(downloader));
		assertEquals(1, strings.size());
		assertEquals(0, files.size());
	}

	@Test
	public void adControlAddsAViewPerAdAndHandsClicksToItsProvider()
	{
		final List<TommAdControl.AdItem> clicked = new ArrayList<TommAdControl.AdItem>();
		TommAdControl ads = new TommAdControl(app);
		ads.setProvider(new TommAdControl.AdProvider()
		{
			public void requestAds(String url, TommAdControl.AdCallback callback)
			{
				// Two items, where the second has a Size and no Link, and each must still become a
				// view.
				callback.onResult(this, "{\"Result\":true,\"RetObject\":[{\"Title\":\"a\",\"Link\":\"http://a\"},{\"Title\":\"b\",\"Size\":12}]}");
			}

			public View createView(TommAdControl.AdItem item)
			{
				TextView view = new TextView(app);
				view.setText(item.title);
				return view;
			}

			public void onItemClick(TommAdControl.AdItem item)
			{
				clicked.add(item);
			}
		});
		ads.loadAds();
		// Runs anything loadAds posted to the main looper before the children are counted.
		idle();
		assertEquals(2, ads.getChildCount());
		ads.getChildAt(1).performClick();
		// The click on the second view hands over that view's own item, with title b and size 12.
		assertEquals("b 12", clicked.get(0).title + " " + clicked.get(0).size);
	}
}
