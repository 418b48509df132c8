/*
 * createDialog gives an indeterminate dialog that cannot be cancelled, so the back key does not
 * dismiss it.
 */
package com.garvotec.utils.common;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The shared loading dialog: a plain indeterminate progress dialog.
 */
public class FyProgressDialog extends ProgressDialog
{
	public FyProgressDialog(Context context)
	{
		super(context);
	}

	public static FyProgressDialog createDialog(Context context)
	{
		FyProgressDialog dialog = new FyProgressDialog(context);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		return dialog;
	}
}
