/*
 * Turns a video page link into a video id, fetches that video's info query string from the
 * get_video_info endpoint over HTTP, then splits the reply into name/value pairs (infos) and
 * splits the stream map inside it into one pair list per file (files). Callers must run
 * ParseVideoUrl, GetVideoInfo and ParseVideoInfo in that order. Each later step returns at once if
 * error is nonzero, so the first failure stops the chain. The getters then search the parsed lists
 * and return "" when a name is absent.
 */
package com.briterel.youtubetosd;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class YTParse
{    
	// STATIC
	private static String _KEY = "url_encoded_fmt_stream_map";
	
    /**
     * Joined by URIUtils.createURI in GetVideoInfo with port -1, which leaves the port out of the
     * URI. The system property "ytparse.host" (host or host:port) replaces _HOST when set.
     */
    private static String _SCHEME = "http";
    private static String _HOST = "www.youtube.com";
    private static String _PATH = "/get_video_info";
    /**
     * Sent as the User-Agent header of the info request.
     */
    private static String _AGENT = "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.13) Gecko/20101203 Firefox/3.6.13";
    private static String _ENCODING = "UTF-8";
    
    // INPUT
    String video_url;
    
    // OUTPUT
    String video_id;
    /**
     * Raw response body; it stays "" when the status is not 200 or there is no entity, and
     * ParseVideoInfo then turns "" into a single ("", "") pair.
     */
    String video_info;
    /**
     * 0 means no failure so far, 1 means a bad link or URI, 2 means a protocol or I/O failure.
     */
    int error;
    List <NameValuePair> infos;
    /**
     * One entry per comma-separated stream in the stream map, in response order.
     */
    List <YTFile> files;
    
	public class YTFile
	{
        /**
         * Pairs of one stream, kept in the order they appear.
         */
        public List <NameValuePair> data = new ArrayList <NameValuePair>();
	}
	
	/**
	 * Linear search where the first match wins on duplicate names; "" for an absent name or before
	 * parsing, so a caller cannot tell a missing name from an empty value.
	 */
	public String getInfoParameter(String name)
	{
		for(int i = 0; i < infos.size(); ++i)
			if(infos.get(i).getName().equals(name))
				return infos.get(i).getValue();
		
		return "";
	}

	public int getCodecIndex(int itag)
	{
		for(int i = 0; i < files.size(); ++i)
		{
			// Compares as text, so itag 22 matches the value "22"; the returned index is meant for
			// getFileParameter.
			if(getFileParameter(i, "itag").equals(""+itag))
				return i;
		}
		
		return -1;
	}
	
	public String getFileParameter(int file, String name)
	{
		// file must be from 0 to files.size()-1, or List.get throws IndexOutOfBoundsException.
		for(int i = 0; i < files.get(file).data.size(); ++i)
			if(files.get(file).data.get(i).getName().equals(name))
				return files.get(file).data.get(i).getValue();
		
		return "";
	}
	
	public YTParse(String url)
	{
		this.video_url = url;
		this.video_info = "";
		this.video_id = "";
		this.error = 0;
		this.infos = new ArrayList <NameValuePair>();
		this.files = new ArrayList <YTFile>();
	}
	
	private void ParseKey(String data)
	{
		int i, f;
		
		System.out.println("yt: KEY(decoded):" + Uri.decode(data));
		// Values in infos are still percent-encoded, so decoding once exposes the , and &
		// separators; commas split files, ampersands split fields, and = splits name from value.
		String a[] = Uri.decode(data).split(",");
		
		for(i = 0; i < a.length; ++i)
		{
			YTFile file = new YTFile();
			
			String f_data[] = a[i].split("&");
			for(f = 0; f < f_data.length; ++f)
			{
				String d[] = f_data[f].split("=");
				
				// One piece covers both "name" and "name=", because split drops trailing empty
				// strings; e.g. "sig=" gives ("sig", ""). A piece with two or more '=' signs, such
				// as "a=b=c", is left out.
				if(d.length == 1)
					file.data.add(new BasicNameValuePair(d[0], ""));
				if(d.length == 2)
					file.data.add(new BasicNameValuePair(d[0], d[1]));
			}
			
			files.add(file);
		}
	}
	
	public void ParseVideoUrl()
	{
		try
		{
			// A "v=" link is tried first; the id is then the fixed number of characters after it,
			// equal to the length of the sample literal (eleven). For example,
			// "watch?v=abcdefghijk&x=1" gives substring(2, 13) of "v=abcdefghijk&x=1", which is
			// "abcdefghijk".
			int pos = video_url.indexOf("v=");
			if(pos == -1)
			{
				// If the link has no "youtu.be" either, pos is -1 and substring(-1) throws. A tail
				// shorter than eleven characters also throws. Both end in the catch with error 1.
				pos = video_url.indexOf("youtu.be");
				System.out.println("link: " + video_url + " " + pos);
				
				video_id = video_url.substring(pos);
				System.out.println("link: " + video_id);
				video_id = video_id.substring("youtu.be/".length(), "youtu.be/".length()+"D_JyVZnZELE".length());
				System.out.println("link: " + video_id);
			}
			else
			{
				System.out.println("link: " + video_url + " " + pos);
				
				video_id =  video_url.substring(pos);
				System.out.println("link: " + video_id);
				video_id =  video_id.substring(2, 2+"D_JyVZnZELE".length());
				System.out.println("link: " + video_id);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
			error = 1;
		}
	}
	
	public void GetVideoInfo()
	{
		// Skips the request when ParseVideoUrl failed.
		if(error != 0) return;
		
		try {
			String query = "video_id=" + video_id;
			URI uri = URIUtils.createURI(_SCHEME, System.getProperty("ytparse.host", _HOST), -1, _PATH, query, null);
			
		    // A new cookie store and client are made for each call, so no cookies carry over
		    // between calls.
		    BasicCookieStore cookieStore = new BasicCookieStore(); 
		    HttpContext localContext = new BasicHttpContext(); 
		    localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		    HttpClient httpClient = new DefaultHttpClient(); 
		    HttpGet httpGet = new HttpGet(uri);
		    httpGet.setHeader("User-Agent", _AGENT);
		    // Blocks until the server answers; the body is read fully below before returning.
		    HttpResponse response = httpClient.execute(httpGet, localContext);
		    HttpEntity entity = response.getEntity();
		    
		    System.out.println("yt: get uri: " + uri);
	    
		    // A non-200 reply raises no error, so error stays 0 and only the empty video_info
		    // shows that nothing came back.
		    if(entity != null && response.getStatusLine().getStatusCode() == 200)
		    {
		        InputStream instream = entity.getContent();
		        video_info = getStringFromInputStream(_ENCODING, instream);
		    }
		    // Closes the client's connection now, whether or not the body was read.
		    httpClient.getConnectionManager().shutdown();
		}catch (URISyntaxException e) {
			e.printStackTrace();
			error = 1;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			error = 2;
		} catch (IOException e) {
			e.printStackTrace();
			error = 2;
		}
		
		System.out.println("yt: video info (" + video_info.length() + " bytes): " + video_info);
	}
	
	/**
	 * Values are stored still percent-encoded. The lists are never cleared, so a second call
	 * appends duplicates, and each pair named _KEY adds its own set of files.
	 */
	public void ParseVideoInfo()
	{
		if(error != 0) return;
		int i;
		
		String a[] = video_info.split("&");
		for(i = 0; i < a.length; i++)
		{
			String b[] = a[i].split("=");
			
			if(b.length == 1)
				infos.add(new BasicNameValuePair(b[0], ""));
			if(b.length == 2)
				infos.add(new BasicNameValuePair(b[0], b[1]));
		}
		
		// Parse the KEY
		for(i = 0; i < infos.size(); ++i)
		{
			if(infos.get(i).getName().equals(_KEY))
			{
				ParseKey(infos.get(i).getValue());
			}
		}
	}
	
	/**
	 * Prints every parsed pair to standard output, with files numbered by their index.
	 */
	public void Debug()
	{
		if(error != 0) return;
		int i, j;
		
		System.out.println("INFO:");
		for(i = 0; i < infos.size(); ++i)
			System.out.println("| " + infos.get(i).getName() + " = " + infos.get(i).getValue() + " |");
		
		System.out.println("FILES (" + files.size() + "):");
		for(i = 0; i < files.size(); ++i)
		{
			for(j = 0; j < files.get(i).data.size(); ++j)
				System.out.println("(" + i + ") | " + files.get(i).data.get(j).getName() + " = " + files.get(i).data.get(j).getValue() + " |");
			System.out.println("------------");
		}
	}
	
	private String getStringFromInputStream(String encoding, InputStream ins)
            throws UnsupportedEncodingException, IOException {
        Writer writer = new StringWriter();
        // Reads 1024 characters at a time until read returns -1.
        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(new InputStreamReader(ins, encoding));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            // Closes the stream in finally, so it is released even when decoding or reading
            // throws.
            ins.close();
        }

        return writer.toString();
    }
}
