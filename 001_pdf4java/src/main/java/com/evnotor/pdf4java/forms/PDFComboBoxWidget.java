/*
 * Draws the normal appearance of a combo box widget: background, border and a clip to the inner
 * area, then the field's selected text on one line. The stream is built in the unrotated frame and
 * the rotation matrix is stored on the appearance. Fonts are registered both in the annotation's
 * DR and in the appearance's own resources, and a non-Unicode TrueType font is swapped for its
 * Unicode form when the text needs it.
 */
package com.evnotor.pdf4java.forms;

import com.evnotor.pdf4java.annotations.PDFAnnotationAppearance;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosString;
import com.evnotor.pdf4java.core.internal.utility.PdfStreamWriter;
import com.evnotor.pdf4java.graphics.PDFStandardRectangle;
import com.evnotor.pdf4java.graphics.fonts.PDFFont;
import com.evnotor.pdf4java.graphics.fonts.truetype.PDFTrueTypeFont;
import com.evnotor.pdf4java.graphics.fonts.truetype.PDFUnicodeTrueTypeFont;
import com.evnotor.pdf4java.graphics.text.PDFTextDirection;
import com.evnotor.pdf4java.graphics.text.layout.TextLine;
import com.evnotor.pdf4java.internal.contentstream.ContentStreamOperators;

public class PDFComboBoxWidget extends PDFFieldWidget {
   public PDFComboBoxWidget() {
   }

   public PDFComboBoxWidget(PDFCosDictionary dictionary, boolean fromDocument) {
      super(dictionary, fromDocument);
   }

   public PDFComboBoxField getComboBoxField() {
      return (PDFComboBoxField)this.getField();
   }

