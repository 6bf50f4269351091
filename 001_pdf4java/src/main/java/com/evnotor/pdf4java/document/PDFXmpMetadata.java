package com.evnotor.pdf4java.document;

import com.evnotor.pdf4java.core.cos.PDFCosStream;

/// An XMP metadata stream (/Metadata of the catalog or of a page).
public class PDFXmpMetadata
{
    private final PDFCosStream cosXmpMetadata;
    private boolean enablePDFAExtensionProperties;
    private String pdfaPart;
    private String pdfaConformanceLevel;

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
        throw new UnsupportedOperationException("gap: document");
    }

    /// Whether the PDF/A extension schema properties are written into the packet.
    public void setEnablePDFAExtensionProperties(boolean value)
    {
        enablePDFAExtensionProperties = value;
    }

    /// The PDF/A part (pdfaid:part), e.g. "2".
    public void setPDFAPart(String value)
    {
        pdfaPart = value;
    }

    /// The PDF/A conformance level (pdfaid:conformance), e.g. "B".
    public void setPDFAConformanceLevel(String value)
    {
        pdfaConformanceLevel = value;
    }
}
