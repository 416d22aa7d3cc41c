/*
 * Runs the download flow under Robolectric against a VideoInfoServer on a local port. Each test
 * writes the server's address to the ytparse.host system property and clears the limited flag
 * before the activity is built. The download helper fills in and confirms the download dialog. The
 * assertions then poll the main looper until a DownloadManager request or an error dialog appears.
 * Teardown stops the server and sets the flag back, so setup and teardown bracket every test.
 */
package com.briterel.youtubetosd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The download job, from the download button to the DownloadManager request or an error dialog,
 * with VideoInfoServer answering the video-info requests. The paid-version gate is opened here
 * alone.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
	/**
	 * The tests expect the catalog to list this id with itag 18 and the title Morning Walk.
	 */
	static final String ID = "aBcDeFgHiJk";
	static final String VIDEO = "http://www.youtube.com/watch?v=" + ID;
	
	VideoInfoServer server;
	YouTubeToSD app;
	
	@Before
	public void start() throws IOException
	{
		// The relative path resolves against the working directory, so the tests must run from the
		// project root.
		server = new VideoInfoServer(new File("stubs/videos.txt"));
		System.setProperty("ytparse.host", server.host());
		// With the flag false, the download button opens the download dialog instead of the notice
		// that the limited-mode test in YouTubeToSDTest expects.
		YouTubeToSD.limited = false;
		app = Robolectric.buildActivity(YouTubeToSD.class).setup().get();
	}
	
	@After
	public void stop()
	{
		// Sets the flag back to true so later tests start in the limited state.
		YouTubeToSD.limited = true;
		server.stop();
	}
	
	/**
	 * The title is typed only after the dialog opens, because opening the dialog clears the title
	 * field, as the first test shows.
	 */
	void download(String url, String title)
	{
		app.web_view.loadUrl(url);
		app.findViewById(R.id.download).performClick();
		app.txt_ddtitle.setText(title);
		app.ddok.performClick();
	}
	
	/**
	 * Idles the main looper, for ten seconds at most, while the worker thread runs.
	 */
	void idleUntil(BooleanSupplier done) throws InterruptedException
	{
		// On timeout the loop just returns; the caller's assertion then reports the failure.
		for(int i = 0; i < 200 && !done.getAsBoolean(); ++i)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}
	
	/**
	 * The count is the total number of requests expected so far in the test, so a test's second
	 * download passes 2.
	 */
	ShadowDownloadManager.ShadowRequest request(int count) throws InterruptedException
	{
		ShadowDownloadManager dm = shadowOf((DownloadManager)app.getSystemService(Context.DOWNLOAD_SERVICE));
		idleUntil(() -> dm.getRequestCount() == count);
		assertEquals(count, dm.getRequestCount());
		return shadowOf(dm.getRequest(count - 1)); // ids count from 0
	}
	
	void assertDownloadedAs(int count, String itag18_file) throws InterruptedException
	{
		ShadowDownloadManager.ShadowRequest request = request(count);
		// Expects the itag 18 stream URL from the server's answer, with the server's sig for that
		// id and itag appended as the signature parameter.
		assertEquals("http://" + server.host() + "/videoplayback?id=" + ID + "&itag=18&signature=" + VideoInfoServer.sig(ID, "18"),
				request.getUri().toString());
		assertEquals(downloads(itag18_file).getPath(), request.getDestination().getPath());
	}
	
	File downloads(String name)
	{
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
	}
	
	void assertErrorDialog(int message) throws InterruptedException
	{
		String expected = app.getString(message);
		// Concatenating with an empty string turns a message that is still null into the text
		// null, so the comparison keeps waiting instead of failing.
		idleUntil(() -> expected.equals("" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.error), shadowOf(dialog).getTitle());
		assertEquals(expected, shadowOf(dialog).getMessage());
	}
	
	@Test
	public void dialogOpensWithThePageLinkAndCancelCloses()
	{
		app.web_view.loadUrl(VIDEO);
		app.findViewById(R.id.download).performClick();
		assertTrue(app.download_dialog.isShowing());
		assertEquals(VIDEO, app.txt_ddvideo_url.getText().toString());
		assertEquals("", app.txt_ddtitle.getText().toString());
		
		app.txt_ddtitle.setText("Clip");
		app.ddcancel.performClick();
		assertFalse(app.download_dialog.isShowing());
		app.findViewById(R.id.download).performClick();
		assertEquals("", app.txt_ddtitle.getText().toString());
	}
	
	@Test
	public void titledDownloadGoesToDownloadsUnderTheCleanedTitleAndATakenNameIsNumbered() throws Exception
	{
		// The typed title is cleaned: each run of spaces and punctuation becomes one underscore,
		// so the title with an apostrophe, colon, exclamation mark, comma and slash becomes
		// Don_t_Stop_Live_a_b.
		download(VIDEO, "Don't Stop: Live!, a/b");
		assertDownloadedAs(1, "Don_t_Stop_Live_a_b.mp4");
		assertTrue(ShadowToast.showedToast(app.getString(R.string.bdownload_click)));
		assertTrue(ShadowToast.showedToast(app.getString(R.string.download_start)));
		
		// Creating the file takes the name, so the second request gets (1) before the extension.
		assertTrue(downloads("Don_t_Stop_Live_a_b.mp4").createNewFile());
		download(VIDEO, "Don't Stop: Live!, a/b");
		assertDownloadedAs(2, "Don_t_Stop_Live_a_b(1).mp4");
	}
	
	@Test
	public void emptyTitleWarnsThenDownloadsUnderTheVideosOwnTitle() throws Exception
	{
		// An empty title brings up a warning first. Accepting it falls back to the catalog title,
		// which keeps its space, unlike a typed title.
		download(VIDEO, "");
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.war_no_title), shadowOf(warning).getMessage());
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertDownloadedAs(1, "Morning Walk.mp4");
	}
	
	@Test
	public void linkWithoutAVideoIsABadUrl() throws Exception
	{
		// A page link with no v parameter gives no video id.
		download("http://www.youtube.com/feed/trending", "Clip");
		assertErrorDialog(R.string.err_bad_url);
	}
	
	@Test
	public void unlistedVideoIsABadVideo() throws Exception
	{
		// This id is not in the catalog, so the server answers status=fail.
		download("http://www.youtube.com/watch?v=NoSuchVideo", "Clip");
		assertErrorDialog(R.string.err_bad_video);
	}
	
	@Test
	public void videoWithoutItag18CantBeDownloaded() throws Exception
	{
		// Short link form. The tests expect the catalog entry for this id to offer no itag 18
		// stream.
		download("http://youtu.be/Zx9_Yw8-Vu7", "Clip");
		assertErrorDialog(R.string.err_not_download);
	}
	
	@Test
	public void stoppedServerIsALoadError() throws Exception
	{
		// Stopping the server before the download makes the info request fail to connect.
		server.stop();
		download(VIDEO, "Clip");
		assertErrorDialog(R.string.err_load);
	}
	
	@Test
	public void watchAndShortLinksGiveTheSameId()
	{
		// Extra query parameters after v must not change the parsed id.
		YTParse watch = new YTParse(VIDEO + "&feature=share");
		YTParse short_link = new YTParse("http://youtu.be/" + ID);
		watch.ParseVideoUrl();
		short_link.ParseVideoUrl();
		assertEquals(ID, watch.video_id);
		assertEquals(ID, short_link.video_id);
	}
}
