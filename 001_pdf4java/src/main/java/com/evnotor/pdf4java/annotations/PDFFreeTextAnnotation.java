/*
 * Implements a free text annotation that keeps its state in the annotation dictionary: the DA
 * string for font and text color, BS for the border, C for the interior color, DR for font
 * resources, and Contents. Most setters write that dictionary and then call
 * createAnnotationAppearance, which rebuilds the normal appearance stream from it. The font and
 * text color are written into DA by buildDefaultAppearanceString. They are read back by parsing DA
 * in getTextColor and initAppearance, so DA is the shared record between writers and readers. XFDF
 * export and import carry the interior color, border width, rotation, DA and DS.
 */
package com.evnotor.pdf4java.annotations;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosString;
import com.evnotor.pdf4java.core.internal.utility.CodePointUtils;
import com.evnotor.pdf4java.core.internal.utility.PdfStreamWriter;
import com.evnotor.pdf4java.core.internal.utility.Utils;
import com.evnotor.pdf4java.core.internal.xml.XfdfAnnotationContext;
import com.evnotor.pdf4java.core.internal.xml.XmlElement;
import com.evnotor.pdf4java.core.internal.xml.XmlNode;
import com.evnotor.pdf4java.graphics.PDFStandardRectangle;
import com.evnotor.pdf4java.graphics.PDFStringLayoutOptions;
import com.evnotor.pdf4java.graphics.colors.PDFCmykColor;
import com.evnotor.pdf4java.graphics.colors.PDFColor;
import com.evnotor.pdf4java.graphics.colors.PDFColorSpaceType;
import com.evnotor.pdf4java.graphics.colors.PDFGrayColor;
import com.evnotor.pdf4java.graphics.colors.PDFRgbColor;
import com.evnotor.pdf4java.graphics.fonts.PDFFont;
import com.evnotor.pdf4java.graphics.fonts.PDFStandardFont;
import com.evnotor.pdf4java.graphics.fonts.PDFStandardFontFace;
import com.evnotor.pdf4java.graphics.fonts.truetype.PDFTrueTypeFont;
import com.evnotor.pdf4java.graphics.fonts.truetype.PDFUnicodeTrueTypeFont;
import com.evnotor.pdf4java.graphics.text.PDFTextDirection;
import com.evnotor.pdf4java.graphics.text.PDFTextLineCollection;
import com.evnotor.pdf4java.graphics.text.layout.TextLayout;
import com.evnotor.pdf4java.internal.contentstream.ContentStreamOperators;
import com.evnotor.pdf4java.internal.contentstream.FormFieldUtils;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Represents a free text annotation. Free text annotations display text directly on a page. Unlike a {@link
 * PDFTextAnnotation}, a free text anntation is always visible without having to open a pop-up window.
 *
 */
public class PDFFreeTextAnnotation extends PDFMarkupAnnotation {

    /**
     * Font used to draw the text when set. When null, createAnnotationAppearance draws with the
     * font field, or with its Unicode conversion if needed.
     */
    protected PDFFont appearanceFont;

    /**
     * Picks left or right alignment of each drawn line and is passed to the text layout.
     */
    private PDFTextDirection textDirection = PDFTextDirection.LEFT_TO_RIGHT;

    /**
     * Border whose dictionary is stored under BS. When null, drawBorder draws nothing and returns
     * zero insets.
     */
    private PDFAnnotationBorder border;

    /**
     * Font whose name and size are written into DA and whose font dictionary is listed under DR.
     */
    private PDFFont font;



    /**
     * Create a new Free Text annotation
     */
    public PDFFreeTextAnnotation() {
        super();

        cosAnnotation.put(PDFCosNames.Subtype, PDFCosNames.FreeText);
        // This DA must be in place before setFont runs below: setFont reads the text color back
        // through getTextColor, which parses this string and finds black from "0 0 0 rg".
        cosAnnotation.put(PDFCosNames.DA, new PDFCosString("/Courier 12 Tf 0 0 0 rg"));

        // Set a default border
        border = new PDFAnnotationBorder();
        border.setColor(new PDFRgbColor(0, 0, 0));
        border.setWidth(1.0);
        // setBorder stores the border under BS and asks for an appearance, which is skipped while
        // the rectangle is still empty.
        setBorder(border);

        // Rewrites DA as Courier 12 plus the color parsed from the DA above, registers the font
        // under DR, then regenerates the appearance.
        setFont(new PDFStandardFont(PDFStandardFontFace.COURIER, 12));
        type = PDFAnnotationType.FREE_TEXT;
    }
    public PDFFreeTextAnnotation(PDFCosDictionary dictionary) {
        super(dictionary);

        // A BS entry in the loaded dictionary becomes the border; without one the border stays
        // null and no border is drawn.
        PDFCosDictionary bs = dictionary.getAsCosDictionary(PDFCosNames.BS, null);
        if (bs != null) {
            border = new PDFAnnotationBorder(bs);
            border.setAnnotation(this);
        }

        type = PDFAnnotationType.FREE_TEXT;
        // Recovers the font and its size from the DA string already stored in the dictionary.
        initAppearance();
    }

