/*
 * Builds the normal appearance stream of a text-box form field widget, and reads and writes its
 * text alignment. createAnnotationAppearance sizes a fresh appearance to the widget rectangle,
 * paints the background and border, and clips to the area inside the border. It then writes PDF
 * text operators straight into the canvas stream. The font is registered both in the annotation's
 * DR and DA entries and in the appearance's own Resources. A font size of zero means auto-fit, in
 * which case a working font is shrunk until the text fits. setAlign stores Q on the widget and
 * regenerates the appearance.
 */
package com.evnotor.pdf4java.forms;

import com.evnotor.pdf4java.annotations.PDFAnnotationAppearance;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosString;
import com.evnotor.pdf4java.core.internal.utility.PdfStreamWriter;
import com.evnotor.pdf4java.graphics.PDFGraphicAlign;
import com.evnotor.pdf4java.graphics.PDFPen;
import com.evnotor.pdf4java.graphics.PDFStandardRectangle;
import com.evnotor.pdf4java.graphics.PDFStringLayoutOptions;
import com.evnotor.pdf4java.graphics.fonts.PDFFont;
import com.evnotor.pdf4java.graphics.fonts.truetype.PDFTrueTypeFont;
import com.evnotor.pdf4java.graphics.fonts.truetype.PDFUnicodeTrueTypeFont;
import com.evnotor.pdf4java.graphics.text.layout.TextLayout;
import com.evnotor.pdf4java.graphics.text.layout.TextLine;
import com.evnotor.pdf4java.graphics.text.PDFTextLineCollection;
import com.evnotor.pdf4java.internal.contentstream.ContentStreamOperators;

import java.util.ArrayList;

public class PDFTextBoxWidget extends PDFFieldWidget {
    public PDFTextBoxWidget() {
    }

    public PDFTextBoxWidget(PDFCosDictionary cosAnnotationDictionary, boolean shareCosAnnotationDictionary) {
        super(cosAnnotationDictionary, shareCosAnnotationDictionary);
    }

    /**
     * Yields null when no field is attached or the field is of another kind;
     * createAnnotationAppearance returns early in that case.
     */
    PDFTextBoxField getTextBoxField() {
        return getField() instanceof PDFTextBoxField ? (PDFTextBoxField) getField() : null;
    }

    /**
     * Quadding comes from the widget's own Q, otherwise from the nearest Parent up the chain that
     * has one, otherwise 0. For example, a widget without Q whose parent has Q 2 gives
     * fromValue(2).
     */
    public PDFGraphicAlign getAlign() {
        PDFCosDictionary dictionary = cosAnnotation.getAsCosDictionary(PDFCosNames.Parent, null);
        int quadding = (int) cosAnnotation.getAsNumber(PDFCosNames.Q, -1);
        while (quadding == -1 && dictionary != null) {
            quadding = (int) dictionary.getAsNumber(PDFCosNames.Q, -1);
            // A dictionary naming itself as its own Parent would make this walk repeat forever, so
            // it stops there.
            if (dictionary == dictionary.get(PDFCosNames.Parent)) {
                break;
            }
            dictionary = dictionary.getAsCosDictionary(PDFCosNames.Parent, null);
        }
        if (quadding == -1) {
            quadding = 0;
        }
        return PDFGraphicAlign.fromValue(quadding);
    }

    public void setAlign(PDFGraphicAlign align) {
        // Q is written on the widget itself, so it wins over any inherited value that getAlign
        // would otherwise find; the appearance is then rebuilt compressed.
        cosAnnotation.put(PDFCosNames.Q, new PDFCosNumber(align.getValue()));
        createAnnotationAppearance(true);
    }


