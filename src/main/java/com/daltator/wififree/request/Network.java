/*
 * Keeps one lazily created, shared AsyncHttpClient with a 60-second timeout and offers static
 * helpers that send GET, POST, PUT and DELETE requests through it, passing results to the caller's
 * response handler. A POST serializes its model to JSON with Gson when a model is given.
 * sendRequestGetNoCookies uses a fresh client instead of the shared one. readFromFile reads a raw
 * resource into a string and has no network role.
 */
package com.daltator.wififree.request;

import android.content.Context;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;

/**
 * WebService utility class based on android-async-http.
 * Contains the shared client configuration for REST services.
 *
 */
@SuppressWarnings("ucd")
public class Network {

	/**
	 * Created on the first getClient call and reused by every request helper except
	 * sendRequestGetNoCookies, so its settings apply to all of them.
	 */
	private static AsyncHttpClient httpClient;
	
	public final static String ENCODING_UTF8 = "UTF-8";
	/**
	 * Timeout passed to setTimeout, in milliseconds: 60000 ms is 60 seconds.
	 */
	public final static int DEFAULT_TIMEOUT = 60000;

	/**
	 * Creates the client and sets the timeout only on the first call; later calls return the same
	 * instance.
	 */
	public static AsyncHttpClient getClient(){
		if(httpClient==null){
			httpClient = new AsyncHttpClient();
			httpClient.setTimeout(DEFAULT_TIMEOUT);
		}
		return httpClient;
	}

	public static void sendRequestGet(String requestURL, Context context,
			AsyncHttpResponseHandler callbackgson) {
		getClient().get(context, requestURL, callbackgson);
	}
	
	public static void sendRequestGet(String requestURL, Context context,
			JsonHttpResponseHandler callbackgson) {
		getClient().get(context, requestURL, callbackgson);
	}

	public static void sendRequest(String requestURL, Object model, Context context,
			AsyncHttpResponseHandler callbackgson) {
		
		// With a model, the object is serialized by Gson and posted as an application/json body
		// encoded as UTF-8; with a null model, a POST without a body is sent.
		if(model != null){
			Gson gson = new Gson();
			String jsonString = gson.toJson(model);
			StringEntity entity = null;
			try {
				entity = new StringEntity(jsonString, ENCODING_UTF8);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			getClient().post(context, requestURL, entity, "application/json", callbackgson);
		}else{		
			getClient().post(requestURL,callbackgson);
		}

	}

	public static void sendRequestDelete(String requestURL, Context context,
			AsyncHttpResponseHandler callbackgson) {
		getClient().delete(context, requestURL, callbackgson);
	}
	
	public static void sendRequestPut(String requestURL, Context context,
			AsyncHttpResponseHandler callbackgson) {
		// Sends a PUT with no parameters.
		getClient().put(context, requestURL, null, callbackgson);
	}
	
	public static void sendRequestPut(Context context, String requestURL, RequestParams params,
			AsyncHttpResponseHandler callbackgson) {
		getClient().put(context, requestURL, params, callbackgson);
	}
	
    /**
     * Reads the resource line by line and appends the system line separator after every line,
     * including the last. For example, lines "a" and "b" give "a" + NL + "b" + NL.
     */
    public static String readFromFile(int filenameResourceId, Context context) throws IOException {	
        BufferedReader in = null;       
        try {
        	InputStream ino = context.getResources().openRawResource(filenameResourceId);      	
        	in = new BufferedReader(new InputStreamReader(ino));
            StringBuffer sb = new StringBuffer("");
            String NL = System.getProperty("line.separator");
            String line;
            while ((line = in.readLine()) != null) {
                sb.append(line + NL);
            }
            in.close();
            return sb.toString();
        }            
        finally {
            if (in != null) {
                in.close();
            }          
        }         
    }

	public static void sendRequestGetNoCookies(String requestURL,
			Context context,
			AsyncHttpResponseHandler callbackgson) {
		// A new client is built on each call, so none of the shared client's state or its timeout
		// setting applies to this request.
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(context,requestURL, callbackgson);
	}
	
	


}
