package com.daltator.wififree.library.http;

import org.apache.http.HttpResponse;

/**
 * What HttpLibrary.doGet hands back: the status code, the body read as text and the full
 * response (for its headers, e.g. Location on a redirect).
 */
public class HttpResponseData
{
	private int responseCode;
	private String responseBody;
	private HttpResponse fullResponse;

	public void setResponseCode( int responseCode )
	{
		this.responseCode = responseCode;
	}

	public String getResponseBody()
	{
		return responseBody;
	}

	public void setResponseBody( String responseBody )
	{
		this.responseBody = responseBody;
	}

	public HttpResponse getFullResponse()
	{
		return fullResponse;
	}

	public void setFullResponse( HttpResponse fullResponse )
	{
		this.fullResponse = fullResponse;
	}
}
