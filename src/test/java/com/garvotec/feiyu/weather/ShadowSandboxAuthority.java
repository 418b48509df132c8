/*
 * A Robolectric shadow that answers false for every sandbox-activity check, so activity starts
 * take the ordinary path.
 */
package com.garvotec.feiyu.weather;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host leaves the system context null, which LocalActivityManager.startActivity needs here. */
@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
public class ShadowSandboxAuthority
{
	/**
	 * Static and independent of its arguments, so it never needs the system context.
	 */
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent)
	{
		return false;
	}
}
