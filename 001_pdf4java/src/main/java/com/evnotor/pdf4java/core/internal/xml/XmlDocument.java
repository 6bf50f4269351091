package com.evnotor.pdf4java.core.internal.xml;

import com.evnotor.pdf4java.core.exceptions.PDFInvalidDataException;
import com.evnotor.pdf4java.core.io.Stream;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/// An XML document read with the JDK's DOM parser into a tree of XmlElement and text nodes.
public class XmlDocument
{
    private XmlElement root;
    private HashMap<String, HashMap<String, String>> styleSheet;

    public XmlDocument()
    {
    }

    /// Gets the root element, or null before load.
    public XmlElement getRoot()
    {
        return root;
    }

    /// Gets the style rules of the document ("selector" to properties), or null when it has none.
    public HashMap<String, HashMap<String, String>> getStyleSheet()
    {
        return styleSheet;
    }

    /// Reads the document from the stream, from its current position.
    public void load(Stream stream)
    {
        InputStream input = new InputStream()
        {
            @Override
            public int read()
            {
                return stream.readByte();
            }

            @Override
            public int read(byte[] buffer, int offset, int count)
            {
                int n = stream.read(buffer, offset, count);
                return n > 0 ? n : -1;
            }
        };

        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // A DOCTYPE's external DTD (as SVG files carry) and external entities are not fetched.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document document = factory.newDocumentBuilder().parse(input);
            root = (XmlElement) convert(document.getDocumentElement());
        }
        catch (ParserConfigurationException | SAXException | IOException e)
        {
            throw new PDFInvalidDataException("The XML data is not valid.", e);
        }
    }

    /// Adds the rules of a style sheet ("a, .b { name: value; ... }"), keyed by selector.
    private void addStyleRules(String css)
    {
        if (styleSheet == null)
            styleSheet = new HashMap<>();
        for (String rule : css.replaceAll("(?s)/\\*.*?\\*/", "").split("}"))
        {
            int brace = rule.indexOf('{');
            if (brace < 0)
                continue;
            for (String selector : rule.substring(0, brace).split(","))
                styleSheet.computeIfAbsent(selector.trim(), k -> new HashMap<>())
                    .putAll(XmlElement.parseDeclarations(rule.substring(brace + 1)));
        }
    }

    private XmlNode convert(Node node)
    {
        if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)
            return new XmlNode(node.getNodeValue());

        XmlElement element = new XmlElement(this, new XmlName(node.getNodeName()));
        if (element.getName().getLocalName().equals("style"))
            addStyleRules(node.getTextContent());
        NamedNodeMap attributes = node.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++)
        {
            Node attribute = attributes.item(i);
            element.getAttributes().put(new XmlName(attribute.getNodeName()), attribute.getNodeValue());
        }
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child.getNodeType() == Node.ELEMENT_NODE || child.getNodeType() == Node.TEXT_NODE
                    || child.getNodeType() == Node.CDATA_SECTION_NODE)
                element.appendChild(convert(child));
        }
        return element;
    }
}
