/*
 * Fetches web content over HttpURLConnection and posts multipart forms, returning response bodies
 * as strings or null on failure. openConnection configures every request and installs one shared
 * cookie manager as the process-wide default on first use. loadWebString and postForm both hand
 * their connection to readResponse, which adds extra headers, follows up to four redirects by
 * reopening connections, picks a charset and reads the whole body.
 */
package com.evvinia.lib.utility;

import android.net.Uri;

import app.file.StorageFile;

import app.util.TextBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebClient {


	public static int defaultTimeout=30;
	private static CookieManager cookieManager = null;

	static {
		Pattern.compile("",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	}

	public static HttpURLConnection openConnection(String address, boolean longwait) throws IOException {
		// Set up once: an existing default cookie handler is reused, and the resulting manager
		// accepts all cookies for every later connection.
		if(cookieManager==null) {
			cookieManager = (CookieManager)CookieHandler.getDefault();
			if(cookieManager==null){
				cookieManager = new CookieManager();
			}
			cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
			CookieHandler.setDefault(cookieManager);
		}
		java.net.HttpURLConnection.setFollowRedirects(true);
		java.net.URL url = new java.net.URL(address);
	    java.net.HttpURLConnection conn = (java.net.HttpURLConnection)url.openConnection();
	    conn.setDefaultUseCaches(true);
	    conn.setUseCaches(true);
	    conn.setInstanceFollowRedirects(true);
	    // Timeouts in milliseconds: normal waits allow 10 s to connect and 150 s to read, long
	    // waits 20 s and 450 s.
	    int connectTimeoutFactor = ((longwait)?2:1);
	    int readTimeoutFactor = ((longwait)?15:5);
	    conn.setConnectTimeout(10000 * connectTimeoutFactor);
	    conn.setReadTimeout(30000 * readTimeoutFactor);
	    conn.setAllowUserInteraction(false);
	    conn.addRequestProperty("USER-AGENT", getUserAgent());
	    return conn;
	}

	public static String urlEncode(String text)  {
		try {
			// On an encoding error the text is returned unencoded.
			text = URLEncoder.encode(text, "UTF-8");
		}catch(Exception e){
		}
		return text;
	}

	public static String encodeForUrl(String text)  {
		try {
			text = URLEncoder.encode(text, "UTF-8");
			text = text.replace("+","%20").replace("*","").replace("","~");
		}catch(Exception e){
		}
		return text;
	}

	
	public static String cleanText(String label) {
		if(StringUtils.isBlank(label))return label;
		label = label.replace("","<");
		Matcher m = Pattern.compile("").matcher(label);
		String html = (m.find())?m.group(m.groupCount()):label;
		label = TextCleaner.clean(html);
		return label;
	} 
	
	public static String loadWebString(String address, boolean longwait, String enc) {
		String result = null;
		java.net.HttpURLConnection conn = null;
		// Addresses containing /shelfhelp/ are fetched without the warning log entry.
		if(!address.contains("/shelfhelp/")) AppLog.warn("LOAD WEB STR", "Load From Web: " + address);
		
		try {
			conn = openConnection(address,longwait);
			// Any error is logged and yields null, as does a failure inside readResponse.
			result = readResponse(conn, longwait, enc, null);
		}catch(Exception e){
			AppLog.trace("LOAD WEB STR", TextBuilder.begin("Init Error: ").append(e.getMessage()).toString());
		}
		

		return result;
	}
	
	public static String postForm(String url, String enc, List<String> headers, String filefield, StorageFile file, List<String[]> fields) {
				
		try {
			String postUrl = url;
			if(filefield!=null){
				AppLog.warn("cloud", "uploading file...." + filefield + "--" + file.getName());
				// A missing file aborts the upload through the catch below, returning null.
				if(!file.exists()) throw new Exception("upload file not found");	
			}else{
				AppLog.warn("cloud", "posting form, no file");
			}
			
			Uri uri = null;
			// Without a file, the query string is cut from the URL and its parameters are sent as
			// form fields; with a file, the URL is posted as given. Example: "…/p?x=1&y=2" posts
			// to "…/p" with fields x=1 and y=2.
			if(filefield==null)	{
				 uri = Uri.parse(url);
				 int ix = url.indexOf("?");
		        if(ix>0) postUrl = url.substring(0,ix);
				
			}
			java.net.HttpURLConnection conn = openConnection(postUrl, true);
			MultipartRequest req = new MultipartRequest(conn);
			if(fields!=null) for(String[] f : fields){
				// Entries that are null or shorter than two elements are skipped; extra elements
				// are ignored.
				if(f!=null && f.length>=2){
					req.addField(f[0], f[1]);
				}
			}
			if(uri!=null) {
				Set<String> names = uri.getQueryParameterNames();
				for(String name : names){
					String value = uri.getQueryParameter(name);
					req.addField(name, value);
				}
			}
				
			if(file!=null && filefield!=null) req.addFile(filefield, file);
			req.finish();
			return readResponse(req.connection, true, enc, headers);
		}catch(Exception e){
			AppLog.trace("UPLOAD WEB FILE", TextBuilder.begin("Error: ").append(e.getMessage()).toString());
			e.printStackTrace();
			return null;
		}
		
	}
		
	private static String readResponse(HttpURLConnection conn, boolean longwait, String enc, List<String> headers)
	{
		InputStream in = null;
		int i;
		try {
			// Each header is split at its first colon into a trimmed name and value; a header with
			// no colon makes substring throw, and the call returns null.
			if(headers!=null)for(i=0;i<headers.size();i++){
				String header = headers.get(i);
				int colon = header.indexOf(":");
				String key = header.substring(0,colon).trim();
				String value = header.substring(colon+1).trim();
				conn.addRequestProperty(key,value);
			}
			int redirects=4;
			boolean redirectCheck=true;
			while(redirectCheck)
			{
				redirectCheck=false;
				int code = conn.getResponseCode();
		        // Only 301 and 302 responses with a non-empty Location are followed here, each by
		        // opening a fresh connection; other codes fall through to reading the body.
		        if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP){
		        	String redirectUrl = conn.getHeaderField("Location");
		        	if(redirectUrl!=null && redirectUrl.length()>0){
			        	AppLog.warn("INFO", "redirect: " + redirectUrl);
						conn = openConnection(redirectUrl, longwait);
			        	redirects--;
			        	// on the last redirect the new connection is read without checking it again
			        	if(redirects>0) redirectCheck=true;
		        	}
		        }

			}
	        in = (InputStream)conn.getContent();
	        String contentCharset = parseCharset(conn.getContentType());
	        // Charset choice: a supported charset from the Content-Type wins, then the caller's
	        // enc, then ISO8859-1. Example: "text/html; charset=UTF-8" picks UTF-8 whatever enc
	        // says; no header charset and an empty enc pick ISO8859-1.
	        enc = (contentCharset.length()==0 || !Charset.isSupported(contentCharset))?enc:contentCharset;
	        enc = (enc==null || enc.length()==0 || !Charset.isSupported(enc))?"ISO8859-1":enc;
	        
	        enc=(Charset.isSupported(enc))?enc:"UTF-8";
	        InputStreamReader reader = new InputStreamReader(in, Charset.forName(enc));
			StringBuilder content = new StringBuilder();
			char[] buffer = new char[65536];
			// Reads in 64K-char chunks until the reader reports end of stream.
			while(true){
				int n=reader.read(buffer,0,65536);
				if(n<=0)break;
				content.append(buffer, 0, n);
			}
			return content.toString();
		}catch(Exception e){
				AppLog.warn("LOAD WEB STR", "W/System - Load Error: " + e.getMessage() + "\n" + conn.getURL());
				e.printStackTrace();
				return null;
		} 
		finally
		{
			if(in!=null) try{in.close();}catch(Exception e){};
		    // Disconnects the connection opened last, which after a redirect is the final one.
		    conn.disconnect();
		}
	}
	
	public static String parseCharset(String contentType) {
		if(contentType==null) return "";
		String[] values = contentType.split(";");
		for(String value : values){
			value = value.trim();
			// Example: "text/html; Charset= utf-8" yields the part "Charset= utf-8", which matches
			// case-insensitively and returns "utf-8" after trimming.
			if(value.toLowerCase().startsWith("charset=")) return value.substring(8).trim();
		}
		return "";
	}

	/**
	 * Returns a fixed desktop browser identification string, sent with every connection.
	 */
	public static String getUserAgent() {
		if(!StringUtils.isBlank("")) return "";
		return "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/85.0.4183.83 Safari/537.36";
	}
	
}
