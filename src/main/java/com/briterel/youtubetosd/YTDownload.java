/*
 * Resolves a video page URL into a direct stream link and a file name on a background thread, then
 * hands the download to the system DownloadManager. run() drives the YTParse steps and reports
 * each outcome as a one-key Bundle message through notifyMessage. DownloaderHandler reacts on the
 * constructing thread with toasts or dialogs, and on status ok enqueues the download. run() sets
 * stream_url and file_name before sending ok, and the handler reads them afterwards.
 */
package com.briterel.youtubetosd;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.briterel.arlib.utils.arMisc;

import java.io.File;

import org.w3c.dom.Document;

public class YTDownload extends Thread
{
	Context				context;
	DownloaderHandler handler;
	String				file_name;
	String				video_url;
	String				stream_url;
	Document			document;
	/**
	 * Stream format looked up in the parse results; 18 is the only id getExtension accepts.
	 */
	int					codec_id;	
	private static char[] ILLEGAL_FILENAME_CHARACTERS =
	{
		'/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':'
		};
	
	// ************ Constructor **********************************************************************
	public YTDownload(Context ctx, String youtube_url, String filename)
	{
		context		= ctx;
		file_name	= filename;
		video_url		= youtube_url;
		codec_id	= 18;
		
		// A Handler binds to the Looper of the thread that creates it, so the constructor must run
		// on a thread with a Looper; every toast, dialog and DownloadManager call then runs there,
		// not in run().
		handler = new DownloaderHandler();
	    
	}

	// ************ run **********************************************************************
	public void run()
	{
 		try 
    	{
 			YTParse yp = new YTParse(video_url);
 			
 			yp.ParseVideoUrl();
 			
	        if (yp.error == 0){
		        notifyMessage( "msg", "init");	        	
	        }

	        // These calls run even when URL parsing set an error; the check below sees whatever
	        // yp.error holds after all of them.
	        yp.GetVideoInfo();
	        yp.ParseVideoInfo();
	        yp.Debug();
	        
	        if (yp.error == 0)
	        {
				// Video Status
				//--------------------------------------------------------------------------------------------
				if (yp.getInfoParameter("status").equals("fail")) 
				{
			        notifyMessage( "status", "fail");	        	
				}
				else
				{
					//**********************************************************************************
					// Parse Stream URL
					//**********************************************************************************
					stream_url = Uri.decode(yp.getFileParameter(yp.getCodecIndex(codec_id), "url"));
					stream_url += "&signature="+Uri.decode(yp.getFileParameter(yp.getCodecIndex(codec_id), "sig"));

					System.out.println("file_url: "+Uri.decode(stream_url));

					// An empty name from the constructor means the video title is used instead.
					if(file_name.equals("")){
						// filename; like url and sig, the title is stored still encoded
						file_name = Uri.decode(yp.getInfoParameter("title"));
					}
					
					// replace some unwanted char		    
				    file_name = this.CleanFilename(file_name);
				    
					notifyMessage( "status", "ok");
				}
	        }
	        else
	        {
	        	// Only codes 1 and 2 here, and 3 from the catch, have a dialog in the handler;
	        	// other values show nothing.
	        	notifyMessage( "error", "" + yp.error);	        	
	        }
        } 
 		catch (Throwable t) 
        {
 			t.printStackTrace();
        	// Any Throwable above is reported as code 3, the not-downloaded dialog.
        	notifyMessage( "error", "3");	        
 		}
	
	}
	
    // Send a message to the handler
    private void notifyMessage(String mode, String msg){
    
    	Message mes = handler.obtainMessage();
    
    	Bundle b = new Bundle();
    	b.putString(mode, msg);
    			
    	mes.setData(b);
    	// sendMessage only queues the message, so run() goes on without waiting for a dialog.
    	handler.sendMessage(mes);
    }
    