    /**
     * Returns the annotation contents.
     */
    @Override
    public String getContents() {
        return super.getContents();
    }

    /**
     * Sets the annotation contents.
     *
     * @param value The new contents
     */
    @Override
    public void setContents(String value) {
        // A null value removes the Contents entry instead of storing an empty string; the
        // appearance is regenerated in both cases.
        if (value != null) {
            cosAnnotation.put(PDFCosNames.Contents, new PDFCosString(value));
        }
        else {
            cosAnnotation.remove(PDFCosNames.Contents);
        }

        createAnnotationAppearance(true);
    }

    /**
     * Gets the modified appearance font.
     */
    public PDFFont getAppearanceFont() {
        return appearanceFont;
    }

    /**
     * Sets the modified appearance font. The default value will be this annotation's Font. If this is not correct,
     * set it here.
     */
    public void setAppearanceFont(PDFFont value) {
        this.appearanceFont = value;
    }

    /**
     * Gets the textDirection property value.
     */
    public PDFTextDirection getTextDirection() {
        return this.textDirection;
    }

    /**
     * Sets the textDirection property value.
     */
    public void setTextDirection(PDFTextDirection value) {
        this.textDirection = value;
    }

    /**
     * Gets the field interior color.
     *
     * @return the color of the interior field.
     */
    public PDFColor getInteriorColor() {
        PDFColor color = null;
        // Array length picks the color space: 1 is gray, 3 is RGB, 4 is CMYK. Any other length
        // returns null.
        PDFCosArray cosArray = cosAnnotation.getAsCosArray(PDFCosNames.C, null);
        if (cosArray != null) {
            double[] dArray = cosArray.toDoubleArray();
            switch (dArray.length) {
                case 1:
                    color = new PDFGrayColor(dArray[0]);
                    break;
                case 3:
                    // RGB components from 0 to 1 are scaled to 0 to 255 with rounding, so 0.5
                    // becomes (int)(127.5 + 0.5) = 128.
                    color = new PDFRgbColor((int) ((255 * dArray[0]) + 0.5), (int) ((255 * dArray[1]) + 0.5),
                            (int) ((255 * dArray[2]) + 0.5));
                    break;
                case 4:
                    color = new PDFCmykColor(dArray[0], dArray[1], dArray[2], dArray[3]);
                    break;
            }
        }
        return color;
    }

    /**
     * Sets the field interior color.
     *
     * @param wColor Color for the interior of the widget
     */
    public void setInteriorColor(PDFColor wColor) {
        if (wColor != null) {
            PDFColorSpaceType type = wColor.getColorSpace().getType();
            // Only gray, RGB and CMYK are accepted, matching the three array lengths that
            // getInteriorColor can read back.
            if ((type != PDFColorSpaceType.GRAY) && (type != PDFColorSpaceType.RGB) &&
                    (type != PDFColorSpaceType.CMYK)) {
                throw new IllegalArgumentException("InteriorColor must be Gray, RGB or CMYK.");
            }

            double[] dArray = wColor.getColorComponents();
            cosAnnotation.put(PDFCosNames.C, new PDFCosArray(dArray));
        }
        else {
            // Null clears the interior color, so no background fill is drawn on the next
            // appearance.
            cosAnnotation.remove(PDFCosNames.C);
        }

        // regenerate annotation appearance
        createAnnotationAppearance(true);
    }

    /**
     * Get the border
     */
    public PDFAnnotationBorder getBorder() {
        return border;
    }

    /**
     * Set the border
     */
    public void setBorder(PDFAnnotationBorder value) {
        border = value;
        // Setting a null border removes BS but does not regenerate, so the previous appearance
        // stays until another setter rebuilds it.
        if (border != null) {
            cosAnnotation.put(PDFCosNames.BS, border.getCosAnnotationBorder());
            border.setAnnotation(this);

            // regenerate annotation appearance
            createAnnotationAppearance(true);
        }
        else {
            cosAnnotation.remove(PDFCosNames.BS);
        }
    }

