package com.daltator.wififree.utils;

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

/**
 * Performs a default REST connection using GET method.
 */
public class DefaultRestConnector {

	/**
	 * Performs a default HTTP GET method.
	 * @param uri URI of the GET request.
	 * @param headers Headers for the URL.
	 */
	public static ByteArrayOutputStream performGet(URI uri, Header[] headers){

        // Stream that is going to contain the response if the result was OK.
        ByteArrayOutputStream result = new ByteArrayOutputStream();

        // Create HTTP parameters and add the timeout set in Constants.
        final HttpParams httpParameters = new BasicHttpParams();
        // The same 30000 ms limit applies both to connecting and to waiting between reads.
        HttpConnectionParams.setSoTimeout(httpParameters, Constants.CONNECTION_TIMEOUT);
        HttpConnectionParams.setConnectionTimeout(httpParameters, Constants.CONNECTION_TIMEOUT);

		// Create request and response objects.
		HttpClient httpclient = new DefaultHttpClient(httpParameters);

		try {
			HttpGet httpGet = new HttpGet(uri);
			httpGet.setHeader("Accept", "application/json");
			if (headers != null) {
				for (Header header : headers) {
					httpGet.setHeader(header);
				}
			}
			
			HttpResponse response = httpclient.execute(httpGet);

			// Only a 200 (OK) response is read.
			StatusLine statusLine = response.getStatusLine();
			// Any status other than 200, like a protocol or IO error, returns an empty stream
			// rather than null.
			if(statusLine.getStatusCode() == HttpStatus.SC_OK){

                // Get the response and write it into an ByteArrayOutputStream.
				response.getEntity().writeTo(result);
				// Closing a ByteArrayOutputStream has no effect, and its bytes stay readable
				// afterwards.
				result.close();

			}

		} catch (ClientProtocolException e) {
			Ln.e(e, "DefaultRestConnector: ERROR: ");
		} catch (IOException e) {
             Ln.e(e, "DefaultRestConnector: ERROR: ");
		} finally {
			// Each call has its own client: release its connections.
			httpclient.getConnectionManager().shutdown();
		}

		return result;
	}

    /**
     * Performs a default HTTP GET method. ( Without headers )
     * @param uri URI of the GET request.
     */
    public static ByteArrayOutputStream performGet(URI uri){
        // Calls the main overload with no headers.
        return performGet(uri, null);
    }

    /**
     * Performs a default HTTP GET method.
     * @param url URL of the GET request.
     */
    public static ByteArrayOutputStream performGet(URL url) {

        // Unlike the URI overloads, this one returns null when the URL cannot be converted to a
        // URI.
        ByteArrayOutputStream result = null;

        try {
            result = performGet(url.toURI(), null);
        } catch (URISyntaxException e) {
           Ln.e(e, "Error passing byteArray to output Stream");
        }

        return result;
    }
}
