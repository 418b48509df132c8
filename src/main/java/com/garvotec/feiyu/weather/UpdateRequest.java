package com.garvotec.feiyu.weather;

import android.content.Context;

/**
 * What an update check asks with: the installed version.
 */
public class UpdateRequest {
    public String version = "";

    public static UpdateRequest create(Context context) {
        UpdateRequest request = new UpdateRequest();
        request.version = TommPackageInfo.GetVersion(context);
        return request;
    }
}