    /**
     * Gets the text string font.
     */
    public PDFFont getFont() {
        return font;
    }

    /**
     * Sets the text string font. A font is needed to print the contents string.
     *
     * @param value Set the font where PDFFont is a class that contains a font to use with this field.
     */
    public void setFont(PDFFont value) {
        font = value;
        // The current text color is read back from DA so that changing the font keeps the color
        // already stored there.
        updateDefaultAppearance(font, getTextColor());

        // regenerate annotation appearance
        createAnnotationAppearance(true);
    }

    /**
     * Gets the text color
     */
    public PDFColor getTextColor() {
        PDFColor color = null;

        String da = FormFieldUtils.getDefaultAppearance(cosAnnotation);
        if (!da.isEmpty()) {
            // Tokens are scanned from the end, so the last color operator in DA wins. The loop
            // stops at the first one that yields a color.
            String[] entries = Utils.stringSplit(da, "\\s+", true);
            for (int i = entries.length - 1; i >= 0; --i) {
                String entry = entries[i];
                switch (entry) {
                    case "g": {
                        // Operands sit immediately before the operator, so this expects DA to hold
                        // them there. Unparsable numbers become 0.0.
                        double d1 = CodePointUtils.parseDouble(entries[i - 1], 0.0);
                        color = new PDFGrayColor(d1);
                        break;
                    }
                    case "rg": {
                        double d1 = CodePointUtils.parseDouble(entries[i - 1], 0.0);
                        double d2 = CodePointUtils.parseDouble(entries[i - 2], 0.0);
                        double d3 = CodePointUtils.parseDouble(entries[i - 3], 0.0);
                        // operands are read backwards from the operator
                        color = new PDFRgbColor((int) ((255.0 * d3) + 0.5), (int) ((255.0 * d2) + 0.5),
                                (int) ((255.0 * d1) + 0.5));
                        break;
                    }
                    case "k": {
                        double d1 = CodePointUtils.parseDouble(entries[i - 1], 0.0);
                        double d2 = CodePointUtils.parseDouble(entries[i - 2], 0.0);
                        double d3 = CodePointUtils.parseDouble(entries[i - 3], 0.0);
                        double d4 = CodePointUtils.parseDouble(entries[i - 4], 0.0);
                        // The four k operands are read backwards, so d4 is cyan and d1 is black.
                        color = new PDFCmykColor(d4, d3, d2, d1);
                        break;
                    }
                    case "sc": {
                        ArrayList<Double> nums = new ArrayList<>();

                        NumberFormat format = NumberFormat.getInstance(Locale.US);

                        // Collects every numeric token directly before sc, stopping at the first
                        // one that fails to parse. Inserting at index 0 keeps the operands in
                        // their original order.
                        for (int j = i - 1; j >= 0; --j) {
                            double dNumber = 0;
                            try {
                                Number number = format.parse(entries[j]);
                                dNumber = number.doubleValue();
                                nums.add(0, dNumber);
                            } catch (ParseException ex) {
                                break;
                            }
                        }

                        // The operand count picks the color space. Any other count leaves color
                        // null, and the outer scan goes on to earlier tokens.
                        switch (nums.size()) {
                            case 1:
                                color = new PDFGrayColor(nums.get(0));
                                break;
                            case 3:
                                color = new PDFRgbColor((int) ((255.0 * nums.get(0)) + 0.5),
                                        (int) ((255.0 * nums.get(1)) + 0.5), (int) ((255.0 * nums.get(2)) + 0.5));
                                break;
                            case 4:
                                color = new PDFCmykColor(nums.get(0), nums.get(1), nums.get(2), nums.get(3));
                                break;
                        }
                        break;
                    }
                }

                if (color != null) {
                    break;
                }
            }
        }

        return color;
    }

    /**
     * Sets the text color
     *
     * @param wColor Text color
     */
    public void setTextColor(PDFColor wColor) {
        // Null is allowed and writes DA with no color part, after which getTextColor returns null.
        if (wColor != null) {
            PDFColorSpaceType type = wColor.getColorSpace().getType();
            if ((type != PDFColorSpaceType.GRAY) && (type != PDFColorSpaceType.RGB) &&
                    (type != PDFColorSpaceType.CMYK)) {
                throw new IllegalArgumentException("TextColor must be Gray, RGB or CMYK.");
            }
        }

        // The current font is kept, so only the color part of DA changes.
        updateDefaultAppearance(font, wColor);

        // regenerate annotation appearance
        createAnnotationAppearance(true);
    }

