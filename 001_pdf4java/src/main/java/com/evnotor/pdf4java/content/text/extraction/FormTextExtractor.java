/*
 * Runs TextExtractor unchanged over a form XObject: it adds no members and passes every
 * constructor argument straight to the base class.
 */
package com.evnotor.pdf4java.content.text.extraction;

import com.evnotor.pdf4java.PDFContentStreamContainer;
import com.evnotor.pdf4java.core.encodings.PDFCmapFactory;
import com.evnotor.pdf4java.graphics.internal.PDFGraphicsState;

/// Extracts the text of a form XObject painted by the page.
public class FormTextExtractor extends TextExtractor
{
    public FormTextExtractor(PDFContentStreamContainer container, PDFGraphicsState gs,
                             PDFCmapFactory cmapFactory, int markedContentId, byte[] workBuffer)
    {
        // The marked content identifier and the shared work buffer come from the caller, so the
        // form's text can carry the caller's identifier.
        super(container, gs, cmapFactory, markedContentId, workBuffer);
    }
}
