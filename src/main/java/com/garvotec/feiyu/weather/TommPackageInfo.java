/*
 * Reports two facts: the installed versionName, or an empty string if the package lookup fails,
 * and a device identifier. For the identifier, GetImei falls back to the secure ANDROID_ID and
 * then to a random UUID. GetImei needs FeiYuWeatherApp's instance to be set.
 */
package com.garvotec.feiyu.weather;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class TommPackageInfo
{
    public static String GetVersion(Context context)
    {
        String s = "";
        try
        {
            String packagename = context.getPackageName();
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(packagename,
                    PackageManager.GET_CONFIGURATIONS);
            s = pinfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {

        }
        return s;
    }
    
    public static String GetImei()
    {
        TelephonyManager tm = (TelephonyManager)FeiYuWeatherApp.GetInstance().getSystemService(Context.TELEPHONY_SERVICE);  
        String deviceId = tm.getDeviceId();
        // A device ID that is missing or shorter than five characters is replaced by ANDROID_ID
        // with a $$ prefix; a null ANDROID_ID becomes the text $$null through string
        // concatenation.
        if (deviceId == null || deviceId.equalsIgnoreCase("") || deviceId.length()<5)
        {
            deviceId = "$$"
                    + Settings.Secure.getString(FeiYuWeatherApp.GetInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        if (deviceId == null || deviceId.equalsIgnoreCase("")
                || deviceId.equalsIgnoreCase("$$9774d56d682e549c") || deviceId.equalsIgnoreCase("$$null"))
        {
            // The UUID is not stored, so in this case each call returns a different value.
            deviceId = UUID.randomUUID().toString();
        }

        return deviceId.toUpperCase();
    }
}
