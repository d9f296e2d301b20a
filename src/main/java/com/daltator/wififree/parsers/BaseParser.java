package com.daltator.wififree.parsers;

import com.daltator.wififree.models.DaltatorError;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base SAX handler for the server's XML replies. characters holds the text of the element being
 * read; errors collects every error element of the reply, e.g.
 * &lt;error&gt;&lt;code&gt;E01&lt;/code&gt;&lt;description&gt;...&lt;/description&gt;&lt;/error&gt;.
 * Subclasses call super in startElement and endElement.
 */
public class BaseParser extends DefaultHandler {

	protected StringBuilder characters = new StringBuilder();
	protected Vector<DaltatorError> errors;

	private DaltatorError currentError;

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		characters.setLength(0);
		if (localName.equalsIgnoreCase("error")) {
			currentError = new DaltatorError();
		}
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		if (currentError != null) {
			if (localName.equalsIgnoreCase("code")) {
				currentError.code = characters.toString().trim();
			} else if (localName.equalsIgnoreCase("description")) {
				currentError.description = characters.toString().trim();
			} else if (localName.equalsIgnoreCase("error")) {
				if (errors == null) {
					errors = new Vector<DaltatorError>();
				}
				errors.add(currentError);
				currentError = null;
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		characters.append(ch, start, length);
	}
}