    /**
     * Sets the widget Rect.
     *
     * @param value The new value
     */
    @Override
    public void setPDFRectangle(PDFStandardRectangle value) {
        // The appearance size comes from the rectangle, so every resize rebuilds the appearance.
        super.setPDFRectangle(value);

        // regenerate annotation appearance
        createAnnotationAppearance(true);
    }

    /**
     * Ignored for free text annotations.
     */
    @Override
    public void setAnnotationColor(PDFColor color) {
    }

    /**
     * Return the border color.
     *
     * @return null if there isn't a border or the color isn't set.
     */
    @Override
    public PDFColor getBorderColor() {
        PDFColor color = null;
        if (this.border != null) {
            // The border color is read from the BC entry of the border dictionary and decoded by
            // array length, as in getInteriorColor.
            PDFCosArray a = border.getCosAnnotationBorder().getAsCosArray(PDFCosNames.BC, null);
            if (a != null) {
                double[] dArray = a.toDoubleArray();
                switch (dArray.length) {
                    case 1:
                        color = new PDFGrayColor(dArray[0]);
                        break;
                    case 3:
                        color = new PDFRgbColor((int) ((255 * dArray[0]) + 0.5), (int) ((255 * dArray[1]) + 0.5),
                                (int) ((255 * dArray[2]) + 0.5));
                        break;
                    case 4:
                        color = new PDFCmykColor(dArray[0], dArray[1], dArray[2], dArray[3]);
                        break;
                }
            }
        }
        return color;
    }

    @Override
    public void initAppearance() {
        super.initAppearance();

        String sFont = "";
        double dFontSize = 0;

        String da = FormFieldUtils.getDefaultAppearance(cosAnnotation);
        if (!da.isEmpty()) {
            // Splitting on slashes as well as whitespace separates the font name from its leading
            // slash, which is added back below.
            String[] entries = Utils.stringSplit(da, "\\s+|\\/", true);
            for (int i = entries.length - 1; i >= 0; --i) {
                String entry = entries[i];
                // There is no break, and the scan runs from the end of DA toward its start, so
                // when DA holds several Tf operators the earliest one in the string sets the font.
                if (entry.equals("Tf")) {
                    if ((i - 2) >= 0) {
                        sFont = '/' + entries[i - 2];
                    }
                    // The size is the token just before Tf: "/Helv 10 Tf" gives font Helv and size
                    // 10.
                    dFontSize = CodePointUtils.parseDouble(entries[i - 1], 0.0);
                }
            }
        }

        if (!sFont.isEmpty()) {
            // The font resource named in DA is looked up or created in the annotation's resources.
            // When no PDFFont can be built from it, the font field keeps its old value.
            PDFCosDictionary cosFont = FormFieldUtils.getOrCreateFontResource(getCosAnnotation(), sFont);
            if (cosFont != null) {
                font = PDFFont.createFont(cosFont);
                if (font != null) {
                    font.setSize(dFontSize);
                }
            }
        }
    }

    /**
     * Updates the default appearance string (DA)
     */
    private void updateDefaultAppearance(PDFFont wFont, PDFColor wColor) {
        // DA is rebuilt as a whole from the font and color, so an operator not produced by
        // buildDefaultAppearanceString is dropped.
        String da = buildDefaultAppearanceString(wFont, wColor);
        cosAnnotation.put(PDFCosNames.DA, new PDFCosString(da));

        if (wFont != null) {
            PDFCosDictionary dr = cosAnnotation.getAsCosDictionary(PDFCosNames.DR, null);
            if (dr == null) {
                dr = new PDFCosDictionary();
                cosAnnotation.put(PDFCosNames.DR, dr);
            }

            // The DR font dictionary is replaced by one holding only this font, so fonts
            // registered earlier are no longer listed.
            PDFCosDictionary fontDict = new PDFCosDictionary();
            fontDict.put(new PDFCosName(wFont.getFontName()), wFont.getCosFont());

            dr.put(PDFCosNames.Font, fontDict);
        }
    }

