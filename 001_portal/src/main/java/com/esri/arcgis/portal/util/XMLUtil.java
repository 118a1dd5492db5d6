/*
 * Loads, queries and saves DOM documents with the JDK's default parser, XPath engine and
 * transformer, each created afresh for every call.
 */
package com.esri.arcgis.portal.util;

import java.io.File;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XMLUtil
{
    /** The parsed document, or null if the file does not exist. */
    public static Document openXMLDocument(String path) throws Exception
    {
        File file = new File(path);
        // A missing file or a folder gives null rather than an exception, so callers must check
        // for null.
        if (!file.isFile())
            return null;
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    }

    public static Object runXPathQuery(String query, Node node, QName returnType) throws Exception
    {
        // returnType is an XPathConstants value such as NODESET or STRING, and the result must be
        // cast to match it.
        return XPathFactory.newInstance().newXPath().evaluate(query, node, returnType);
    }

    public static void writeXMLDocument(Document doc, String path) throws Exception
    {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // The output is indented and overwrites any file at the path.
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(doc), new StreamResult(new File(path)));
    }
}
