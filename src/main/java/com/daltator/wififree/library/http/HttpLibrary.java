/*
 * Thin helpers for HTTP GET and form POST with redirects off and timeouts taken from
 * ConnectivityConstants. Each call builds a new client and shuts it down once the body is read.
 * doGet returns the status code, the body and the full response in an HttpResponseData; doPost
 * returns only the body text. Request and I/O exceptions propagate to the caller.
 */
package com.daltator.wififree.library.http;

import com.daltator.wififree.library.utils.ConnectivityConstants;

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

public class HttpLibrary
{

	public static HttpResponseData doGet( String url ) throws IOException
	{
		HttpGet httpGet = new HttpGet( url );
		HttpParams httpParams = httpGet.getParams();
		// A redirect is not followed, so a 3xx reply is returned as is, with its own code and
		// body.
		HttpClientParams.setRedirecting( httpParams, false );
		HttpConnectionParams.setConnectionTimeout( httpParams, ConnectivityConstants.CONNECTION_TIMEOUT );
		HttpConnectionParams.setSoTimeout( httpParams, ConnectivityConstants.SOCKET_TIMEOUT );
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpResponse response = httpclient.execute( httpGet );

		HttpResponseData data = new HttpResponseData();
		data.setFullResponse( response );
		data.setResponseBody( getHTTPResponseString( response ) );
		data.setResponseCode( response.getStatusLine().getStatusCode() );
		// The body is already read: the client's connections are released.
		httpclient.getConnectionManager().shutdown();
		
		return data;
	}
	
	
	public static final String getHTTPResponseString( HttpResponse res ) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		HttpEntity resEntity = res.getEntity();

		if (resEntity != null)
			resEntity.writeTo( baos );

		// Decoded with the platform default charset; a response without an entity gives an empty
		// string.
		return baos.toString();
	}

	public static String doPost( String url, List<NameValuePair> postParameters ) throws IllegalStateException, IOException
	{
		return doPost(url, postParameters, null);
	}

	public static String doPost( String url, List<NameValuePair> postParameters, List<NameValuePair> headers ) throws IllegalStateException, IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		HttpPost httpPost = new HttpPost( url );
		HttpParams httpParams = httpPost.getParams();
		// set not following redirect
		HttpClientParams.setRedirecting( httpParams, false );
		HttpConnectionParams.setConnectionTimeout( httpParams, ConnectivityConstants.CONNECTION_TIMEOUT );
		HttpConnectionParams.setSoTimeout( httpParams, ConnectivityConstants.SOCKET_TIMEOUT );

		// Parameters are sent as a UTF-8 URL-encoded form body, so a value "a b" is sent as a+b.
		httpPost.setEntity( new UrlEncodedFormEntity( postParameters, "UTF-8" ) );
		
		if (headers != null)
		{
			for (NameValuePair val : headers)
			{
				 // setHeader replaces earlier values, so if a header name repeats in the list the
				 // last one wins.
				 httpPost.setHeader( val.getName(), val.getValue() );
			}
		}

		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpResponse res = httpclient.execute( httpPost );

		HttpEntity resEntity = res.getEntity();

		if (resEntity != null)
		{
			resEntity.writeTo( baos );
		}
		httpclient.getConnectionManager().shutdown();

		// The status code is dropped, so a failed or redirected request still returns whatever
		// body it carried, possibly empty.
		return baos.toString();
	}

}