    /**
     * Builds and returns the default appearance string.
     */
    private String buildDefaultAppearanceString(PDFFont wFont, PDFColor wColor) {

        String sFont = "";
        if (wFont != null) {
            // Courier at size 12 gives a font part like "Courier 12.000000 Tf ", with whatever
            // name getFontName returns. %f always writes six decimals, and Locale.US keeps the
            // decimal point a dot.
            sFont = String.format(Locale.US, "%s %f Tf ", wFont.getFontName(), wFont.getSize());
        }

        String sColor = "";
        if (wColor != null) {
            double[] dColors = wColor.getColorComponents();
            // The number of color components picks the operator: 1 is g, 3 is rg, 4 is k. These
            // are the same operators getTextColor parses. Other counts write no color.
            switch (dColors.length) {
                case 1:
                    sColor = String.format(Locale.US, "%f g ", dColors[0]);
                    break;
                case 3:
                    sColor = String.format(Locale.US, "%f %f %f rg ", dColors[0], dColors[1], dColors[2]);
                    break;
                case 4:
                    sColor = String
                            .format(Locale.US, "%f %f %f %f k ", dColors[0], dColors[1], dColors[2], dColors[3]);
                    break;
            }
        }

        // Each part ends with a space, so the result can be placed straight into a content stream.
        // A null font and a null color give an empty string.
        return sFont + sColor;
    }