    @Override
    public void createAnnotationAppearance(boolean compress) {
        // An empty rectangle leaves the current appearance untouched; so does a widget without
        // its field yet (a new widget draws while it is being built).
        if (getPDFRectangle().isEmpty() || getTextBoxField() == null) {
            return;
        }

        PDFStandardRectangle rect = getPDFRectangle();
        int rotation = getRotation();
        double relativeWidth = rect.getWidth();
        double relativeHeight = rect.getHeight();
        // For quarter turns the box is built in the unrotated frame: a 100 x 20 rectangle at
        // rotation 90 gets a 20 x 100 appearance, and the Matrix set below maps it back.
        if (rotation == 90 || rotation == 270 || rotation == -90 || rotation == -270) {
            double temp = relativeWidth;
            relativeWidth = relativeHeight;
            relativeHeight = temp;
        }
        PDFAnnotationAppearance appearance = new PDFAnnotationAppearance(relativeWidth, relativeHeight);
        setNormalAppearance(appearance);
        getNormalAppearance().getCanvas().clearGraphics();
        PDFCosArray invertedBorder = getRotationMatrix();
        normalAppearance.getContentStreamContainer().put(PDFCosNames.Matrix, invertedBorder);
        paintBackground(normalAppearance);
        // bw is used as left, bottom, right, top border widths, as the clip rectangle below shows.
        double[] bw = drawBorder(normalAppearance, false);

        ContentStreamOperators.rotatedRectangle(normalAppearance.getCanvas().getCanvasCosStream().getInternalStream(),
                bw[0],
                bw[1],
                (relativeWidth - bw[0] - bw[2]),
                (relativeHeight - bw[1] - bw[3]),
                0
        );
        // Clipping to the inner rectangle keeps text and comb lines from painting over the border.
        ContentStreamOperators.clipNonZero(normalAppearance.getCanvas().getCanvasCosStream().getInternalStream());

        // width of one comb cell
        double offsX = 0.0;
        // Comb cell width is the box width divided by the maximum length: 100 wide with max length
        // 5 gives 20 per cell.
        if (getTextBoxField().isComb() && getTextBoxField().getMaxLength() > 0) {
            offsX = relativeWidth / getTextBoxField().getMaxLength();
            // Dividers are drawn only when the field dictionary has an /XFld entry and the left
            // border is wider than zero. In the example above there are four lines, at 20, 40, 60
            // and 80.
            if (getTextBoxField().getCosField().get(new PDFCosName("/XFld")) != null && bw[0] > 0) {
                PDFPen pen = new PDFPen(getBorderColor(), 1.0);
                for (int i = 1; i < getTextBoxField().getMaxLength(); i++) {
                    normalAppearance.getCanvas().drawLine(pen, i * offsX, 0, i * offsX, relativeHeight);
                }
            }
        }

        // Without a font, only background, border and comb lines are drawn, and this return skips
        // compression even when compress is true.
        if (getFont() == null) {
            return;
        }

        PDFCosDictionary dr = cosAnnotation.getAsCosDictionary(PDFCosNames.DR, null);
        if (dr == null) {
            dr = new PDFCosDictionary();
            cosAnnotation.put(PDFCosNames.DR, dr);
        }
        PDFCosDictionary font = new PDFCosDictionary();
        // The Font subdictionary of DR is replaced on each call, so it holds only the current
        // font.
        dr.put(PDFCosNames.Font, font);
        font.put(new PDFCosName(getFont().getFontName()), getFont().getCosFont());
        String da = getUpdatedDefaultAppearance(getFont(), getFont().getFontName(), getTextColor());
        cosAnnotation.put(PDFCosNames.DA, new PDFCosString(da));

        String value = getTextBoxField().getText() != null ? getTextBoxField().getText() : "";
        // An explicit appearanceFont is used as it is. Otherwise a non-Unicode TrueType font whose
        // encoding cannot encode the value is swapped for its Unicode form, so every character can
        // be written.
        PDFFont acroForamtFont = this.appearanceFont;
        if (acroForamtFont == null) {
            acroForamtFont = getFont();
            PDFTrueTypeFont ttf = acroForamtFont instanceof PDFTrueTypeFont ? (PDFTrueTypeFont) acroForamtFont : null;
            if (ttf != null && !(ttf instanceof PDFUnicodeTrueTypeFont) && (!ttf.getEncoding().canEncode(value))) {
                acroForamtFont = ttf.convertToUnicode();
            }
        }
        acroForamtFont.setUsedChars(value);
        TextLayout textLayout = TextLayout.create(value, acroForamtFont, field.getTextDirection());

        PDFCosDictionary resources = normalAppearance.getContentStreamContainer().getAsCosDictionary(PDFCosNames.Resources, null);
        if (resources == null) {
            resources = new PDFCosDictionary();
            normalAppearance.getContentStreamContainer().put(PDFCosNames.Resources, resources);
        }
        PDFCosDictionary xfonts = resources.getAsCosDictionary(PDFCosNames.Font, null);
        if (xfonts == null) {
            xfonts = new PDFCosDictionary();
            resources.put(PDFCosNames.Font, xfonts);
        }
        // The resource name comes from this widget's hashCode, for example /F_12345. The DA
        // written into the stream refers to this name, not to the font name used in the
        // annotation's DA.
        String currentFontName = "/F_" + hashCode();
        xfonts.put(new PDFCosName(currentFontName), acroForamtFont.getCosFont());
        PDFCosArray proc = new PDFCosArray();
        proc.add(PDFCosNames.PDF);
        proc.add(PDFCosNames.Text);
        proc.add(PDFCosNames.ImageC);
        proc.add(PDFCosNames.ImageB);
        proc.add(PDFCosNames.ImageI);
        resources.put(PDFCosNames.ProcSet, proc);

        // Opens the Tx marked-content section and a text object with fill render mode and zero
        // character spacing; both are closed by ET and EMC at the end.
        PdfStreamWriter.writeAscii(
                normalAppearance.getCanvas().getCanvasCosStream().getInternalStream(),
                "/Tx BMC\nBT\n0 Tr\n0 Tc\n");
        da = getUpdatedDefaultAppearance(acroForamtFont, currentFontName, getTextColor());

        float leading = 1.2f;


        Object ptLeading = null;
        // Auto-fit is decided from the widget font's size, while all resizing is done on the
        // working font.
        boolean autoFit = getFont().getSize() == 0;
        PDFStringLayoutOptions layoutOptions = new PDFStringLayoutOptions();

        // Multiline auto-fit wraps to width minus 4 and starts at 10 pt, stepping down by 0.25
        // while lines × size × 1.2 exceeds the height, with a floor of 4. With 3 lines in a height
        // of 30, 8.5 gives 30.6 and 8.25 gives 29.7, so it stops at 8.25.
        if (autoFit) {
            acroForamtFont.setSize(10);
            if (!value.isEmpty()) {
                if (getTextBoxField().isMultiline()) {
                    if (getField().getForm() != null && !getField().getForm().getFormFillOptions().getPaddingForMultilineTextBoxFields()) {
                        layoutOptions.setWidth(relativeWidth - 4);
                    } else {
                        layoutOptions.setWidth(relativeWidth - 4);
                    }
                    layoutOptions.setForceLongWordsWrap(true);
                    boolean smallestFont = false;
                    PDFTextLineCollection lines = textLayout.layout(layoutOptions);
                    while ((lines.size() * acroForamtFont.getSize() * leading) > relativeHeight && !smallestFont) {
                        acroForamtFont.setSize(acroForamtFont.getSize() - 0.25);
                        if (acroForamtFont.getSize() <= 4) {
                            acroForamtFont.setSize(4);
                            smallestFont = true;
                        }
                        lines = textLayout.layout(layoutOptions);
                    }

                } else {
                    // Single-line auto-fit scales the size by the width ratio. For example, a
                    // width of 104 and a string measuring 50 at 10 pt gives a factor of 2, so 20
                    // pt. If the bounding-box height at that size reaches the box height, the size
                    // is scaled to 80% of it: a 1200-unit box gives 24, so a height of 20 yields
                    // about 13.33.
                    double fittingFontSize = (relativeWidth - 4) / acroForamtFont.measureString(value);

                    acroForamtFont.setSize(acroForamtFont.getSize() * fittingFontSize);
                    if (acroForamtFont.getSize() < 4) {
                        acroForamtFont.setSize(4);
                    }
                    double dh = (acroForamtFont.getMetrics().getBoundingBox().getURY() - acroForamtFont.getMetrics().getBoundingBox().getLLY()) * acroForamtFont.getSize() / 1000f;
                    if (dh >= relativeHeight) {
                        acroForamtFont.setSize(acroForamtFont.getSize() * (0.8 * relativeHeight) / (dh));
                    }
                }
            }
            // The DA is rebuilt so that the Tf in the stream carries the fitted size.
            da = getUpdatedDefaultAppearance(acroForamtFont, currentFontName, getTextColor());
        }
        PdfStreamWriter.writeAscii(normalAppearance.getCanvas().getCanvasCosStream().getInternalStream(),
                da);
        PdfStreamWriter.writeAscii(normalAppearance.getCanvas().getCanvasCosStream().getInternalStream(), "\n");

        double offset;
        boolean hasXFA = false;
        if (getField().getForm() != null) {
            hasXFA = getField().getForm().getCosForm().get(PDFCosNames.XFA) != null;
        }

        // For multiline text the offset is the first baseline measured from the bottom. With
        // padding, no auto-fit, height 50 and size 10, it is 50 − 2 − 12 = 36.
        if (getTextBoxField().isMultiline()) {
            if (getField().getForm() != null && !getField().getForm().getFormFillOptions().getPaddingForMultilineTextBoxFields()) {
                layoutOptions.setWidth(relativeWidth - 4);
            } else {
                layoutOptions.setWidth(relativeWidth - 4);
            }
            layoutOptions.setForceLongWordsWrap(true);

            if (!hasXFA) {
                if (getField().getForm() == null || (getField().getForm().getFormFillOptions().getPaddingForMultilineTextBoxFields() && !autoFit)) {
                    offset = relativeHeight - 2 - acroForamtFont.getSize() * leading;
                } else {
                    offset = relativeHeight - acroForamtFont.getSize();
                }
            } else offset = relativeHeight - 1 - acroForamtFont.getAbsoluteHeight();

        } else {
            // The huge width keeps a single line from wrapping, and the baseline is centred
            // vertically.
            layoutOptions.setWidth(999999);
            offset = (relativeHeight - (acroForamtFont.getAbsoluteHeight())) / 2f;
            if (acroForamtFont.getMetrics() != null) {
                // If the font's descent would cross the bottom edge, the baseline is raised to the
                // descent depth. If ascent plus descent exceed the height, the baseline is instead
                // placed in proportion to the descent.
                final double descentDelta = -(acroForamtFont.getSize() * acroForamtFont.getMetrics().getDescent()) / 1000.0;
                if (descentDelta > offset) {
                    offset = descentDelta;
                    ptLeading = (acroForamtFont.getSize() * acroForamtFont.getMetrics().getAscent()) / 1000.0;
                    if ((((Double) ptLeading) + ((Double) descentDelta)) > relativeHeight) {
                        offset = relativeHeight * descentDelta / (((Double) ptLeading) + descentDelta);
                    }
                }
            }
        }


        PDFTextLineCollection lines;

        // A non-multiline field, or a non-positive layout width, gets the whole value as one
        // unwrapped line.
        if (!getTextBoxField().isMultiline() || layoutOptions.getWidth() <= 0) {
            ArrayList<TextLine> list = new ArrayList<>();
            list.add(textLayout.createLine());
            lines = new PDFTextLineCollection(list);
        } else {
            lines = textLayout.layout(layoutOptions);
        }

        // A negative baseline offset is clamped to 1 so the first line starts inside the box.
        if (offset < 0) {
            offset = 1;
        }

        double x = 0;
        double rel = offset;
        x = bw[0] * 2;

        double curX = 0;

        // Each character is centred in its own cell. FAR alignment starts at cell maxLength minus
        // the length, so "AB" in 5 cells fills cells 3 and 4. Td is relative, hence the x minus
        // lastX and a vertical move only on the first character.
        if (getTextBoxField().isComb() && getTextBoxField().getMaxLength() > 0) {
            int i = 0;
            double lastX = 0;
            if (getAlign() == PDFGraphicAlign.FAR) {
                i = getTextBoxField().getMaxLength() - value.length();
            }
            for (int j = 0; j < value.length(); j++) {
                x = (i + j) * offsX + (offsX - acroForamtFont.measureString(getTextBoxField().getText().substring(j, j + 1))) / 2f;
                PdfStreamWriter.writeReals(normalAppearance.getCanvas().getCanvasCosStream().getInternalStream(), x - lastX, rel);
                PdfStreamWriter.writeAscii(normalAppearance.getCanvas().getCanvasCosStream().getInternalStream(), "Td\n");
                var buf = acroForamtFont.convertString(value.substring(j, j + 1), false);
                normalAppearance.getCanvas().getCanvasCosStream().getInternalStream().write(buf, 0, buf.length);

                PdfStreamWriter.writeAscii(normalAppearance.getCanvas().getCanvasCosStream().getInternalStream(), " Tj\n");
                rel = 0;
                lastX = x;
            }
        } else {

            // A last check after wrapping: if the lines still overflow, the size is scaled by
            // height / needed height, the DA is written again and the first baseline is
            // recomputed.
            if (autoFit && getTextBoxField().isMultiline()) {
                double dh = lines.size() * acroForamtFont.getSize() * leading;
                if (dh > relativeHeight) {
                    acroForamtFont.setSize(acroForamtFont.getSize() * relativeHeight / dh);
                    da = getUpdatedDefaultAppearance(acroForamtFont, currentFontName, getTextColor());
                    PdfStreamWriter.writeAscii(normalAppearance.getCanvas().getCanvasCosStream().getInternalStream(),
                            da);
                    PdfStreamWriter.writeAscii(normalAppearance.getCanvas().getCanvasCosStream().getInternalStream(), "\n");
                    if (getField().getForm() == null || (getField().getForm().getFormFillOptions().getPaddingForMultilineTextBoxFields() && !autoFit)) {
                        offset = relativeHeight - 2 - acroForamtFont.getSize() * leading;
                    } else {
                        offset = relativeHeight - acroForamtFont.getSize();
                    }
                }
                rel = offset;
            }

            // Each line is placed by alignment. With FAR, a width of 100, a right border of 1 and
            // a line width of 40, x is 57. Td moves relative to the previous line, and later lines
            // step down by size × leading.
            for (int i = 0; i < lines.size(); i++) {
                switch (getAlign()) {
                    case NEAR:
                        x = Math.max(bw[0] * 2, 2);
                        break;
                    case CENTER:
                        x = (relativeWidth - lines.get(i).getWidth()) / 2.0;
                        break;
                    case FAR:
                        x = relativeWidth - (bw[2] + 2) - lines.get(i).getWidth();
                        break;
                }
                PdfStreamWriter.writeReals(normalAppearance.getCanvas().getCanvasCosStream().getInternalStream(), x - curX, rel);
                PdfStreamWriter.writeAscii(normalAppearance.getCanvas().getCanvasCosStream().getInternalStream(), "Td\n");
                lines.get(i).write(normalAppearance.getCanvas().getCanvasCosStream().getInternalStream(), normalAppearance.getCanvas().getWorkBuffer(), normalAppearance.getCanvas().getWorkBuffer2(), 0.0);
                rel = -acroForamtFont.getSize() * leading;
                curX = x;
            }
        }
        // Resetting the size to 0 keeps the widget font in auto-fit mode for the next
        // regeneration. A converted font or an appearanceFont keeps its fitted size.
        if (autoFit) {
            if (getFont() == acroForamtFont) {
                getFont().setSize(0);
            }
        }
        PdfStreamWriter.writeAscii(normalAppearance.getCanvas().getCanvasCosStream().getInternalStream(), "ET\nEMC\n");

        // Compression runs last, after every operator has been written.
        if (compress) {
            normalAppearance.getCanvas().compressAndClose();
        }


    }


}
