/*
 * Each test builds a fresh activity, which opens the privacy dialog at start unless a ticked box
 * was saved earlier. The helpers find that dialog by its title and press its buttons. After each
 * press they idle the main looper, so the click handlers finish before any assertion. The saved
 * choice stays in shared preferences across activities built in the same test, so the first test's
 * steps depend on their order.
 */
package com.briterel.youtubetosd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The privacy dialog that YouTubeToSD shows through arPrivacy at start and from its menu.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacyTest
{
	YouTubeToSD start()
	{
		return Robolectric.buildActivity(YouTubeToSD.class).setup().get();
	}
	
	AlertDialog privacyDialog(YouTubeToSD app)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.privacy_title), shadowOf(dialog).getTitle());
		return dialog;
	}
	
	void click(AlertDialog dialog, int button)
	{
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	void accept(AlertDialog dialog, boolean dont_ask_again)
	{
		((CheckBox)shadowOf(dialog).getView()).setChecked(dont_ask_again);
		click(dialog, AlertDialog.BUTTON_POSITIVE);
	}
	
	void assertAdShows(YouTubeToSD app)
	{
		ViewGroup ad_layout = (ViewGroup)app.findViewById(R.id.ad_layout);
		assertEquals(1, ad_layout.getChildCount());
		// The ad view is a TextView holding the ad id. Exactly one child also shows that a repeat
		// accept adds no second view.
		assertEquals(YouTubeToSD._ADMOB_ID, ((TextView)ad_layout.getChildAt(0)).getText().toString());
	}
	
	@Test
	public void acceptShowsTheAdAndOnlyATickedBoxSkipsTheDialogAtStart()
	{
		YouTubeToSD app = start();
		// Accepting unticked shows the ad but saves false, so the next start asks again.
		accept(privacyDialog(app), false);
		assertAdShows(app);
		
		app = start();
		AlertDialog asked = privacyDialog(app);
		accept(asked, true);
		
		app = start();
		// The latest dialog is still the old one, so this start built no dialog and went straight
		// to the ad.
		assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
		assertAdShows(app);
		
		// The menu shows the dialog even though the ticked choice is saved.
		shadowOf(app).clickMenuItem(R.id.mm_privacy);
		AlertDialog again = privacyDialog(app);
		assertNotSame(asked, again);
		accept(again, true);
		// The ad layout still has a single child after the second accept on the same activity.
		assertAdShows(app);
	}
	
	@Test
	public void exitFinishesTheApp()
	{
		YouTubeToSD app = start();
		click(privacyDialog(app), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(app.isFinishing());
	}
	
	@Test
	public void infoViewsThePrivacyPage()
	{
		YouTubeToSD app = start();
		click(privacyDialog(app), AlertDialog.BUTTON_NEUTRAL);
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://apps.example/privacy/app.php", view.getDataString());
	}
}
