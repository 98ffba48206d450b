package com.prisatia.rrlib2.rrhelper;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the loyalty server's replies.
 */
public class XMLParser {

    /**
     * The reply as a DOM document, or an empty document when it is not XML, so that callers find
     * no result in it.
     */
    public Document getDomElement(String xml) {
        DocumentBuilder builder;
        try {
            builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
        try {
            return builder.parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            return builder.newDocument();
        }
    }

    /**
     * The text of the first element named str under item, or "" when there is none.
     */
    public String getValue(Element item, String str) {
        NodeList n = item.getElementsByTagName(str);
        if (n.getLength() == 0) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (Node child = n.item(0).getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(child.getNodeValue());
            }
        }
        return text.toString();
    }
}
