package com.evnotor.pdf4java.standards;

import com.evnotor.pdf4java.PDFFixedDocument;

/// Base of the formatters that check a document against a standard and prepare it for it.
public abstract class PDFStandardFormatter
{
    /// Checks the document; throws when it breaks the standard.
    public abstract void validateDocument(PDFFixedDocument fixedDocument, boolean embedFonts);

    /// Writes the standard's identification into the document's metadata.
    public abstract void updateMetadata(PDFFixedDocument fixedDocument);
}
