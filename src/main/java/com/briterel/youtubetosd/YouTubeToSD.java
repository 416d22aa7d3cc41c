/*
 * Activity that hosts a WebView browsing the home page, with toolbar buttons to go home, go back,
 * open the current page in an external app, open the system downloads list, and start a YTDownload
 * for the current page under a title the user types. A "browser_mode" preference chooses a mobile
 * or desktop user agent; later changes reapply it and reload home. A static limited flag makes the
 * download button show a notice instead of the dialog. A privacy dialog from arPrivacy is shown at
 * start and from the menu.
 */
package com.briterel.youtubetosd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.briterel.arlib.utils.arMisc;
import com.briterel.arlib.utils.arPrivacy;

public class YouTubeToSD extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {

    static String _ADMOB_ID = "YOUR_ADMOB_AD_UNIT_ID";
    
    static String _HOME_URL = "http://www.youtube.com";
    static String _USER_AGENT_MOBILE = "Mozilla/5.0 (Linux; U; Android 4.0.4) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Safari/534.30";
    static String _USER_AGENT_DESKTOP = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/534.24 (KHTML, like Gecko) Chrome/11.0.696.34 Safari/534.24";
    
    static String _EMAIL = "developer@mail.example";
    static String _MORE_APPS = "http://apps.example";
    static String _TUTORIAL = "http://apps.example/yt2sd_tutorial.html";
    
    /**
     * While true, the download button only shows a warning; the download dialog path runs only
     * once this is false.
     */
    static boolean limited = true;
    
    /**
     * Built once in onCreate and reused; its button listeners are attached again on every download
     * press.
     */
    public Dialog download_dialog;
    Button ddcancel;
    Button ddok;
    
    EditText txt_ddvideo_url;
    EditText txt_ddtitle;
    
    Activity activity;
    /**
     * Same object as this, kept so anonymous listeners can reach the Activity.
     */
    YouTubeToSD parent;
    String video_url, title;
    WebView web_view;
    
    ImageButton home, play, download, back, download_show;
    int year_index;
    String user_agent;
    
    static String _BRITEREL_BANNER_URL = "http://apps.example/apps/banners";
    
    private SharedPreferences prefs;
    
    /**
     * Version name shown in the info dialog; "" if the package lookup fails.
     */
    String _VER;
    
    arPrivacy privacy;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        // PRIVACY
        privacy = new arPrivacy(this, "http://apps.example/privacy/app.php");
        privacy.setAdID(_ADMOB_ID);
        privacy.setAdLayoutID(R.id.ad_layout);
        privacy.ShowDialog(R.string.privacy_title, R.string.privacy_text,
        		R.string.privacy_dont_ask_again, R.string.privacy_laccept, R.string.privacy_linfo,
				R.string.privacy_lexit, false);
        
        parent = this;
        
        title = "";
        video_url = "";
        
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	// Registered before the manual call below, so later preference edits also reach
    	// onSharedPreferenceChanged.
    	prefs.registerOnSharedPreferenceChangeListener(this);
    	
        
        // Called with a null key while web_view is still null, so it only sets user_agent; the
        // agent is applied to the WebView further down.
        onSharedPreferenceChanged(prefs, null);
        
    	home = (ImageButton)findViewById(R.id.home);
    	play = (ImageButton)findViewById(R.id.play);
    	back = (ImageButton)findViewById(R.id.back);
    	download = (ImageButton)findViewById(R.id.download);
    	download_show = (ImageButton)findViewById(R.id.download_show);
    	web_view = (WebView)findViewById(R.id.web_view);
    	// A plain WebViewClient keeps followed links inside this WebView instead of handing them
    	// to another app.
    	web_view.setWebViewClient(new WebViewClient());
    	
    	web_view.getSettings().setJavaScriptEnabled(true);
    	web_view.getSettings().setUserAgentString(user_agent);
    	