   /**
    * An empty rectangle leaves the widget with no new appearance at all; a missing font, field or
    * selection returns after the border and clip, leaving an empty box.
    */
   @Override
   public void createAnnotationAppearance(boolean forceUpdate) {
      if (this.getPDFRectangle().isEmpty()) {
         return;
      }
      PDFStandardRectangle rectangle = this.getPDFRectangle();
      int rotation = this.getRotation();
      double width = rectangle.getWidth();
      double height = rectangle.getHeight();
      // rotated widgets draw with swapped dimensions
      if (rotation == 90 || rotation == 270 || rotation == -90 || rotation == -270) {
         double swap = width;
         width = height;
         height = swap;
      }

      this.setNormalAppearance(new PDFAnnotationAppearance(width, height));
      this.getNormalAppearance().getCanvas().clearGraphics();
      PDFCosArray matrix = this.getRotationMatrix();
      this.normalAppearance.getContentStreamContainer().put(PDFCosNames.Matrix, matrix);
      this.paintBackground(this.normalAppearance);
      // The returned insets are left, bottom, right and top border widths; the clip rectangle
      // excludes them.
      double[] insets = this.drawBorder(this.normalAppearance, false);
      ContentStreamOperators.rotatedRectangle(this.normalAppearance.getCanvas().getCanvasCosStream().getInternalStream(), insets[0], insets[1], width - insets[0] - insets[2], height - insets[1] - insets[3], 0.0);
      ContentStreamOperators.clipNonZero(this.normalAppearance.getCanvas().getCanvasCosStream().getInternalStream());
      if (this.getFont() == null || this.getComboBoxField() == null || this.getComboBoxField().getSelectedText() == null) {
         return;
      }
      PDFCosDictionary defaultResources = this.cosAnnotation.getAsCosDictionary(PDFCosNames.DR, null);
      if (defaultResources == null) {
         defaultResources = new PDFCosDictionary();
         this.cosAnnotation.put(PDFCosNames.DR, defaultResources);
      }

      // A new Font dictionary replaces any existing one in DR, so it then holds only the current
      // font.
      PDFCosDictionary defaultFonts = new PDFCosDictionary();
      defaultResources.put(PDFCosNames.Font, defaultFonts);
      defaultFonts.put(new PDFCosName(this.getFont().getFontName()), this.getFont().getCosFont());
      String defaultAppearance = this.getUpdatedDefaultAppearance(this.getFont(), null, this.getTextColor());
      this.cosAnnotation.put(PDFCosNames.DA, new PDFCosString(defaultAppearance));
      String text = this.getComboBoxField().getSelectedText();
      // An explicit appearance font is used as is and skips the Unicode check below.
      PDFFont font = this.appearanceFont;
      if (font == null) {
         font = this.getFont();
         PDFTrueTypeFont trueTypeFont = font instanceof PDFTrueTypeFont ? (PDFTrueTypeFont)font : null;
         if (trueTypeFont != null && !(trueTypeFont instanceof PDFUnicodeTrueTypeFont)) {
            boolean hasWideChars = false;

            for(int i = 0; i < text.length(); ++i) {
               if (text.charAt(i) > 255) {
                  hasWideChars = true;
                  break;
               }
            }

            // fall back to a Unicode font when the text does not fit the simple encoding
            if (hasWideChars || !trueTypeFont.getEncoding().canEncode(text)) {
               font = trueTypeFont.convertToUnicode();
            }
         }
      }

      // Records the characters of the text on the font object used for drawing.
      font.setUsedChars(text);
      PDFCosDictionary resources = this.normalAppearance.getContentStreamContainer().getAsCosDictionary(PDFCosNames.Resources, null);
      if (resources == null) {
         resources = new PDFCosDictionary();
         this.normalAppearance.getContentStreamContainer().put(PDFCosNames.Resources, resources);
      }

      PDFCosDictionary fonts = resources.getAsCosDictionary(PDFCosNames.Font, null);
      if (fonts == null) {
         fonts = new PDFCosDictionary();
         resources.put(PDFCosNames.Font, fonts);
      }

      fonts.put(new PDFCosName(font.getFontName()), font.getCosFont());
      PDFCosArray procSet = new PDFCosArray();
      procSet.add(PDFCosNames.PDF);
      procSet.add(PDFCosNames.Text);
      procSet.add(PDFCosNames.ImageC);
      procSet.add(PDFCosNames.ImageB);
      procSet.add(PDFCosNames.ImageI);
      resources.put(PDFCosNames.ProcSet, procSet);
      PdfStreamWriter.writeAscii(this.normalAppearance.getCanvas().getCanvasCosStream().getInternalStream(), "/Tx BMC\nBT\n");
      String appearance = this.getUpdatedDefaultAppearance(font, null, this.getTextColor());
      // A size of 0 would go into the operator string as is, so the string is built with a
      // temporary size of 10 and the font's own size is put back to 0 afterwards.
      if (font.getSize() == 0.0) {
         font.setSize(10.0);
         appearance = this.getUpdatedDefaultAppearance(font, null, this.getTextColor());
         font.setSize(0.0);
      }

      PdfStreamWriter.writeAscii(this.normalAppearance.getCanvas().getCanvasCosStream().getInternalStream(), appearance);
      PdfStreamWriter.writeAscii(this.normalAppearance.getCanvas().getCanvasCosStream().getInternalStream(), "\n");
      // Centers the text vertically, e.g. height 20 with a 12-unit font height gives y = 4; text
      // taller than the box starts at y = 1.
      double y = (height - font.getAbsoluteHeight()) / 2.0;
      if (y < 0.0) {
         y = 1.0;
      }

      TextLine textLine = TextLine.create(text, font, this.field.getTextDirection());
      // Left-to-right text starts at twice the left inset, at least 2; right-to-left text ends 2
      // units inside the right border, e.g. width 100, inset 1 and text width 40 give x = 57.
      double x = this.field.getTextDirection() == PDFTextDirection.LEFT_TO_RIGHT ? Math.max(insets[0] * 2.0, 2.0) : width - (insets[2] + 2.0) - textLine.getWidth();
      PdfStreamWriter.writeReals(this.normalAppearance.getCanvas().getCanvasCosStream().getInternalStream(), x, y);
      PdfStreamWriter.writeAscii(this.normalAppearance.getCanvas().getCanvasCosStream().getInternalStream(), "Td\n");
      textLine.write(this.normalAppearance.getCanvas().getCanvasCosStream().getInternalStream(), this.normalAppearance.getCanvas().getWorkBuffer(), this.normalAppearance.getCanvas().getWorkBuffer2(), 0.0);
      // Closes the text object and the marked-content section opened above before the stream is
      // compressed.
      PdfStreamWriter.writeAscii(this.normalAppearance.getCanvas().getCanvasCosStream().getInternalStream(), "ET\nEMC\n");
      this.normalAppearance.getCanvas().compressAndClose();
   }
}
