package com.daltator.wififree.library.wispr;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the WISPr 1.0 gateway document that a captive portal sends before login:
 * &lt;WISPAccessGatewayParam&gt;&lt;Redirect&gt;...&lt;AccessLocation/&gt;...&lt;LoginURL/&gt;...
 * &lt;/Redirect&gt;&lt;/WISPAccessGatewayParam&gt;. It keeps the login URL and the access
 * location (which carries the NAS name).
 */
public class WISPrXMLInfoParser extends DefaultHandler
{
	private final StringBuilder text = new StringBuilder();

	private String loginURL;
	private String accessLocation;

	public String getLoginURL()
	{
		return loginURL;
	}

	public void setLoginURL( String loginURL )
	{
		this.loginURL = loginURL;
	}

	public String getAccessLocation()
	{
		return accessLocation;
	}

	@Override
	public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException
	{
		text.setLength( 0 );
	}

	@Override
	public void endElement( String uri, String localName, String qName ) throws SAXException
	{
		if (localName.equals( "LoginURL" ))
			loginURL = text.toString().trim();
		else if (localName.equals( "AccessLocation" ))
			accessLocation = text.toString().trim();
	}

	@Override
	public void characters( char[] ch, int start, int length ) throws SAXException
	{
		text.append( ch, start, length );
	}
}
