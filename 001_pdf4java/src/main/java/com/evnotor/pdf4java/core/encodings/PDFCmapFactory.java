package com.evnotor.pdf4java.core.encodings;

/// Supplies predefined CMaps by name.
///
public interface PDFCmapFactory
{
    /// Gets the CMap with the given name, including the leading slash (e.g. "/UniJIS-UCS2-H").
    ///
    PDFCmap getCmap(String name);
}
