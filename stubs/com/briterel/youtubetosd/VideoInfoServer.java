/*
 * Stand-in for the video site's get_video_info endpoint, which can't be reached here. It serves
 * GET /get_video_info?video_id=ID over HTTP on 127.0.0.1, computing each answer from a catalog file
 * of "ID ITAGS TITLE" lines, in the query-string shape that YTParse parses.
 */
package com.briterel.youtubetosd;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class VideoInfoServer
{
	HttpServer server;
	/**
	 * Catalog lines split into id, comma-separated itags and title, by id.
	 */
	Map<String, String[]> videos = new HashMap<String, String[]>();
	
	public VideoInfoServer(File catalog) throws IOException
	{
		for(String line : Files.readAllLines(catalog.toPath()))
		{
			String v[] = line.trim().split(" ", 3);
			if(v.length == 3)
				videos.put(v[0], v);
		}
		
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/get_video_info", this::answer);
		server.start();
	}
	
	public String host()
	{
		return "127.0.0.1:" + server.getAddress().getPort();
	}
	
	public void stop()
	{
		server.stop(0);
	}
	
	private void answer(HttpExchange exchange) throws IOException
	{
		String id = "";
		String query = exchange.getRequestURI().getRawQuery();
		for(String pair : (query == null ? "" : query).split("&"))
			if(pair.startsWith("video_id="))
				id = pair.substring("video_id=".length());
		
		String video[] = videos.get(id);
		String body;
		if(video == null)
			body = "status=fail&errorcode=150&reason=" + enc("This video is unavailable.");
		else
		{
			StringBuilder streams = new StringBuilder();
			for(String itag : video[1].split(","))
			{
				if(streams.length() > 0)
					streams.append(',');
				streams.append("itag=" + itag
						+ "&url=" + enc("http://" + host() + "/videoplayback?id=" + id + "&itag=" + itag)
						+ "&sig=" + sig(id, itag));
			}
			body = "status=ok&title=" + enc(video[2]) + "&url_encoded_fmt_stream_map=" + enc(streams.toString());
		}
		
		byte bytes[] = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try(OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
	
	/**
	 * The stream's signature: a hex SHA-1 of its video id and itag.
	 */
	static String sig(String id, String itag)
	{
		try
		{
			StringBuilder hex = new StringBuilder();
			for(byte b : MessageDigest.getInstance("SHA-1").digest((id + "/" + itag).getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		}
		catch(NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Percent-encodes in UTF-8, spaces as %20.
	 */
	static String enc(String s)
	{
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