    /**
     * Creates free text annotation appearance.
     */
    @Override
    public void createAnnotationAppearance(boolean forceRegeneration) {
        // No appearance is built while the annotation is initializing or while the rectangle is
        // empty.
        if (initializing) {
            return;
        }

        if (getPDFRectangle().isEmpty()) {
            return;
        }

        PDFStandardRectangle bounds = getPDFRectangle();
        int intRotate = getRotation();
        double dXScale = bounds.getWidth();
        double dYScale = bounds.getHeight();

        // For quarter turns the box is built unrotated, and the /Matrix set below turns it into
        // place. A 200 by 50 rectangle rotated 90 gets a 50 by 200 appearance. Other angles keep
        // the rectangle's own size.
        switch (intRotate) {
            case 0:
            case 180:
            case -180:
                break;
            case 90:
            case 270:
            case -90:
            case -270:
                double dSwap = dXScale;
                dXScale = dYScale;
                dYScale = dSwap;
                break;
        }

        // A new appearance object replaces the previous one, so nothing from an earlier build
        // carries over.
        setNormalAppearance(new PDFAnnotationAppearance(dXScale, dYScale));

        // clear previous graphics
        getNormalAppearance().getCanvas().clearGraphics();

        // Set /Matrix
        PDFCosArray a = getRotationMatrix();
        this.normalAppearance.getContentStreamContainer().put(PDFCosNames.Matrix, a);

        // Set /Resources \ ProcSet
        PDFCosDictionary resources =
                this.normalAppearance.getContentStreamContainer().getAsCosDictionary(PDFCosNames.Resources, null);
        if (resources == null) {
            resources = new PDFCosDictionary();
            this.normalAppearance.getContentStreamContainer().put(PDFCosNames.Resources, resources);
        }
        a = new PDFCosArray();
        a.add(PDFCosNames.PDF);
        a.add(PDFCosNames.Text);
        a.add(PDFCosNames.ImageC);
        a.add(PDFCosNames.ImageB);
        a.add(PDFCosNames.ImageI);
        resources.put(PDFCosNames.ProcSet, a);

        // Write annotation opacity info
        double dOpacity = getOpacity();
        // The graphics state is only added for opacity from 0 up to but not including 1. It sets
        // both stroking (CA) and fill (ca) alpha under the name Opacity. The gs operator is
        // written first so that everything drawn after it is translucent.
        if (dOpacity < 1.0 && dOpacity >= 0) {
            PDFCosDictionaryContainer cosDictContainer = new PDFCosDictionaryContainer();
            cosDictContainer.put(PDFCosNames.Type, PDFCosNames.ExtGState);
            cosDictContainer.put(PDFCosNames.CA, new PDFCosNumber(dOpacity));
            cosDictContainer.put(PDFCosNames.ca, new PDFCosNumber(dOpacity));

            PDFCosDictionary dictResources = new PDFCosDictionary();
            dictResources.put(new PDFCosName("/Opacity"), cosDictContainer);
            resources.put(PDFCosNames.ExtGState, dictResources);

            PdfStreamWriter.writeAscii(this.normalAppearance.getCanvas().getCanvasCosStream().getInternalStream(),
                    "/Opacity gs\r\n");
        }

        // Write the border
        double[] insets = drawBorder(this.normalAppearance, false);

        // Clip to the inside of the border
        ContentStreamOperators.rotatedRectangle(this.normalAppearance.getCanvas().getCanvasCosStream().getInternalStream(),
                insets[0], insets[1], dXScale - insets[0] - insets[2], dYScale - insets[1] - insets[3], 0);

        ContentStreamOperators.clipNonZero(this.normalAppearance.getCanvas().getCanvasCosStream().getInternalStream());

        // Fill the interior
        PDFColor clrInterior = getInteriorColor();
        // The background is filled after the clip, so it covers only the area inside the border.
        if (clrInterior != null) {
            fillBackground(this.normalAppearance, clrInterior);
        }

        // Without a font, the appearance ends after the border and background and no text is
        // written.
        if (getFont() == null) {
            return;
        }

        // Set /Resources \ Font
        PDFCosDictionary dr = cosAnnotation.getAsCosDictionary(PDFCosNames.DR, null);
        if (dr == null) {
            dr = new PDFCosDictionary();
            cosAnnotation.put(PDFCosNames.DR, dr);
        }

        // As in updateDefaultAppearance, the DR font dictionary is replaced so it lists only the
        // current font.
        PDFCosDictionary fontDict = new PDFCosDictionary();
        dr.put(PDFCosNames.Font, fontDict);
        fontDict.put(new PDFCosName(getFont().getFontName()), getFont().getCosFont());

        // DA is refreshed to match the current font and the color parsed from the previous DA.
        String da = buildDefaultAppearanceString(getFont(), getTextColor());
        cosAnnotation.put(PDFCosNames.DA, new PDFCosString(da));

        // Draw the text
        String strText = getContents();

        // An explicit appearance font takes priority. Otherwise a non-Unicode TrueType font whose
        // encoding cannot represent the contents is swapped for its Unicode conversion, and the
        // swap is used only for this drawing.
        PDFFont wFont = this.appearanceFont;
        if (wFont == null) {
            PDFTrueTypeFont wTrueTypeFont = null;
            wFont = getFont();
            if (wFont instanceof PDFTrueTypeFont) {
                wTrueTypeFont = (PDFTrueTypeFont) wFont;
            }

            // Use the best fitting unicode font, if the text requires this
            if ((null != wTrueTypeFont) && (!(wTrueTypeFont instanceof PDFUnicodeTrueTypeFont)) &&
                    (!wTrueTypeFont.getEncoding().canEncode(strText))) {
                wFont = wTrueTypeFont.convertToUnicode();
            }
        }
        // Records the characters of the contents on the drawing font.
        wFont.setUsedChars(strText);

        TextLayout gBuilder = TextLayout.create(strText, wFont, this.textDirection);

        // Append the font to the resources list for the appearance stream
        PDFCosDictionary fontResources = resources.getAsCosDictionary(PDFCosNames.Font, null);
        if (fontResources == null) {
            fontResources = new PDFCosDictionary();
            resources.put(PDFCosNames.Font, fontResources);
        }

        // The drawing font is added to the appearance stream's own Font resources under its name,
        // so the Tf operator written below can find it.
        fontResources.put(new PDFCosName(wFont.getFontName()), wFont.getCosFont());

        // begin text
        String beginMarkedContent = String.format("/Tx BMC\n" + "BT\n");
        // The text object sits inside a /Tx marked-content section and is closed by ET and EMC at
        // the end.
        PdfStreamWriter.writeAscii(this.normalAppearance.getCanvas().getCanvasCosStream().getInternalStream(), beginMarkedContent);

        // write the string settings
        String sLoadFont = buildDefaultAppearanceString(wFont, getTextColor());
        PdfStreamWriter.writeAscii(this.normalAppearance.getCanvas().getCanvasCosStream().getInternalStream(), sLoadFont);
        PdfStreamWriter.writeAscii(this.normalAppearance.getCanvas().getCanvasCosStream().getInternalStream(), "\n");

        // line spacing factor
        double lineSpacing = 1.2f;

        PDFStringLayoutOptions opts = new PDFStringLayoutOptions();
        // Lines are wrapped to the full appearance width, and the direction is passed on so the
        // layout matches the alignment below.
        opts.setWidth(dXScale);
        opts.setTextDirection(this.textDirection);
        PDFTextLineCollection lines = gBuilder.layout(opts);

        // Starting point of the first line.
        double x = 0;
        // The first baseline is one font size below the top of the box. When the font is taller
        // than the box, the baseline is put at 1.
        double y = dYScale - wFont.getSize();
        if (y < 0) {
            y = 1;
        }

        // Render all lines; Td offsets are relative to the previous line start
        double dVertbearingX = 0;
        for (int i = 0; i < lines.size(); ++i) {
            // Calculate horizontal alignment
            x = this.textDirection == PDFTextDirection.LEFT_TO_RIGHT ? Math.max(insets[0] * 2, 2) :
                    (dXScale - (insets[2] + 2) - lines.get(i).getWidth());

            PdfStreamWriter.writeReals(this.normalAppearance.getCanvas().getCanvasCosStream().getInternalStream(), (x - dVertbearingX),
                    y);
            PdfStreamWriter.writeAscii(this.normalAppearance.getCanvas().getCanvasCosStream().getInternalStream(), "Td\n");

            dVertbearingX = x;
            lines.get(i).write(this.normalAppearance.getCanvas().getCanvasCosStream().getInternalStream(),
                    this.normalAppearance.getCanvas().getWorkBuffer(),
                    this.normalAppearance.getCanvas().getWorkBuffer2(), 0);
            // After the first line, y becomes a fixed downward step relative to the previous line
            // instead of an absolute position.
            y = -wFont.getSize() * lineSpacing;
        }

        // end text
        String endText = String.format("ET\nEMC\n");
        PdfStreamWriter.writeAscii(this.normalAppearance.getCanvas().getCanvasCosStream().getInternalStream(), endText);

        // Finishes the appearance stream once all text operators are written.
        this.normalAppearance.getCanvas().compressAndClose();
    }

