package com.daltator.wififree.utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/***
 *  It is a parser specifically created to read the rich media adverts configuration XML.
 */
public class AdParser extends DefaultHandler {

	// Elements variables
	private boolean isHostname = false, isUrl = false, isImagen = false, isCaducidadIni = false, isCaducidadFin = false;

	// Values
	private String hostname = "", url = "", imagen = "", caducidadIni = "", caducidadFin = "";

	// Getter methods to values.
	public String getHostname() { return hostname; } 
	/**
	 * Each getter returns "" when its element was never found.
	 */
	public String getUrl() { return url; } 
	public String getImagen() { return imagen; } 
	public String getCaducidadIni() { return caducidadIni; } 
	public String getCaducidadFin() { return caducidadFin; } 
	
	// Called each time the parser finds a new element.
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

		// Elements are matched by local name only; any other element leaves every flag unchanged.
		if (localName.equals("hostname"))
			this.isHostname = true;
		else if (localName.equals("url"))
			this.isUrl = true;
		else if (localName.equals("imagen"))
			this.isImagen = true;
		else if (localName.equals("caducidadini"))
			this.isCaducidadIni = true;
		else if (localName.equals("caducidadfin"))
			this.isCaducidadFin = true;
	}

	// Called when the parser reaches </final_element>
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {

		if (localName.equals("hostname"))
			this.isHostname = false;
		else if (localName.equals("url"))
			this.isUrl = false;
		else if (localName.equals("imagen"))
			this.isImagen = false;
		else if (localName.equals("caducidadini"))
			this.isCaducidadIni = false;
		else if (localName.equals("caducidadfin"))
			this.isCaducidadFin = false;
	}

	// Called with the text content found inside the current element.
	@Override
	public void characters(char ch[], int start, int length) {

		// When several flags are set, the first one in this order takes the text. The parser may
		// deliver an element's text in several calls, so each call appends to the stored value.
		if (isHostname) 
			hostname += new String(ch, start, length);
		else if (isUrl) 
			url += new String(ch, start, length);
		else if (isImagen) 
			imagen += new String(ch, start, length);
		else if (isCaducidadIni)
			caducidadIni +=  new String(ch, start, length);
		else if (isCaducidadFin)
			caducidadFin += new String(ch, start, length);
	}
}
