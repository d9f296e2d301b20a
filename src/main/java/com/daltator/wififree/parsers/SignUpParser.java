/*
 * Runs a SAX pass over a sign-up response and copies the text of id, userName, nombre, apellidos
 * and value elements into a SignUpResultData. parse creates a fresh result before parsing, so the
 * handler callbacks depend on parse having been called first. The character buffer and error list
 * come from the base parser, and at document end any collected errors are copied onto the result.
 */
package com.daltator.wififree.parsers;

import com.daltator.wififree.models.SignUpResultData;
import com.daltator.wififree.utils.Ln;

import java.io.InputStream;
import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.ParserAdapter;

public class SignUpParser extends BaseParser {
	
	/**
	 * Each flag is set when its element opens and cleared when it closes.
	 */
	public boolean in_id, in_username, in_name, in_surname, in_pass;
	public SignUpResultData result;

	public SignUpResultData parse(InputStream is) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = factory.newSAXParser();
		// ParserAdapter drives this SAX2 handler from the factory's SAX1 parser.
		ParserAdapter pa = new ParserAdapter(parser.getParser());
		pa.setContentHandler(this);
		// never resolve external entities
		pa.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				// Every lookup gets an empty reader, so a referenced entity expands to nothing.
				return new InputSource(new StringReader(""));
			}
		});
		InputSource source = new InputSource(is);
		result = new SignUpResultData();
		pa.parse(source);
		return result;
	}

	@Override	
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		// Names are compared case-insensitively against localName only.
		if (localName.equalsIgnoreCase("id")) {
			in_id = true;
		} else if (localName.equalsIgnoreCase("userName")) {
			in_username = true;
		} else if (localName.equalsIgnoreCase("nombre")) {
			in_name = true;
		} else if (localName.equalsIgnoreCase("apellidos")) {
			in_surname = true;
		} else if (localName.equalsIgnoreCase("value")){
			in_pass = true;
		}
		super.startElement(uri, localName, name, attributes);
	}
	
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		if (localName.equalsIgnoreCase("id")) {
			in_id = false;
			result.id = characters.toString();
		} else if (localName.equalsIgnoreCase("userName")) {
			in_username = false;
			result.userName = characters.toString();
			result.operator = characters.toString().substring(characters.toString().indexOf("@")+1);
			Ln.d("Operator: " + result.operator);
		} else if (localName.equalsIgnoreCase("nombre")) {
			in_name = false;
			result.name = characters.toString();
		} else if (localName.equalsIgnoreCase("apellidos")) {
			in_surname = false;
			result.surname = characters.toString();
		} else if (localName.equalsIgnoreCase("value")){
			in_pass = false;
			result.password = characters.toString();
		}
		super.endElement(uri, localName, name);
	}
	
	@Override
	public void endDocument() throws SAXException {
		// Errors are copied into a new Vector only when some exist; otherwise result.errors keeps
		// its default.
		if(errors!=null && errors.size()>0){
			result.errors = new Vector<>(errors);
		}
		super.endDocument();
	}

}