    /**
     * Draws the border and returns the insets of the border. If no border is defined, the width and height of each
     * inset equals zero.
     */
    private double[] drawBorder(PDFAnnotationAppearance wAppearance, boolean checkBorderDash) {
        double width = 0;
        double height = 0;
        double insetLeft = 0;
        double insetBottom = 0;
        double insetRight = 0;
        double insetTop = 0;

        // Draw the border
        PDFColor wBorderColor = null;
        // A width of 1 is assumed when there is no border, but nothing is drawn then because the
        // color stays null.
        double dBorderWidth = 1;
        if (border != null) {
            wBorderColor = border.getColor();
            dBorderWidth = border.getWidth();
        }
        // A border is drawn only with a color and a positive width. A zero width or missing color
        // draws nothing and leaves all four insets at zero.
        if ((wBorderColor != null) && (dBorderWidth > 0)) {
            insetLeft = insetBottom = insetRight = insetTop = dBorderWidth;

            width = wAppearance.getWidth();
            height = wAppearance.getHeight();

            // The path runs half the border width inside the box, so the stroke centered on it
            // fills the box edge exactly. A width of 2 puts the path at 1, and the stroke covers 0
            // to 2.
            ContentStreamOperators.moveTo(wAppearance.getCanvas().getCanvasCosStream().getInternalStream(),
                    dBorderWidth / 2, dBorderWidth / 2);
            ContentStreamOperators.lineTo(wAppearance.getCanvas().getCanvasCosStream().getInternalStream(),
                    width - (dBorderWidth / 2), dBorderWidth / 2);
            ContentStreamOperators.lineTo(wAppearance.getCanvas().getCanvasCosStream().getInternalStream(),
                    width - (dBorderWidth / 2), height - (dBorderWidth / 2));
            ContentStreamOperators.lineTo(wAppearance.getCanvas().getCanvasCosStream().getInternalStream(),
                    dBorderWidth / 2, height - (dBorderWidth / 2));
            ContentStreamOperators.closePath(wAppearance.getCanvas().getCanvasCosStream().getInternalStream());

            ContentStreamOperators.setStrokeColorSpace(
                    wAppearance.getCanvas().getCanvasCosStream().getInternalStream(),
                    wBorderColor.getColorSpace().toString());
            // The color components are copied into the values buffer. The returned count tells
            // setStrokeColor how many to write.
            int iColorLen = wBorderColor.getColorComponents(values, 0);
            ContentStreamOperators
                    .setStrokeColor(wAppearance.getCanvas().getCanvasCosStream().getInternalStream(),
                            wBorderColor.getColorSpace(), values, 0,
                            iColorLen);
            ContentStreamOperators.setLineWidth(wAppearance.getCanvas().getCanvasCosStream().getInternalStream(),
                    dBorderWidth);
            ContentStreamOperators.strokePath(wAppearance.getCanvas().getCanvasCosStream().getInternalStream());
        }

        // All four insets equal the border width, in the order left, bottom, right, top that
        // createAnnotationAppearance indexes.
        return new double[]{insetLeft, insetBottom, insetRight, insetTop};
    }

