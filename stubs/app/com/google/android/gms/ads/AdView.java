// Stand-in for the banner view of Google's mobile ads library, which is not served here.
// It shows nothing and serves no ad: every loadAd reports "no fill" to its listener.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View
{
	private AdListener FListener = null;

	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setAdListener(AdListener listener)
	{
		FListener = listener;
	}

	public void loadAd(AdRequest request)
	{
		if (FListener != null)
		{
			FListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
		}
	}
}
