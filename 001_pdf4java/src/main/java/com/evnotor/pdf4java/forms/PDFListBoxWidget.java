/*
 * Builds the normal appearance of a list box widget from its field's items and selection.
 * createAnnotationAppearance sizes a new appearance to the widget rectangle, with width and height
 * swapped for a 90 or 270 degree rotation. It paints the background and border, then clips to the
 * area inside the border insets. Each item of the PDFListField gets one row from the top, 1.2
 * times the font size high, with a filled band behind rows whose export value is in /V. Nothing is
 * drawn when the rectangle is empty or the field is not a list field, and no rows are drawn when
 * there is no font.
 */
package com.evnotor.pdf4java.forms;

import com.evnotor.pdf4java.annotations.PDFAnnotationAppearance;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.internal.utility.PdfStreamWriter;
import com.evnotor.pdf4java.core.io.internal.PDFStream;
import com.evnotor.pdf4java.graphics.fonts.PDFFont;
import com.evnotor.pdf4java.graphics.text.layout.TextLine;
import com.evnotor.pdf4java.internal.contentstream.ContentStreamOperators;

/// Widget of a list box; its appearance lists the items from the top, the selected ones on a
/// highlight.
public class PDFListBoxWidget extends PDFFieldWidget
{
    public PDFListBoxWidget(PDFCosDictionary dictionary, boolean loadAppearance)
    {
        super(dictionary, loadAppearance);
    }

    @Override
    public void createAnnotationAppearance(boolean forceUpdate)
    {
        // A widget whose field is not a choice field has no items to list, so list stays null and
        // the method returns.
        PDFListField list = field instanceof PDFListField ? (PDFListField) field : null;
        if (getPDFRectangle().isEmpty() || list == null)
            return;

        // rotated widgets draw with swapped dimensions, as the combo box widget does
        boolean turned = getRotation() % 180 != 0;
        double width = turned ? getPDFRectangle().getHeight() : getPDFRectangle().getWidth();
        double height = turned ? getPDFRectangle().getWidth() : getPDFRectangle().getHeight();
        setNormalAppearance(new PDFAnnotationAppearance(width, height));
        normalAppearance.getCanvas().clearGraphics();
        normalAppearance.getContentStreamContainer().put(PDFCosNames.Matrix, getRotationMatrix());
        paintBackground(normalAppearance);
        double[] insets = drawBorder(normalAppearance, false);
        PDFStream stream = normalAppearance.getCanvas().getCanvasCosStream().getInternalStream();
        // The insets are left, top, right and bottom, as these sums show; clipping to this inner
        // box keeps rows past the bottom from painting over the border.
        ContentStreamOperators.rotatedRectangle(stream, insets[0], insets[3], width - insets[0] - insets[2], height - insets[1] - insets[3], 0);
        ContentStreamOperators.clipNonZero(stream);

        PDFFont font = getFont();
        if (font != null)
        {
            // The appearance stream gets its own font resources, so the font named by the text
            // operators resolves within this stream.
            PDFCosDictionary fonts = new PDFCosDictionary();
            fonts.put(new PDFCosName(font.getFontName()), font.getCosFont());
            PDFCosDictionary resources = new PDFCosDictionary();
            resources.put(PDFCosNames.Font, fonts);
            normalAppearance.getContentStreamContainer().put(PDFCosNames.Resources, resources);

            // size 0 means auto size: the items are drawn at 10pt
            double size = font.getSize();
            font.setSize(size == 0 ? 10 : size);
            String appearance = getUpdatedDefaultAppearance(font, null, getTextColor());
            double lineHeight = font.getSize() * 1.2;
            PdfStreamWriter.writeAscii(stream, "/Tx BMC\n");
            for (int i = 0; i < list.getItems().size(); i++)
            {
                // Example: height 60, top inset 1 and size 10 give lineHeight 12, so item 2 has
                // top 35 and its row spans 23 to 35.
                double top = height - insets[1] - i * lineHeight;
                if (list.isSelected(i))
                {
                    // q and Q keep the highlight fill color from carrying over into the item text.
                    PdfStreamWriter.writeAscii(stream, "q 0.6 0.75 0.85 rg\n");
                    ContentStreamOperators.rotatedRectangle(stream, insets[0], top - lineHeight, width - insets[0] - insets[2], lineHeight, 0);
                    ContentStreamOperators.fillPath(stream);
                    PdfStreamWriter.writeAscii(stream, "Q\n");
                }
                PdfStreamWriter.writeAscii(stream, "BT\n" + appearance + "\n");
                // x is twice the left inset but at least 2; y centres the font's absolute height
                // in the row.
                PdfStreamWriter.writeReals(stream, Math.max(insets[0] * 2, 2), top - lineHeight + (lineHeight - font.getAbsoluteHeight()) / 2);
                PdfStreamWriter.writeAscii(stream, "Td\n");
                TextLine.create(list.getItems().get(i).getName(), font, list.getTextDirection())
                        .write(stream, normalAppearance.getCanvas().getWorkBuffer(), normalAppearance.getCanvas().getWorkBuffer2(), 0.0);
                PdfStreamWriter.writeAscii(stream, "ET\n");
            }
            PdfStreamWriter.writeAscii(stream, "EMC\n");
            // Restores the font's own size, so an auto size of 0 is still 0 after drawing.
            font.setSize(size);
        }
        normalAppearance.getCanvas().compressAndClose();
    }
}
