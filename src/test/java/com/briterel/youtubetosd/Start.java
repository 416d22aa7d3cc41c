package com.briterel.youtubetosd;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the launcher does, under Robolectric, with VideoInfoServer answering its
 * video-info requests: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start() throws Exception
	{
		VideoInfoServer server = new VideoInfoServer(new File("stubs/videos.txt"));
		System.setProperty("ytparse.host", server.host());
		Robolectric.buildActivity(YouTubeToSD.class).setup();
	}
}
