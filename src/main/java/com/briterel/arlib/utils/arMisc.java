/*
 * Small UI helpers shared by the app: an OK dialog and a toast, each from string resource ids.
 */
package com.briterel.arlib.utils;

import android.app.AlertDialog;
import android.content.Context;

public class arMisc
{
	public static void OkDialog(Context context, int title, int message, int ok)
	{
		OkDialog(context, title, message, ok, 0);
	}
	
	/**
	 * Shows an AlertDialog whose one button closes it; icon 0 shows none.
	 */
	public static void OkDialog(Context context, int title, int message, int ok, int icon)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(true);
		builder.setIcon(icon);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(ok, null);
		builder.show();
	}
	
	public static void Toast(Context context, int text, boolean long_toast)
	{
		android.widget.Toast.makeText(context, text, long_toast ? android.widget.Toast.LENGTH_LONG : android.widget.Toast.LENGTH_SHORT).show();
	}
}
