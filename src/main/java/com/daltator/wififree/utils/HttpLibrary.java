/*
 * Sends blocking HTTP GET and form-encoded POST requests and returns the response body as a
 * string. Each call builds its own client, turns redirects off and sets the connect and read
 * timeouts on the request, then executes it and copies the whole entity into memory. The client's
 * connection manager is shut down in a finally block, so the connection is released even when
 * execute or the copy throws.
 */
package com.daltator.wififree.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class HttpLibrary
{
	/**
	 * Both timeouts are in milliseconds: 30 s to wait for data once connected, 20 s to establish
	 * the connection.
	 */
	private static final int SOCKET_TIMEOUT = 30000;
	private static final int CONNECTION_TIMEOUT = 20000;

	public static String doGet(String url) throws IllegalStateException, IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		HttpGet httpGet = new HttpGet(url);

		// http params
		HttpParams httpParams = httpGet.getParams();
		// With redirects off, a 3xx response is returned as it is, so the result is that
		// response's body, often empty, and not the target page.
		HttpClientParams.setRedirecting(httpParams, false);
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);

		DefaultHttpClient httpclient = new DefaultHttpClient();
		try
		{
			HttpResponse response = httpclient.execute(httpGet);

			HttpEntity entity = response.getEntity();
			if (entity != null)
			{
				entity.writeTo(baos);
			}
		}
		finally
		{
			httpclient.getConnectionManager().shutdown();
		}

		// toString decodes with the platform default charset; a response without an entity gives
		// an empty string.
		return baos.toString();
	}

	public static String doPost(String url, List<NameValuePair> nameValuePairs) throws IllegalStateException, IOException
	{
		return doPost(url, nameValuePairs, null);
	}

	public static String doPost(String url, List<NameValuePair> nameValuePairs, List<NameValuePair> extraHeaders) throws IllegalStateException, IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		HttpPost httpPost = new HttpPost(url);

		// http params
		HttpParams httpParams = httpPost.getParams();
		HttpClientParams.setRedirecting(httpParams, false);
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
		
		
		// The pairs are URL-encoded as UTF-8 into an application/x-www-form-urlencoded body.
		httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

		if (extraHeaders != null)
		{
			for (NameValuePair val : extraHeaders)
			{
				
				// setHeader replaces any header of the same name, so when extraHeaders has
				// duplicate names the last one wins.
				httpPost.setHeader(val.getName(), val.getValue());
			}
		}

		DefaultHttpClient httpclient = new DefaultHttpClient();
		try
		{
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			if (entity != null)
			{
				entity.writeTo(baos);
			}
		}
		finally
		{
			httpclient.getConnectionManager().shutdown();
		}

		return baos.toString();
	}
}
