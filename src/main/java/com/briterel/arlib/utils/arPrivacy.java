/*
 * Privacy consent dialog shown at start and from the menu: accept (optionally never asking again),
 * read the privacy page, or leave the app. Accepting shows the ad.
 * The ad is a plain stand-in, since no ad SDK is used here: it is a TextView with the ad unit id,
 * added once to the ad layout.
 */
package com.briterel.arlib.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

public class arPrivacy
{
	// Its own preferences file: the app reloads its page on every change of the default one.
	private static String _PREFS = "arPrivacy";
	private static String _KEY_DONT_ASK = "dont_ask_again";
	
	Activity activity;
	String privacy_url;
	String ad_id;
	int ad_layout_id;
	TextView ad_view;
	
	public arPrivacy(Activity activity, String privacy_url)
	{
		this.activity = activity;
		this.privacy_url = privacy_url;
	}
	
	public void setAdID(String id)
	{
		ad_id = id;
	}
	
	public void setAdLayoutID(int id)
	{
		ad_layout_id = id;
	}
	
	public void ShowDialog(int title, int text, int dont_ask_again, int accept, int info, int exit, boolean force)
	{
		final SharedPreferences prefs = activity.getSharedPreferences(_PREFS, Activity.MODE_PRIVATE);
		
		if(!force && prefs.getBoolean(_KEY_DONT_ASK, false))
		{
			ShowAd();
			return;
		}
		
		final CheckBox dont_ask = new CheckBox(activity);
		dont_ask.setText(dont_ask_again);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(false);
		builder.setTitle(title);
		builder.setMessage(text);
		builder.setView(dont_ask);
		builder.setPositiveButton(accept, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().putBoolean(_KEY_DONT_ASK, dont_ask.isChecked()).commit();
				ShowAd();
			}
		});
		builder.setNeutralButton(info, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(privacy_url)));
			}
		});
		builder.setNegativeButton(exit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		});
		builder.show();
	}
	
	private void ShowAd()
	{
		if(ad_view != null) return;
		
		ad_view = new TextView(activity);
		ad_view.setText(ad_id);
		((ViewGroup)activity.findViewById(ad_layout_id)).addView(ad_view);
	}
}