	// Get file extension
	private static String getExtension(int codecId) {
		// Any id other than 18 throws an Error instead of returning a default.
		switch (codecId) {
		case 18:
			return "mp4";
		default:
		    throw new Error("Unsupported format " + codecId);
		}
	}
	
	/**
	 * Replaces characters that are not allowed in filenames with underscores.
	 *
	 * @param filename the filename string
	 * @return the clean filename
	 */
	public String CleanFilename(String filename) 
	{
    	// Example: "a/b:c?" becomes "a_b_c_"; spaces and other unlisted characters are kept.
    	for (char c : ILLEGAL_FILENAME_CHARACTERS) 
    	{
        	filename = filename.replace(c, '_');
    	}
    
    	return filename;
	}
	
	// GESTIONNAIRE de MESSAGE
	// ***************************************************************************************************
    public class DownloaderHandler extends Handler
	{
	    @Override
		public void handleMessage(Message msg)
		{
	        Bundle b = msg.getData();
	        
	        // Wait message
	        if (b.containsKey("msg")) 
	        {
		    	// Prefixing with an empty string turns a missing value into the text null, so the
		    	// equals checks never see a null.
		    	String  s 		= "" + b.getString("msg");

		    	if (s.equals("init"))
		        {
		    		arMisc.Toast(context, R.string.bdownload_click, false);
		        }
	        }
	        
	        // Error message
	        if (b.containsKey("error")) 
	        {
		    	String  s 		= "" + b.getString("error");
		    	
		    	if (s.equals("1"))
		        {
		    		arMisc.OkDialog(context, R.string.error, R.string.err_bad_url, R.string.ok, R.drawable.icon_error);
		        }
		    	if (s.equals("2"))
		        {
		    		arMisc.OkDialog(context, R.string.error, R.string.err_load, R.string.ok, R.drawable.icon_error);
		        }
		    	if (s.equals("3"))
		        {
		    		arMisc.OkDialog(context, R.string.error, R.string.err_not_download, R.string.ok, R.drawable.icon_error);
		        }
	       
	        }

	        // Status message
	        if (b.containsKey("status")) 
	        {
		    	String  s 		= "" + b.getString("status");
		    	System.out.println("status "+s);
		    	if (s.equals("fail"))
		        {
		    		arMisc.OkDialog(context, R.string.error, R.string.err_bad_video, R.string.ok, R.drawable.icon_error);
		        }
	        	if (s.equals("ok"))
		        {
		    		System.out.println("Video URL:  " +video_url);
		    		System.out.println("Stream URL: " +stream_url);
		    		System.out.println("Filename:   " +file_name);
		    		System.out.println("Path1:      " +Environment.DIRECTORY_DOWNLOADS);
		    		System.out.println("Path2:      " +Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath());
		    		
		    		arMisc.Toast(context, R.string.download_start, false);
		    		
		    		DownloadManager dm = null;
		    		
					try
					{ 
						Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
						
						String ext = "";
						int i = 0;
						
						// Append a counter until the file name is free
						while(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + file_name +  ext +".mp4").exists() )
						{
							++i;
							ext = "("+i+")";
						}
						
						DownloadManager.Request request = new DownloadManager.Request(Uri.parse(stream_url));
						request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,  file_name + ext + ".mp4");
						
						request.setMimeType("video/mp4");
						request.setDescription(context.getString(R.string.download_descr));
						// Both calls need API 11; on 11 to 13 the notification shows only while
						// running, newer versions keep it after completion, and older ones keep
						// the defaults.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
						{
							request.allowScanningByMediaScanner();
							if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) 
							{
								request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
					        } 
							else 
					        {
					        	request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
							}
						}
				        			        				        
				        dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
				        dm.enqueue(request);
        			} 
					catch (Exception e)
					{
						e.printStackTrace();
						arMisc.OkDialog(context, R.string.error, R.string.err_bad_video, R.string.ok, R.drawable.icon_error);
	        		}
					
		        }
        	}  

	        
	    }	    
	}
}