    	web_view.loadUrl(_HOME_URL);
    	
    	// Create the dialog
    	download_dialog = new Dialog(parent);
    	download_dialog.setContentView(R.layout.download_dialog);
    	download_dialog.setTitle(R.string.download_current);
    	
    	ddcancel = (Button)download_dialog.findViewById(R.id.ddownload_cancel);
    	ddok = (Button)download_dialog.findViewById(R.id.ddownload_ok);
    	txt_ddvideo_url = (EditText)download_dialog.findViewById(R.id.txt_dvideo_url);
    	txt_ddtitle = (EditText)download_dialog.findViewById(R.id.txt_dfilename);
    	txt_ddvideo_url.setSingleLine();
    	txt_ddtitle.setSingleLine();
        
    	activity = this;
    	
    	try {
			_VER = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			_VER = "";
			e.printStackTrace();
		}
    	
    	home.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				// Reloads home only when on another page or on none yet, so pressing home on the
				// home page does nothing.
				if(!_HOME_URL.equals(web_view.getUrl()))
					web_view.loadUrl(_HOME_URL);
			}
		});
    	
    	back.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				if(web_view.canGoBack())
					web_view.goBack();
			}
		});
    	
    	play.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				// Hands the current page to whatever app handles ACTION_VIEW for it; ignored on
				// the home page and before any page has loaded.
				if(web_view.getUrl() != null && !web_view.getUrl().equals(_HOME_URL))
					playVideo(web_view.getUrl());
			}
		});
    	
    	download.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				if(YouTubeToSD.limited)
				{
					arMisc.OkDialog(parent, R.string.warning, R.string.msg, R.string.ok);
				}
				else
				{
					// Prefills the current page link and clears the title on every open.
					txt_ddvideo_url.setText(web_view.getUrl());
					txt_ddtitle.setText("");
					
					// Listeners are replaced on each open, so only one pair is ever attached.
					ddcancel.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v) {
							download_dialog.dismiss();
						}
					});
					ddok.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							video_url = txt_ddvideo_url.getText().toString();
							title = txt_ddtitle.getText().toString();
							
							// Check if we have a title
							if(title.equals(""))
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(activity);
								builder.setCancelable(true);
								builder.setIcon(R.drawable.icon_warning);
								builder.setTitle(R.string.warning);
								builder.setMessage(R.string.war_no_title);
								builder.setInverseBackgroundForced(true);
						    	builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								
									public void onClick(DialogInterface dialog, int which) {
										downloadVideo(video_url, title);
									}
								});
						    	
						    	AlertDialog alert = builder.create();
								alert.show();
							}
							else
								downloadVideo(video_url, title);
							
							download_dialog.dismiss();
						}
					});
					
					download_dialog.show();
				}
			}
		});
    	
    	download_show.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				// NEW_TASK opens the system downloads list as its own task.
				Intent i = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}
		});
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////////////
	// MAIN MENU HANDLERS
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater awMenu = getMenuInflater();
		awMenu.inflate(R.xml.main_menu, menu);
		
		return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
		case R.id.mm_options:
			startActivity(new Intent(this, Preferences.class));
			return true;
		case R.id.mm_downloads:
			Intent i = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			return true;
		case R.id.mm_info:
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle(R.string.app_name);
	    	builder.setIcon(R.drawable.icon);
	    	builder.setCancelable(true);
	    	// Instruction text, the version label and _VER are joined into one message.
	    	builder.setMessage(getText(R.string.instructions).toString() + getText(R.string.version) + _VER);
	    	
	    	builder.setNeutralButton(R.string.ok, null);
	    	builder.setPositiveButton(R.string.email_us, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(Intent.ACTION_SEND);
			    	i.setType("plain/text");
			    	i.putExtra(Intent.EXTRA_EMAIL, new String[]{_EMAIL});
			    	i.putExtra(Intent.EXTRA_SUBJECT, "");
			    	startActivity(Intent.createChooser(i, getText(R.string.send_email)));
				}
			});
	    	
	    	builder.show();
	    	return true;
		case R.id.mm_privacy:
	    	privacy.ShowDialog(R.string.privacy_title, R.string.privacy_text, 
	        		R.string.privacy_dont_ask_again, R.string.privacy_laccept, R.string.privacy_linfo,
					R.string.privacy_lexit, true);
        	return true;
		case R.id.mm_more_apps:
			openUri(Uri.parse(_MORE_APPS));
			return true;
		case R.id.mm_tutorial:
			openUri(Uri.parse(_TUTORIAL));
			return true;
		case R.id.mm_exit:
			Exit();
			return true;
		}
		
        return super.onOptionsItemSelected(item);
    }
    
    ///////////////////////////////////////////////////////////////////
    // APP EXIT MANAGEMENT
    @Override
    public void onBackPressed()
    {
    	// Back always asks to quit instead of stepping back in the WebView; the back toolbar
    	// button handles page history.
    	Exit();
    }
    
    public void Exit()
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setCancelable(true);
    	builder.setIcon(R.drawable.icon);
    	builder.setTitle(R.string.app_name);
    	builder.setMessage(R.string.quit);
    	builder.setInverseBackgroundForced(true);
    	builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
    	builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which)
    		{
    			dialog.dismiss();
    		}
    	});
    	
    	AlertDialog alert = builder.create();
    	alert.show();
    }
    
	////////////////////////////////////////////
	// VIDEO DOWNLOAD
    
    private void downloadVideo(String url, String title)
    {
    	// Spaces and apostrophes become underscores, and colons, !, commas and & are removed; e.g.
    	// "Don't Stop: Live!" becomes "Don_t_Stop_Live".
    	title = title.replace(" ", "_");
    	title = title.replace(":", "");
    	title = title.replace("'", "_");
    	title = title.replace("!", "");
    	title = title.replace(",", "");
    	title = title.replace("&", "");
    	
		
    	YTDownload d = new YTDownload(this, url, title);
    	// The download is started with start() and this method returns without waiting.
    	d.start();
    }
    
    public void playVideo(String uri_string)
    {
    	try
    	{
    	Uri uri = Uri.parse(uri_string);
    	Intent i = new Intent(Intent.ACTION_VIEW, uri);
	    	
	    	startActivity(i);
    	}catch (Exception e) {
    		// Any failure to start a viewer, such as no app for the link, ends in this toast.
    		arMisc.Toast(this, R.string.err_no_player, true);
    	}
    }
    
    public void openUri(Uri uri)
    {
    	try
    	{
    	Intent i = new Intent(Intent.ACTION_VIEW, uri);
	    	
	    	startActivity(i);
    	}catch (Exception e) {
    		arMisc.Toast(this, R.string.err_no_browser, true);
    	}
    }
    
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
    	// A non-numeric value makes Integer.valueOf throw. Values other than 0 or 1 leave
    	// user_agent unchanged.
    	int bmode = Integer.valueOf(prefs.getString("browser_mode", "0"));
    	
    	if(bmode == 0) user_agent = _USER_AGENT_MOBILE;
    	if(bmode == 1) user_agent = _USER_AGENT_DESKTOP;
    	
    	// Skipped during the first call from onCreate, before the WebView exists. After that, any
    	// preference change reloads the home page with the chosen agent.
    	if(web_view != null) {
    		System.out.println("bmode: CIAO!!!");
    		web_view.getSettings().setUserAgentString(user_agent);
    		
    		web_view.loadUrl(_HOME_URL);
    	}
    	
    	System.out.println("bmode:"+bmode+" "+_HOME_URL+" "+user_agent);
	}
	
	@Override public void onDestroy()
	{
		super.onDestroy();
		// Ends the whole process after the activity is destroyed, so anything else running in it
		// stops too.
		System.exit(0);
	}
}
