/*
 * Converts between XML text and DOM Documents: loadDocument parses a string namespace-aware, and
 * transformToString writes a Document back to text with an identity transformer. Both are
 * stateless and let parser and transformer errors reach the caller.
 */
package com.ibm.dba.swat.cp4ba.util;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XMLUtil {

	public static Document loadDocument(String content) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(content)));
	}

	public static String transformToString(Document doc) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// Since the output goes to a StringWriter, this only sets the encoding named in the XML
		// declaration.
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(doc), new StreamResult(writer));
		return writer.toString();
	}
}
