/*
 * Reads the XMP packet held in a metadata stream, rewrites selected properties in it from a
 * document information object, and stores the result back as unfiltered bytes.
 * updateMetadataFromDocumentInformation parses the decoded stream into a DOM, or builds a fresh
 * x:xmpmeta/rdf:RDF/rdf:Description tree, then calls setProperty once per property. setProperty
 * strips every existing copy of a property and appends a new one to the chosen description. A
 * PDF/A part or conformance level set through the setters is added in the same pass, so it must be
 * set before the update call.
 */
package com.evnotor.pdf4java.document;

import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.exceptions.PDFException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/// An XMP metadata stream (/Metadata of the catalog or of a page).
public class PDFXmpMetadata
{
    /**
     * Namespace URIs of the RDF, Dublin Core, XMP basic, PDF and PDF/A identification schemas;
     * properties are matched by URI and local name, so prefixes in a read packet need not match.
     */
    private static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    private static final String DC = "http://purl.org/dc/elements/1.1/";
    private static final String XMP = "http://ns.adobe.com/xap/1.0/";
    private static final String PDF = "http://ns.adobe.com/pdf/1.3/";
    private static final String PDFAID = "http://www.aiim.org/pdfa/ns/id/";

    private final PDFCosStream cosXmpMetadata;
    private boolean enablePDFAExtensionProperties;
    private String pdfaPart;
    private String pdfaConformanceLevel;

    /// A new, empty metadata stream.
    public PDFXmpMetadata()
    {
        this(new PDFCosStream());
        cosXmpMetadata.put(PDFCosNames.Type, PDFCosNames.Metadata);
        cosXmpMetadata.put(PDFCosNames.Subtype, new PDFCosName("/XML"));
    }

    /**
     * Wraps the given stream as is; unlike the no-argument constructor, it adds no Type or
     * Subtype.
     */
    public PDFXmpMetadata(PDFCosStream cosXmpMetadata)
    {
        this.cosXmpMetadata = cosXmpMetadata;
    }

    public PDFCosStream getCosXmpMetadata()
    {
        return cosXmpMetadata;
    }

