/*
 * Collects the response code and logoff URL from a WISPr login reply as the SAX parser calls back.
 * The text buffer is emptied at every element start, so endElement reads only the text of the
 * element just closed.
 */
package com.daltator.wififree.library.wispr;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the WISPr 1.0 reply to a login post:
 * &lt;AuthenticationReply&gt;&lt;MessageType&gt;120&lt;/MessageType&gt;&lt;ResponseCode&gt;50&lt;/ResponseCode&gt;
 * &lt;LogoffURL&gt;...&lt;/LogoffURL&gt;&lt;/AuthenticationReply&gt;. The response code stays
 * WISPrLogger.RESPONSE_CODE_NULL when the reply has none.
 */
public class WISPrXMLLoginResponseParser extends DefaultHandler
{
	private final StringBuilder text = new StringBuilder();

	private int responseCode = WISPrLogger.RESPONSE_CODE_NULL;
	private String logoffURL;

	public int getResponseCode()
	{
		return responseCode;
	}

	public String getLogoffURL()
	{
		return logoffURL;
	}

	public void setLogoffUrl( String logoffURL )
	{
		this.logoffURL = logoffURL;
	}

	@Override
	public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException
	{
		text.setLength( 0 );
	}

	@Override
	public void endElement( String uri, String localName, String qName ) throws SAXException
	{
		if (localName.equals( "ResponseCode" ))
		{
			try
			{
				// A code that is not an integer aborts the whole parse with a SAXException rather
				// than keeping RESPONSE_CODE_NULL, so the caller sees a failed parse.
				responseCode = Integer.parseInt( text.toString().trim() );
			}
			catch (NumberFormatException e)
			{
				throw new SAXException( "Bad ResponseCode: " + text, e );
			}
		}
		else if (localName.equals( "LogoffURL" ))
		{
			logoffURL = text.toString().trim();
		}
	}

	@Override
	public void characters( char[] ch, int start, int length ) throws SAXException
	{
		text.append( ch, start, length );
	}
}
