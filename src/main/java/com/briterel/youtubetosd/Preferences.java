/*
 * Settings screen, locked to landscape, whose preference items are all loaded from the preferences
 * XML resource.
 */
package com.briterel.youtubetosd;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceActivity;

public class Preferences extends PreferenceActivity 
{	
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    
	    addPreferencesFromResource(R.xml.preferences);
	}
}