    /// Copies title, author, subject, keywords, creator, producer and dates from the information dictionary into the XMP packet.
    public void updateMetadataFromDocumentInformation(PDFDocumentInformation information)
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // External general and parameter entities are turned off, so parsing does not pull in
            // content from outside the packet.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // With this handler, warnings and recoverable errors are dropped and fatal errors
            // throw into the catch below.
            builder.setErrorHandler(new DefaultHandler());
            Document xml;
            // A stream without data gives an empty array, whose parse fails and so yields a new
            // document.
            byte[] packet = cosXmpMetadata.getInternalStream() != null ? cosXmpMetadata.getDecodedStream().toArray() : new byte[0];
            try
            {
                xml = builder.parse(new ByteArrayInputStream(packet));
            }
            catch (Exception e)
            {
                // An empty or unreadable packet is replaced by a new one.
                xml = builder.newDocument();
            }
            // The search covers the whole tree, so a description at any depth counts; the first
            // one found receives all new properties.
            NodeList descriptions = xml.getElementsByTagNameNS(RDF, "Description");
            Element description;
            if (descriptions.getLength() == 0)
            {
                Element meta = xml.createElementNS("adobe:ns:meta/", "x:xmpmeta");
                Element rdf = xml.createElementNS(RDF, "rdf:RDF");
                description = xml.createElementNS(RDF, "rdf:Description");
                description.setAttributeNS(RDF, "rdf:about", "");
                // A parsed root that holds no description is removed first, since a DOM document
                // takes only one element child.
                if (xml.getDocumentElement() != null)
                    xml.removeChild(xml.getDocumentElement());
                xml.appendChild(meta).appendChild(rdf).appendChild(description);
            }
            else
                description = (Element)descriptions.item(0);
            // Each call removes the property first, so a null value, or a null or MIN date after
            // formatDate, deletes it from the packet.
            setProperty(description, DC, "dc:title", "rdf:Alt", information.getTitle());
            setProperty(description, DC, "dc:creator", "rdf:Seq", information.getAuthor());
            setProperty(description, DC, "dc:description", "rdf:Alt", information.getSubject());
            setProperty(description, PDF, "pdf:Keywords", null, information.getKeywords());
            setProperty(description, PDF, "pdf:Producer", null, information.getProducer());
            setProperty(description, XMP, "xmp:CreatorTool", null, information.getCreator());
            setProperty(description, XMP, "xmp:CreateDate", null, formatDate(information.getCreationDate()));
            setProperty(description, XMP, "xmp:ModifyDate", null, formatDate(information.getModifyDate()));
            // The PDF/A identification is only written, never removed.
            if (pdfaPart != null)
                setProperty(description, PDFAID, "pdfaid:part", null, pdfaPart);
            if (pdfaConformanceLevel != null)
                setProperty(description, PDFAID, "pdfaid:conformance", null, pdfaConformanceLevel);

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // The header goes in before the serialized tree and the trailer after it; the XML
            // declaration is omitted so the header stays first.
            output.write("<?xpacket begin=\"\uFEFF\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n".getBytes(StandardCharsets.UTF_8));
            javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            // Only the document element is serialized, so comments or processing instructions
            // outside it in a read packet are dropped.
            transformer.transform(new DOMSource(xml.getDocumentElement()), new StreamResult(output));
            output.write("\n<?xpacket end=\"w\"?>".getBytes(StandardCharsets.UTF_8));
            // Filters are removed before the plain XML is set, so it is not decoded again; a
            // failure before this point leaves the stream untouched.
            cosXmpMetadata.remove(PDFCosNames.Filter);
            cosXmpMetadata.remove(PDFCosNames.DecodeParms);
            cosXmpMetadata.setStream(output.toByteArray());
        }
        catch (Exception e)
        {
            throw new PDFException("Cannot update the XMP metadata.", e);
        }
    }

    /// Replaces the property `name` of the descriptions (element or attribute) by one holding `value`
    /// (in a `container` of one rdf:li when it is not null); a null value only removes it.
    private static void setProperty(Element description, String namespace, String name, String container, String value)
    {
        // Takes the text after the first colon, so "dc:title" gives "title"; a name without a
        // colon is used whole.
        String localName = name.substring(name.indexOf(':') + 1);
        // Visits every element child of the description's parent, so copies in sibling
        // descriptions go too, as attributes and as nested elements.
        for (Node node = description.getParentNode().getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (!(node instanceof Element))
                continue;
            Element element = (Element)node;
            element.removeAttributeNS(namespace, localName);
            NodeList properties = element.getElementsByTagNameNS(namespace, localName);
            // The node list is live, so items are removed from last to first to keep the remaining
            // indices valid.
            for (int i = properties.getLength() - 1; i >= 0; i--)
                properties.item(i).getParentNode().removeChild(properties.item(i));
        }
        if (value == null)
            return;
        Document xml = description.getOwnerDocument();
        Element property = xml.createElementNS(namespace, name);
        // Example: dc:title "Report" with rdf:Alt becomes dc:title > rdf:Alt > rdf:li
        // xml:lang="x-default" holding Report; without a container the text goes straight into the
        // property.
        if (container == null)
            property.setTextContent(value);
        else
        {
            Element item = xml.createElementNS(RDF, "rdf:li");
            if (container.equals("rdf:Alt"))
                item.setAttributeNS("http://www.w3.org/XML/1998/namespace", "xml:lang", "x-default");
            item.setTextContent(value);
            property.appendChild(xml.createElementNS(RDF, container)).appendChild(item);
        }
        description.appendChild(property);
    }

    private static String formatDate(LocalDateTime date)
    {
        // Nanoseconds are cut, and toString gives ISO text without a zone offset that ends at the
        // minutes when the seconds are zero.
        return date == null || date.equals(LocalDateTime.MIN) ? null : date.withNano(0).toString();
    }

    /// Whether the PDF/A extension schema properties are written into the packet.
    public void setEnablePDFAExtensionProperties(boolean value)
    {
        enablePDFAExtensionProperties = value;
    }

    /// The PDF/A part (pdfaid:part), e.g. "2".
    public void setPDFAPart(String value)
    {
        // Read only during updateMetadataFromDocumentInformation, so this and the conformance
        // level must be set before that call.
        pdfaPart = value;
    }

    /// The PDF/A conformance level (pdfaid:conformance), e.g. "B".
    public void setPDFAConformanceLevel(String value)
    {
        pdfaConformanceLevel = value;
    }
}
