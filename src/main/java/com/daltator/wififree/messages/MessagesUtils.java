/*
 * Fetches JSON over HTTP and parses it into a JSONObject or JSONArray, and reads the same two
 * types from local files. Each network call builds its own DefaultHttpClient and sends a GET, or a
 * POST carrying the given form entity. It reads the whole body as UTF-8 text, drops anything
 * before the first opening brace or bracket, and parses the rest. Every failure in connecting,
 * reading or parsing is logged and yields null, so callers must check for null. The client's
 * connection manager is shut down once the body is read or the request fails.
 */
package com.daltator.wififree.messages;

import com.daltator.wififree.utils.Ln;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesUtils
{

	/**
	 * Read (socket) timeout in milliseconds: 5*60*1000 = 300000, which is five minutes. Only this
	 * timeout is set on the client, so connecting uses the client default.
	 */
	private static final int HTTP_TIMEOUT = 5*60*1000;
	
	private static final String tag = "MensajesUtils";
			
	public static JSONObject getJSONObject(String url, boolean doMethodPost, UrlEncodedFormEntity formEntity)
	{
		// Passes the url string straight to the request constructor, skipping the java.net.URI
		// parse step of the four-argument overload.
		return getJSONObject(url,doMethodPost, formEntity, false);
	
		
	}
	
	/**
	 * Returns the parsed object, or null when the request fails, the body has no '{', or the text
	 * from there on is not valid JSON.
	 */
	public static JSONObject getJSONObject(String url, boolean doMethodPost, UrlEncodedFormEntity formEntity, boolean useURI)
	{
		JSONObject jObject = null;
		
		Ln.d("url MENSAJES " + url);
		
        // Making HTTP request

		InputStream is = null;
		// Shut down once the body is read or the request fails, which frees its connection.
		DefaultHttpClient httpclient = new DefaultHttpClient();
        
        // Download JSON data from URL
        try {
		    HttpParams params = httpclient.getParams();
		    HttpConnectionParams.setSoTimeout(params, HTTP_TIMEOUT);
		    
		    HttpResponse response = null;
		    
		    URI uri = null;
		    
		    // A syntax error here is only logged, and uri then stays null for the request
		    // constructors below.
		    if (useURI)
		    {
		    	try
		    	{
		    		uri = new URI(url);
		    	}
		    	catch (URISyntaxException e)
		    	{
		    		Ln.e(e,"Error creating the uri.");
		    	}
		    }
		    
			if(doMethodPost)
	        {
				HttpPost httppost;
				
				if (useURI)
					httppost = new HttpPost(uri);
				else
					httppost = new HttpPost(url);
				
				URI uriRequest = httppost.getURI();
					
				// URI.getPort gives -1 when the URL names no port, so a plain http URL logs "port:
				// -1".
				String uriRequestStr = String.format("URI scheme: %s, host: %s, port: %s, query: %s", uriRequest.getScheme(), uriRequest.getHost(), uriRequest.getPort(), uriRequest.getQuery());
												
				Ln.d(tag+ " " + uriRequestStr);						
				
	            // Add your data
	            httppost.setEntity(formEntity);
	            response = httpclient.execute(httppost);
	        }
	        else
	        {
	        	HttpGet httpget;
	        	
				if (useURI)
					httpget = new HttpGet(uri);
				else
					httpget = new HttpGet(url);
												
				URI uriRequest = httpget.getURI();
					
				String uriRequestStr = String.format("URI scheme: %s, host: %s, port: %s, query: %s", uriRequest.getScheme(), uriRequest.getHost(), uriRequest.getPort(), uriRequest.getQuery());
												
				Ln.d(tag+ " " + uriRequestStr);						
					
	        	response = httpclient.execute(httpget);
	        }
			httpclient.getCookieStore();
            // A response without an entity throws here and lands in the catch, so the caller gets
            // null. Any HTTP status goes on to be read and parsed, so an error page is handled
            // like a normal body.
            HttpEntity entity = response.getEntity();
            is = entity.getContent();
            
        } catch (Exception e) {
            Ln.e(tag+ " Error in http connection "+e.toString());
            // The read block's finally never runs on this path, so the client must be shut down
            // here before returning.
            httpclient.getConnectionManager().shutdown();
            return null;
        }
 
        // Convert response to string
        String result = null;
        try{
            BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"),8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            // readLine strips each line ending and "\n" is added back, so CRLF bodies come out
            // with plain "\n" and a trailing "\n" is always present; the JSON parser skips this
            // whitespace.
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();
            
            result = sb.toString();
            
        }catch(Exception e){
            Ln.e(e,"Error converting result .");
            return null;
        }finally{
            // Runs after a successful read and after a read error, releasing the connection either
            // way.
            httpclient.getConnectionManager().shutdown();
        }
 
        // Parse String to JSON object
        try{
        	
        	// result is non-null here because the read block either set it or returned. Leading
        	// text is cut off: for a body of ok {"a":1}, indexOf gives 3 and the parser sees
        	// {"a":1}. A body with no '{' returns null without logging.
        	if (!result.startsWith("{"))
        	{
	        	int pos = result.indexOf("{");
	        	if (pos < 0)
	        	{
	        		return null;
	        	}
	        	else
	        	{
	        		result = result.substring(pos);
	        	}
        	}
        	
            jObject = new JSONObject(result);   
        }catch(JSONException e){
            Ln.e(e,"Error parsing data " + e.toString());
            return null;
        }
 
        // return JSON Object
        return jObject;
	}
	
	/**
	 * Same flow as getJSONObject without the useURI option, cutting the body at its first '[' and
	 * parsing a JSONArray; returns null on any failure.
	 */
	public static JSONArray getJSONArray(String url, boolean doMethodPost, UrlEncodedFormEntity formEntity)
	{
		JSONArray jArray = null;
		
        // Making HTTP request

		InputStream is = null;
		// Shut down once the body is read or the request fails, which frees its connection.
		DefaultHttpClient httpclient = new DefaultHttpClient();
        
        // Download JSON data from URL
        try {
		    HttpParams params = httpclient.getParams();
		    HttpConnectionParams.setSoTimeout(params, HTTP_TIMEOUT);
		    
		    HttpResponse response;
		    		    
			if(doMethodPost)
	        {
	            HttpPost httppost = new HttpPost(url);
	            
	            URI uri = httppost.getURI();
	            
	            String uriStr = String.format("URI scheme: %s, host: %s, port: %s, query: %s", uri.getScheme(), uri.getHost(), uri.getPort(), uri.getQuery());
	            Ln.d(tag+" "+ uriStr);
	            
	            // Add your data
	            httppost.setEntity(formEntity);
	            response = httpclient.execute(httppost);
	        }
	        else
	        {
	            HttpGet httpget = new HttpGet(url);
	            
	            URI uri = httpget.getURI();
	            
	            String uriStr = String.format("URI scheme: %s, host: %s, port: %s, query: %s", uri.getScheme(), uri.getHost(), uri.getPort(), uri.getQuery());
	            Ln.d(tag+" "+ uriStr);
	            
	            response = httpclient.execute(httpget);
	        }
			httpclient.getCookieStore();
            HttpEntity entity = response.getEntity();
            is = entity.getContent();
            
            
            
        } catch (Exception e) {
            Ln.e(e,"Error in http connection "+e.toString());
            httpclient.getConnectionManager().shutdown();
            return null;
        }
 
        // Convert response to string
        String result = null;
        try{
            BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"),8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();
            
            result = sb.toString();
            // Logs the whole body text right after the tag, with no space between them.
            Ln.d(tag+result);
        }catch(Exception e){
            Ln.e(e,"Error converting result "+e.toString());
            return null;
        }finally{
            httpclient.getConnectionManager().shutdown();
        }
 
        // Parse String to JSON array
        try{
        	
        	// Example: a body whose first line is empty reads as "\n[1,2]\n", so pos is 1 and
        	// [1,2] is parsed. No '[' at all returns null.
        	if (!result.startsWith("["))
        	{
	        	int pos = result.indexOf("[");
	        	if (pos < 0)
	        	{
	        		return null;
	        	}
	        	else
	        	{
	        		result = result.substring(pos);
	        	}
        	}
        	
            jArray = new JSONArray(result);
        }catch(JSONException e){
            Ln.e(e,"Error parsing data " + e.toString());
            return null;
        }
 
        // return JSON Array
        return jArray;
	}
	
	/**
	 * Joins all lines, trims the text and removes every line break before parsing. A missing file,
	 * a read error or invalid JSON is logged and returns null; the reader is closed by
	 * try-with-resources.
	 */
	public static JSONObject getJSONObjectFromFile(String filename)
	{
		JSONObject jObject = null;
		
		StringBuilder sb = new StringBuilder();
		
		try (BufferedReader br = new BufferedReader(new FileReader(filename)))
		{		
			String line;
	
			while ((line = br.readLine()) != null) {
			   sb.append(line + "\n");
			}
			
			jObject = new JSONObject(sb.toString().trim().replace("\n",""));
		}
		catch (Exception e)
		{
			Ln.e(e,"Error creando el objeto luego de leer desde el fichero");
			e.printStackTrace();
		}
		
		return jObject;
	}
	
	/**
	 * Array counterpart of getJSONObjectFromFile, with the same line joining and the same null
	 * result on any failure.
	 */
	public static JSONArray getJSONArrayFromFile(String filename)
	{
		JSONArray jArray = null;
		
		StringBuilder sb = new StringBuilder();
		
		try (BufferedReader br = new BufferedReader(new FileReader(filename)))
		{		
			String line;
	
			while ((line = br.readLine()) != null) {
			   sb.append(line + "\n");
			}
			
			jArray = new JSONArray(sb.toString().trim().replace("\n",""));
		}
		catch (Exception e)
		{
			Ln.e(e,"Error creando el objeto luego de leer desde el fichero");
			e.printStackTrace();
		}
		
		return jArray;
	}
}
