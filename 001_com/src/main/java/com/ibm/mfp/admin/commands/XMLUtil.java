/*
 * Static helpers for DOM documents: creating an empty document, copying an element under a new tag
 * name into another document, and serializing a document or element as XML text through the DOM
 * Load and Save API. Each writer gets an LSSerializer from the document's own implementation and
 * tries to set configuration parameters. It tolerates a DOMException where a parameter is
 * unsupported.
 */
package com.ibm.mfp.admin.commands;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

public class XMLUtil {
    /**
     * Never instantiated; all members are static.
     */
    private XMLUtil() {}
    
    public static Document createXMLDocument() throws ParserConfigurationException {
        DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        return docBuilder.newDocument();
    }
    
    /**
     * Returns a copy named newName that belongs to newDocument but is not attached to it, so the
     * caller must append it. createElement and setAttribute are the non-namespace DOM forms, so
     * the copy and its attributes carry no namespace URI.
     */
    public static Element cloneElement(Element element, String newName, Document newDocument) {
        Element newElement = newDocument.createElement(newName);
        NamedNodeMap attributes = element.getAttributes();
        for (int i=0, n=attributes.getLength(); i<n; i++) {
            Attr attribute = (Attr)attributes.item(i);
            newElement.setAttribute(attribute.getName(), attribute.getValue());
        }
        NodeList children = element.getChildNodes();
        for (int i=0, n=children.getLength(); i<n; i++) {
            Node node = children.item(i);
            // Children are deep-cloned and then imported, so the source tree stays untouched;
            // appending a node owned by another document would raise WRONG_DOCUMENT_ERR.
            newElement.appendChild(newDocument.importNode(node.cloneNode(true), true));
        }
        return newElement;
    }
    
    public static void writeXML(File file, Document document) throws IOException {
        String encoding = "UTF-8";

        //serialize the DOM tree to an XML file
        DOMImplementationLS domls = (DOMImplementationLS)document.getImplementation().getFeature("LS", "3.0");
        LSSerializer serializer = domls.createLSSerializer();

        try {
            serializer.getDomConfig().setParameter("format-pretty-print", Boolean.TRUE);
        }
        catch(DOMException e) {
            // we will accept the XML as it is without pretty printing
        }
        LSOutput output = domls.createLSOutput();
        // The target is a byte stream, so the encoding set here decides the bytes written to the
        // file.
        output.setEncoding(encoding);
        OutputStream ostream = new BufferedOutputStream(new FileOutputStream(file));
        try {
            output.setByteStream(ostream);
            // write signals failure by returning false, so that result is turned into an
            // IOException; the finally block closes the file stream either way.
            if(!serializer.write(document, output)) {
                throw new IOException("failed to write XML document to " + file);
            }
        } finally {
            ostream.close();
        }
    }
    
    public static String writeXMLToString(Document document) {
        DOMImplementationLS domls = (DOMImplementationLS)document.getImplementation().getFeature("LS", "3.0");
        LSSerializer serializer = domls.createLSSerializer();

        try {
            serializer.getDomConfig().setParameter("format-pretty-print", Boolean.TRUE);
        }
        catch(DOMException e) {
            // we will accept the XML as it is without pretty printing
        }
        LSOutput output = domls.createLSOutput();
        StringWriter ostream = new StringWriter();
        output.setCharacterStream(ostream);
        if(!serializer.write(document, output)) {
            throw new RuntimeException("failed to convert XML document to string");
        }
        return ostream.toString();
        
    }
        
    /**
     * Serializes just this element and its subtree with no XML declaration and no pretty-printing,
     * giving a compact fragment.
     */
    public static String writeXMLElementToString(Element element) {
        Document document = element.getOwnerDocument();
        DOMImplementationLS domls = (DOMImplementationLS)document.getImplementation().getFeature("LS", "3.0");
        LSSerializer serializer = domls.createLSSerializer();

        try {
            serializer.getDomConfig().setParameter("xml-declaration", Boolean.FALSE);
        }
        catch(DOMException e) {
            e.printStackTrace();
        }

        try {
            serializer.getDomConfig().setParameter("format-pretty-print", Boolean.FALSE);
        }
        catch(DOMException e) {
            // we will accept the XML as it is without pretty printing
        }
        return serializer.writeToString(element);
    }
}
