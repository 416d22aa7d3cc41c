/*
 * Exercises the browser activity's toolbar buttons, menu items and back key under Robolectric,
 * with a fresh activity built before each test. Results are read through Robolectric shadows:
 * intents the activity started, the latest AlertDialog and toast, and the WebView's URL and user
 * agent. Downloads stay limited here, so the download button only shows a notice. Dialog clicks
 * idle the main looper before anything is asserted.
 */
package com.briterel.youtubetosd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The browser's toolbar and menu jobs. No test destroys the activity: onDestroy ends the process.
 */
@RunWith(RobolectricTestRunner.class)
public class YouTubeToSDTest
{
	/**
	 * The start page, and where the home button and a browser-mode change both lead.
	 */
	static final String HOME = "http://www.youtube.com";
	static final String VIDEO = "http://www.youtube.com/watch?v=aBcDeFgHiJk";
	
	YouTubeToSD app;
	
	@Before
	public void start()
	{
		app = Robolectric.buildActivity(YouTubeToSD.class).setup().get();
	}
	
	/**
	 * Robolectric removes each intent it returns, so successive calls see later starts; it returns
	 * null when none is left.
	 */
	Intent started()
	{
		return shadowOf(app).getNextStartedActivity();
	}
	
	AlertDialog latestDialog()
	{
		return ShadowAlertDialog.getLatestAlertDialog();
	}
	
	void click(AlertDialog dialog, int button)
	{
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	/**
	 * After this, starting an activity with no matching handler throws ActivityNotFoundException,
	 * which reaches the no-player and no-browser branches.
	 */
	void noAppTakesIntents()
	{
		shadowOf(app.getApplication()).checkActivities(true);
	}
	
	@Test
	public void startOpensHomeWithMobileAgent()
	{
		assertEquals(HOME, app.web_view.getUrl());
		// The mobile agent is set at start, before any option is changed.
		assertEquals(YouTubeToSD._USER_AGENT_MOBILE, app.web_view.getSettings().getUserAgentString());
	}
	
	@Test
	public void backReturnsToThePreviousPageAndHomeGoesHome()
	{
		// Robolectric's WebView keeps history only of pages said to be visited.
		shadowOf(app.web_view).pushEntryToHistory(HOME);
		// With VIDEO as the latest entry, back should step to HOME.
		shadowOf(app.web_view).pushEntryToHistory(VIDEO);
		app.findViewById(R.id.back).performClick();
		assertEquals(HOME, app.web_view.getUrl());
		
		// Home returns to HOME from whatever page is loaded.
		app.web_view.loadUrl(VIDEO);
		app.findViewById(R.id.home).performClick();
		assertEquals(HOME, app.web_view.getUrl());
	}
	
	@Test
	public void playViewsTheCurrentPageOrSaysNoPlayer()
	{
		app.web_view.loadUrl(VIDEO);
		app.findViewById(R.id.play).performClick();
		Intent view = started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The play intent carries the page's URL as its data.
		assertEquals(VIDEO, view.getDataString());
		
		noAppTakesIntents();
		app.findViewById(R.id.play).performClick();
		// When no app takes the view intent, a toast replaces the crash.
		assertEquals(app.getString(R.string.err_no_player), ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void homeLoadsAndPlayWaitsBeforeAPageHasCommitted()
	{
		// Robolectric's WebView then reports no URL, as a real one does before its first page.
		shadowOf(app.web_view).pushEntryToHistory(null);
		// With no URL yet, play starts nothing and shows no toast.
		app.findViewById(R.id.play).performClick();
		assertEquals(null, started());
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		
		app.findViewById(R.id.home).performClick();
		assertEquals(HOME, app.web_view.getUrl());
	}
	
	@Test
	public void downloadWhileLimitedOnlyShowsTheNotice()
	{
		// While limited, the button shows the warning notice and the download dialog never opens.
		app.findViewById(R.id.download).performClick();
		assertEquals(app.getString(R.string.warning), shadowOf(latestDialog()).getTitle());
		assertEquals(app.getString(R.string.msg), shadowOf(latestDialog()).getMessage());
		assertFalse(app.download_dialog.isShowing());
	}
	
	@Test
	public void downloadsButtonAndMenuShowTheDownloads()
	{
		app.findViewById(R.id.download_show).performClick();
		assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, started().getAction());
		shadowOf(app).clickMenuItem(R.id.mm_downloads);
		assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, started().getAction());
	}
	
	@Test
	public void optionsSetTheDesktopAgentAndReloadHome()
	{
		shadowOf(app).clickMenuItem(R.id.mm_options);
		// The options screen is built from the intent the menu started.
		Preferences options = Robolectric.buildActivity(Preferences.class, started()).setup().get();
		
		// Loading VIDEO first proves the change reloads HOME rather than the current page.
		app.web_view.loadUrl(VIDEO);
		((ListPreference)options.findPreference("browser_mode")).setValue("1");
		// Idling lets the preference-change handling run before the agent and URL are read.
		shadowOf(Looper.getMainLooper()).idle();
		
		assertEquals(YouTubeToSD._USER_AGENT_DESKTOP, app.web_view.getSettings().getUserAgentString());
		assertEquals(HOME, app.web_view.getUrl());
	}
	
	@Test
	public void infoShowsInstructionsWithVersionAndEmailsTheDeveloper()
	{
		shadowOf(app).clickMenuItem(R.id.mm_info);
		AlertDialog info = latestDialog();
		// The message is the instructions, the version label and the version name 1.0, joined with
		// nothing between them.
		assertEquals(app.getString(R.string.instructions) + app.getString(R.string.version) + "1.0",
				shadowOf(info).getMessage().toString());
		
		click(info, AlertDialog.BUTTON_POSITIVE);
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the send intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The recipient list must hold exactly one address.
		assertArrayEquals(new String[]{"developer@mail.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}
	
	@Test
	public void moreAppsAndTutorialOpenTheirLinksOrSayNoBrowser()
	{
		shadowOf(app).clickMenuItem(R.id.mm_more_apps);
		// Each menu item opens its own fixed link.
		assertEquals("http://apps.example", started().getDataString());
		shadowOf(app).clickMenuItem(R.id.mm_tutorial);
		assertEquals("http://apps.example/yt2sd_tutorial.html", started().getDataString());
		
		noAppTakesIntents();
		// With no handler available, the tutorial item shows the no-browser toast.
		shadowOf(app).clickMenuItem(R.id.mm_tutorial);
		assertEquals(app.getString(R.string.err_no_browser), ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void exitAndTheBackKeyAskToQuit()
	{
		shadowOf(app).clickMenuItem(R.id.mm_exit);
		assertEquals(app.getString(R.string.quit), shadowOf(latestDialog()).getMessage());
		// The negative button closes the question and leaves the activity running.
		click(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(app.isFinishing());
		
		// A full press, down then up, must open the same quit question.
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(app.getString(R.string.quit), shadowOf(latestDialog()).getMessage());
		// The positive button finishes the activity.
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(app.isFinishing());
	}
}
