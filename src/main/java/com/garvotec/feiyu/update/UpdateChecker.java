/*
 * Runs an asynchronous version check: check() builds the query from the request's version and the
 * stored imei, registers this object on a new downloader and starts the string download.
 * OnGetEvent then reads the completed reply, copies ver, desc and url into AppStatus's static
 * fields, and only after that calls the listener. A listener set after the reply has arrived is
 * not called.
 */
package com.garvotec.feiyu.update;

import com.garvotec.core.data.AppStatus;
import com.garvotec.feiyu.weather.UpdateRequest;
import com.garvotec.utils.http.ITommEvent;
import com.garvotec.utils.http.TTommHttpDownloader;

import java.util.EventObject;

import org.json.JSONObject;

/**
 * Asks the version service whether a newer version exists; an answer with ver, desc and url is
 * kept in AppStatus and the listener is told, on the download's thread.
 */
public class UpdateChecker implements ITommEvent {
    public interface Listener {
        public void onUpdateAvailable();
    }

    private String imei;
    private Listener listener = null;

    public UpdateChecker(String imei) {
        this.imei = imei;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void check(UpdateRequest request) {
        TTommHttpDownloader downloader = new TTommHttpDownloader();
        downloader.AddTommEventListener(this);
        // Each call uses a fresh downloader, so two calls send two requests; version 1.0 yields
        // a={ver:"1.0",imei:"<imei>"}.
        downloader.DownloadStringAsync(String.format(
                "http://updates.example/weatherapi.ashx?f=CheckNewVersion&a={ver:\"%s\",imei:\"%s\"}",
                request.version, imei), null, null);
    }

    @Override
    public String GetEventArgType() {
        // The downloader delivers only events of this type name here, which is what makes the cast
        // below hold.
        return TTommHttpDownloader.TOnDownloadStringComplete.class.getSimpleName();
    }

    @Override
    public void OnGetEvent(Object sender, EventObject args) {
        String result = ((TTommHttpDownloader.TOnDownloadStringComplete)args).GetResult();
        // A reply that does not parse as a JSON object throws here, and the exception is
        // swallowed, leaving AppStatus and the listener untouched.
        try {
            JSONObject obj = new JSONObject(result);
            // All three keys are required; a partial answer changes nothing.
            if(obj.has("ver") && obj.has("desc") && obj.has("url")) {
                AppStatus.latestVersion = obj.getString("ver");
                AppStatus.versionInfo = obj.getString("desc");
                AppStatus.downloadUrl = obj.getString("url");
                if(listener != null) listener.onUpdateAvailable();
            }
        } catch(Exception e) {}
    }
}
