// Stand-in for the ad listener of Google's mobile ads library: its callback does nothing.
package com.google.android.gms.ads;

public abstract class AdListener
{
	public void onAdFailedToLoad(int errorCode)
	{
	}
}
