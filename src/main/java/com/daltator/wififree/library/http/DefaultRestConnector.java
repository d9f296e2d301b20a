/*
 * Fetches a URI with HTTP GET, asking for JSON, with 20-second connect and read timeouts, and
 * returns the body as bytes. A non-200 status or a caught I/O error gives an empty stream instead
 * of an exception. The URL overload returns null only when the URL cannot be turned into a URI.
 */
package com.daltator.wififree.library.http;

import com.daltator.wififree.utils.Ln;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DefaultRestConnector
{

	public static ByteArrayOutputStream performGet( URI uri, Header[] headers )
	{
		ByteArrayOutputStream result = new ByteArrayOutputStream();

		// sets up parameters
		HttpParams httpParameters = new BasicHttpParams();
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 20000;
		HttpConnectionParams.setSoTimeout( httpParameters, timeoutSocket );
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 20000;
		HttpConnectionParams.setConnectionTimeout( httpParameters, timeoutConnection );

		HttpClient httpclient = new DefaultHttpClient( httpParameters );

		try
		{

			// Execute the HTTP GET request
			HttpGet httpGet = new HttpGet( uri );
			httpGet.setHeader( "Accept", "application/json" );

			if (headers != null)
			{
				for (Header header : headers)
					httpGet.setHeader( header );
			}

			HttpResponse response = httpclient.execute( httpGet );

			StatusLine statusLine = response.getStatusLine();
			// Any other status, for example 302 or 404, leaves the result empty.
			if (statusLine.getStatusCode() == HttpStatus.SC_OK)
			{
				response.getEntity().writeTo( result );
				result.close();
			}

		}
		catch (ClientProtocolException e)
		{
			Ln.e( e, "Error on Default rest connector." );
		}
		catch (IOException e)
		{
			Ln.e( e, "Error on Default rest connector." );
		}
		// Runs after a success and after either caught error, releasing the client's connections.
		httpclient.getConnectionManager().shutdown();

		return result;
	}

	public static ByteArrayOutputStream performGet( URI url )
	{
		return performGet( url, null );
	}

	public static ByteArrayOutputStream performGet( URL url )
	{
		ByteArrayOutputStream stream = null;
		try
		{
			stream = performGet( url.toURI(), null );
		}
		catch (URISyntaxException e)
		{
			Ln.e( e, "Error performing get operation." );
		}
		return stream;
	}
}