    /**
     * Fills the whole appearance box. The clip set before this call keeps the fill inside the
     * border.
     */
    private void fillBackground(PDFAnnotationAppearance wAppearance, PDFColor wBackground) {

        // Write the background color.
        double width = wAppearance.getWidth();
        double height = wAppearance.getHeight();

        ContentStreamOperators.moveTo(wAppearance.getCanvas().getCanvasCosStream().getInternalStream(), 0, 0);
        ContentStreamOperators.lineTo(wAppearance.getCanvas().getCanvasCosStream().getInternalStream(), width, 0);
        ContentStreamOperators.lineTo(wAppearance.getCanvas().getCanvasCosStream().getInternalStream(), width, height);
        ContentStreamOperators.lineTo(wAppearance.getCanvas().getCanvasCosStream().getInternalStream(), 0, height);
        ContentStreamOperators.closePath(wAppearance.getCanvas().getCanvasCosStream().getInternalStream());

        ContentStreamOperators.setFillColorSpace(wAppearance.getCanvas().getCanvasCosStream().getInternalStream(),
                wBackground.getColorSpace().toString());
        // Like the stroke color in drawBorder, the fill components go into the values buffer and
        // their count is passed on.
        int iColorLen = wBackground.getColorComponents(values, 0);
        ContentStreamOperators
                .setFillColor(wAppearance.getCanvas().getCanvasCosStream().getInternalStream(), wBackground.getColorSpace(),
                        values, 0, iColorLen);
        ContentStreamOperators.fillPath(wAppearance.getCanvas().getCanvasCosStream().getInternalStream());
    }

    @Override
    protected boolean writeXFDFStartElement(XMLStreamWriter w) {
        try {
            // Returns false when the element cannot be written, telling the caller the start
            // element failed.
            w.writeStartElement("freetext");
            return true;
        } catch (XMLStreamException e) {
            return false;
        }
    }

    @Override
    protected void writeXFDFAttributes(XMLStreamWriter w) {
        super.writeXFDFAttributes(w);

        try {
            // Color
            PDFColor c = getInteriorColor();
            if (c != null) {
                // The interior color is written as an RGB hex string whatever its stored color
                // space, so gray and CMYK colors are converted.
                PDFRgbColor clr = c.toRgbColor();
                w.writeAttribute("color", clr.toHex());
            }

            // Width and Rotation from the border
            if (border != null) {
                // Width and rotation are written only when a border exists, even though rotation
                // does not come from the border. Width uses six decimals, for example "1.000000".
                w.writeAttribute("width", String.format(Locale.US, "%f", border.getWidth()));
                w.writeAttribute("rotation", String.format(Locale.US, "%d", getRotation()));
            }

        } catch (XMLStreamException ignored) {
        }
    }

    @Override
    protected void writeXFDFChildNodes(XMLStreamWriter w, int flags) {
        super.writeXFDFChildNodes(w, flags);
        try {
            w.writeStartElement("defaultappearance");
            // DA and DS are always written, as empty text when the entry is missing.
            w.writeCharacters(cosAnnotation.getAsString(PDFCosNames.DA, ""));
            w.writeEndElement();

            w.writeStartElement("defaultstyle");
            w.writeCharacters(cosAnnotation.getAsString(PDFCosNames.DS, ""));
            w.writeEndElement();

        } catch (XMLStreamException ignored) {
        }

    }

    @Override
    public void importFromXFDF(XmlNode xmlElement, XfdfAnnotationContext keys) {
        super.importFromXFDF(xmlElement, keys);

        HashMap<String, String> attrs = xmlElement.getAttributes();

        // Attribute names go through keys.lookup before the map is searched.
        String colorStr = attrs.get(keys.lookup("color"));
        if (colorStr != null) {
            PDFRgbColor clr = PDFRgbColor.fromHex(colorStr);
            // The hex string is read as RGB and stored through setInteriorColor, which regenerates
            // the appearance.
            setInteriorColor(clr);
        }

        // Pre-initialize the border
        setBorder(new PDFAnnotationBorder());

        String widthStr = attrs.get(keys.lookup("width"));
        if (widthStr != null) {
            // A width that fails to parse becomes 0, and drawBorder then draws no border.
            getBorder().setWidth(Utils.doubleParseWithDefault(widthStr, 0));
        }

        String rotStr = attrs.get(keys.lookup("rotation"));
        if (rotStr != null) {
            // Rotation is parsed as a double and truncated, so "90.0" becomes 90 and "89.9"
            // becomes 89.
            setRotation((int) Utils.doubleParseWithDefault(rotStr, 0));
        }

        XmlElement da = xmlElement.getChild("defaultappearance");
        if (da != null) {
            // The imported DA replaces the stored one, and initAppearance then re-derives the font
            // and its size from it.
            cosAnnotation.put(PDFCosNames.DA, new PDFCosString(da.getText()));
            // the font named by the imported DA
            initAppearance();
        }

        XmlElement ds = xmlElement.getChild("defaultstyle");
        if (ds != null) {
            // DS is stored as given. No other code here reads it.
            cosAnnotation.put(PDFCosNames.DS, new PDFCosString(ds.getText()));
        }

    }


}
