package com.evnotor.pdf4java.forms;

import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.actions.PDFAction;
import com.evnotor.pdf4java.annotations.PDFAnnotation;
import com.evnotor.pdf4java.annotations.PDFAnnotationAppearance;
import com.evnotor.pdf4java.annotations.PDFAnnotationBorder;
import com.evnotor.pdf4java.annotations.PDFAnnotationBorderStyle;
import com.evnotor.pdf4java.annotations.PDFAnnotationType;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosString;
import com.evnotor.pdf4java.core.internal.utility.Utils;
import com.evnotor.pdf4java.core.io.internal.PDFStream;
import com.evnotor.pdf4java.graphics.PDFStandardRectangle;
import com.evnotor.pdf4java.graphics.colors.PDFCmykColor;
import com.evnotor.pdf4java.graphics.colors.PDFColor;
import com.evnotor.pdf4java.graphics.colors.PDFColorSpaceType;
import com.evnotor.pdf4java.graphics.colors.PDFGrayColor;
import com.evnotor.pdf4java.graphics.colors.PDFRgbColor;
import com.evnotor.pdf4java.graphics.fonts.PDFFont;
import com.evnotor.pdf4java.graphics.fonts.truetype.PDFTrueTypeFont;
import com.evnotor.pdf4java.internal.contentstream.ContentStreamOperators;
import com.evnotor.pdf4java.internal.contentstream.FormFieldUtils;
import com.evnotor.pdf4java.logicalstructure.PDFStructureElement;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Represents a form field widget.
 * A widget is associated with a field (see {@link PDFField}).
 * Multiple widget annotations can be associated with a single field.
 */
public class PDFFieldWidget extends PDFAnnotation {

    protected PDFField field;
    private PDFAction focus;
    private PDFAction blur;
    protected PDFAnnotationBorder border;
    protected  PDFFont font;
    protected  PDFFont appearanceFont;

    public PDFFieldWidget() {
        super();
        cosAnnotation.put(PDFCosNames.Subtype, PDFCosNames.Widget);
        
        // A new widget starts with a solid border of width 1; setBorder writes BS and builds the
        // appearance.
        PDFAnnotationBorder b=new PDFAnnotationBorder();
        b.setWidth(1.0);
        b.setStyle(PDFAnnotationBorderStyle.SOLID);
        setBorder(b);
    
        this.type = PDFAnnotationType.WIDGET;
    }

    /**
     * Creates the field from a PDF Document (not new).
     * @param annot - pdf dictionary.
     * @param loadAnnotArray passed on to the base annotation.
     */
    public PDFFieldWidget(PDFCosDictionary annot, boolean loadAnnotArray){
        super(annot, loadAnnotArray);

        PDFCosDictionary bs=cosAnnotation.getAsCosDictionary(PDFCosNames.BS, null);
        if(bs!=null) {
            this.border = new PDFAnnotationBorder(bs);
            this.border.setAnnotation(this);
        }
        else
        {
            // Without BS but with a border color in MK, a default border is created and written as
            // BS so the color has a border to be drawn with.
            PDFCosDictionary mk=cosAnnotation.getAsCosDictionary(PDFCosNames.MK, null);
            if(mk!=null && mk.get(PDFCosNames.BC)!=null) {
                border=new PDFAnnotationBorder();
                cosAnnotation.put(PDFCosNames.BS, this.border.getCosAnnotationBorder());
                this.border.setAnnotation(this);
            }
        }

        this.type = PDFAnnotationType.WIDGET;
        this.initFont();

        this.initActions();
    }

    /**
     * Gets the annotation rectangle which defines the location of the annotation
     * on the page in user space units.
     * @return the annotation rectangle.
     */
    @Override
    public PDFStandardRectangle getPDFRectangle() {
        return super.getPDFRectangle();
    }

    /**
     * Sets the annotation rectangle which defines the location of the annotation
     * on the page in user space units.
     * @param rect the annotation rectangle.
     */
    @Override
    public void setPDFRectangle(PDFStandardRectangle rect) {
        super.setPDFRectangle(rect);

        // The appearance is regenerated because its size follows the rectangle.
        this.createAnnotationAppearance(true);
    }

    public PDFField getField() {
        return this.field;
    }

    void setField(PDFField field) {
        this.field = field;
    }

    /**
     * Gets the action that is launched when the field widget is focused.
     * @return PDFAction
     */
    public PDFAction getFocus() {
        return this.focus;
    }

    /**
     * Sets the action that is launched when field widget is focused.
     * @param focus
     */
    public void setFocus(PDFAction focus) {
        this.focus = focus;
        // The action is kept both in this widget and in the annotation's additional actions under
        // Fo.
        this.setAction(PDFCosNames.Fo, this.focus);
    }

    /**
     * Gets the action that is launched when the field widget is unfocused.
     * @return PDFAction
     */
    public PDFAction getBlur() {
        return this.blur;
    }

    /**
     * Sets the action that is launched when field widget is unfocused.
     * @param blur
     */
    public void setBlur(PDFAction blur) {
        this.blur = blur;
        this.setAction(PDFCosNames.Bl, this.blur);
    }

    @Override
    public PDFColor getBorderColorInternal() {
        PDFColor color = null;
        PDFCosDictionary mk = this.cosAnnotation.getAsCosDictionary(PDFCosNames.MK, null);
        if (mk != null) {
            PDFCosArray c = mk.getAsCosArray(PDFCosNames.BC, null);
            if (c != null) {
                // 1 =Gray, 3=RGB, 4=CMYK
                double[] cDouble = c.toDoubleArray();
                switch (cDouble.length) {
                    case 1:
                        color = new PDFGrayColor(cDouble[0]);
                        break;
                    case 3:
                        // Components are in the 0 to 1 range; RGB is scaled to 0 to 255 with
                        // rounding, so 0.5 becomes 128. An array of any other length gives null.
                        color = new PDFRgbColor((int) (cDouble[0] * 255 + 0.5), (int) (cDouble[1] * 255 + 0.5), (int) (cDouble[2] * 255 + 0.5));
                        break;
                    case 4:
                        color = new PDFCmykColor(cDouble[0], cDouble[1], cDouble[2], cDouble[3]);
                        break;
                }
            }
        }

        return color;
    }

    @Override
    public void setBorderColorInternal(PDFColor borderColor) throws IllegalArgumentException {
        if (borderColor != null) {
            PDFColorSpaceType type = borderColor.getColorSpace().getType();
            // Only these spaces are accepted because the getter tells them apart by component
            // count alone: 1, 3 or 4.
            if (type != PDFColorSpaceType.GRAY && type != PDFColorSpaceType.RGB && type != PDFColorSpaceType.CMYK)
                throw new IllegalArgumentException("BorderColor must be Gray, RGB or CMYK.");
            PDFCosDictionary mk = this.cosAnnotation.getAsCosDictionary(PDFCosNames.MK, null);
            if (mk == null) {
                mk = new PDFCosDictionary();
                this.cosAnnotation.put(PDFCosNames.MK, mk);
            }
            double[] cDouble = borderColor.getColorComponents();
            PDFCosArray c = new PDFCosArray(cDouble);
            mk.put(PDFCosNames.BC, c);
        } else {
            PDFCosDictionary mk = this.cosAnnotation.getAsCosDictionary(PDFCosNames.MK, null);
            if (mk != null) {
                mk.put(PDFCosNames.BC, null);
                // The MK dictionary is dropped once it holds no entries.
                if (mk.size() == 0) {
                    this.cosAnnotation.remove(PDFCosNames.MK);
                }
            }
        }

        this.createAnnotationAppearance(true);
    }

    /**
     * Gets the border width and color and dash pattern that shall be used in drawing
     * the annotation's border as well as a border style.
     * If border is undefined then the border color is considered transparent
     * and the border width is 1.
     * @return the border width and dash pattern.
     */
    public PDFAnnotationBorder getBorder() {
        return this.border;
    }

    /**
     * Sets the border width and color and dash pattern that shall be used in drawing
     * the annotation's border as well as a border style.
     * If borderStyle is null then annotation has no border.
     * @param borderStyle
     */
    public void setBorder(PDFAnnotationBorder borderStyle) {
        this.border = borderStyle;
        if (this.border != null) {
            // A null border removes BS from the annotation.
            this.cosAnnotation.put(PDFCosNames.BS, this.border.getCosAnnotationBorder());
            this.border.setAnnotation(this);
            this.createAnnotationAppearance(true);
        } else {
            this.cosAnnotation.remove(PDFCosNames.BS);
        }
    }

    /**
     * Gets background color of field widget used to fill the annotation rectangle.
     * @return
     */
    public PDFColor getBackgroundColor() {
        PDFColor color = null;
        PDFCosDictionary mk = this.cosAnnotation.getAsCosDictionary(PDFCosNames.MK, null);
        if (mk != null) {
            PDFCosArray bg = mk.getAsCosArray(PDFCosNames.BG, null);
            if (bg != null) {
                double[] bgDouble = bg.toDoubleArray();
                switch (bgDouble.length) {
                    case 1:
                        color = new PDFGrayColor(bgDouble[0]);
                        break;
                    case 3:
                        color = new PDFRgbColor((int) (bgDouble[0] * 255 + 0.5), (int) (bgDouble[1] * 255 + 0.5), (int) (bgDouble[2] * 255 + 0.5));
                        break;
                    case 4:
                        color = new PDFCmykColor(bgDouble[0], bgDouble[1], bgDouble[2], bgDouble[3]);
                        break;
                }
            }
        }

        return color;
    }

    /**
     * Sets background color of field widget used to fill the annotation rectangle.
     * If background color is null then annotation is transparent.
     * @param backgroundColor
     * @throws IllegalArgumentException if the color space is not Gray, DeviceRGB or DeviceCMYK.
     */
    public void setBackgroundColor(PDFColor backgroundColor) throws IllegalArgumentException {
        if (backgroundColor != null) {
            PDFColorSpaceType type = backgroundColor.getColorSpace().getType();
            if (type != PDFColorSpaceType.GRAY && type != PDFColorSpaceType.RGB && type != PDFColorSpaceType.CMYK)
                throw new IllegalArgumentException("BackgroundColor must be Gray, RGB or CMYK.");
            PDFCosDictionary mk = this.cosAnnotation.getAsCosDictionary(PDFCosNames.MK, null);
            if (mk == null) {
                mk = new PDFCosDictionary();
                this.cosAnnotation.put(PDFCosNames.MK, mk);
            }
            double[] cDouble = backgroundColor.getColorComponents();
            PDFCosArray bg = new PDFCosArray(cDouble);
            mk.put(PDFCosNames.BG, bg);
        } else {
            PDFCosDictionary mk = this.cosAnnotation.getAsCosDictionary(PDFCosNames.MK, null);
            if (mk != null) {
                mk.put(PDFCosNames.BG, null);
                if (mk.size() == 0) {
                    this.cosAnnotation.remove(PDFCosNames.MK);
                }
            }
        }

        this.createAnnotationAppearance(true);
    }


    /**
     * Gets text color of the field widget.
     * @return
     */
    public PDFColor getTextColor() {
        PDFColor textColor = null;
        String da = FormFieldUtils.getDefaultAppearance(this.cosAnnotation);
        if (!da.isEmpty()) {
            String[] daTokens = Utils.stringSplit(da, "\\s+", true);
            // Tokens are scanned from the end, so the last color operator in the default
            // appearance wins, and the scan stops at the first one that yields a color. Operands
            // that fail to parse count as 0. For "/Helv 12 Tf 0 0 1 rg" the result is RGB (0, 0,
            // 255).
            for (int i = daTokens.length - 1; i >= 0; i--) {
                switch (daTokens[i]) {
                    case "g": {
                        double r = Utils.doubleParseWithDefault(daTokens[i - 1], 0);
                        textColor = new PDFGrayColor(r);
                        break;
                    }
                    case "rg": {
                        double b = Utils.doubleParseWithDefault(daTokens[i - 1], 0);
                        double g = Utils.doubleParseWithDefault(daTokens[i - 2], 0);
                        double r = Utils.doubleParseWithDefault(daTokens[i - 3], 0);
                        textColor = new PDFRgbColor((int) (r * 255 + 0.5), (int) (g * 255 + 0.5), (int) (b * 255 + 0.5));
                        break;
                    }
                    case "k": {
                        double k = Utils.doubleParseWithDefault(daTokens[i - 1], 0);
                        double y = Utils.doubleParseWithDefault(daTokens[i - 2], 0);
                        double m = Utils.doubleParseWithDefault(daTokens[i - 3], 0);
                        double c = Utils.doubleParseWithDefault(daTokens[i - 4], 0);
                        textColor = new PDFCmykColor(c, m, y, k);
                        break;
                    }
                    case "sc": {
                        // The numeric operands before sc are gathered back to the first
                        // non-numeric token. Only 1, 3 or 4 of them give a color; any other count
                        // lets the scan go on.
                        ArrayList<Double> ds = new ArrayList<>();
                        for (int j = i - 1; j >= 0; j--) {
                            double[] dArray = {0};
                            if (Utils.doubleTryParse(daTokens[j], dArray)) {
                                ds.add(0, dArray[0]);
                            } else
                                break;
                        }

                        switch (ds.size()) {
                            case 1:
                                textColor = new PDFGrayColor(ds.get(0));
                                break;
                            case 3:
                                textColor = new PDFRgbColor((int) (ds.get(0) * 255 + 0.5), (int) (ds.get(1) * 255 + 0.5), (int) (ds.get(2) * 255 + 0.5));
                                break;
                            case 4:
                                textColor = new PDFCmykColor(ds.get(0), ds.get(1), ds.get(2), ds.get(3));
                                break;
                        }
                        break;
                    }
                }
                if (textColor != null)
                    break;
            }
        }

        return textColor;
    }

    /**
     * Sets text color of the field widget.
     * If textColor is null then output device decides the text color.
     * @param textColor
     * @throws IllegalArgumentException if the color space is not Gray, DeviceRGB or DeviceCMYK.
     */
    public void setTextColor(PDFColor textColor) throws IllegalArgumentException {
        if (textColor != null) {
            PDFColorSpaceType type = textColor.getColorSpace().getType();
            if (type != PDFColorSpaceType.GRAY && type != PDFColorSpaceType.RGB && type != PDFColorSpaceType.CMYK)
                throw new IllegalArgumentException("TextColor must be Gray, RGB or CMYK.");
        }

        // A null color leaves the color operator out of DA.
        this.setDefaultAppearance(this.font, textColor);

        this.createAnnotationAppearance(true);
    }

    /**
     * Gets the allowed rotation of the annotation.
     * @return the rotation of the annotation.
     */
    @Override
    public int getRotation() {
        int r = 0;
        PDFCosDictionary mk = this.cosAnnotation.getAsCosDictionary(PDFCosNames.MK, null);
        if (mk != null) {
            // The R entry is truncated to an int; without MK or R the rotation is 0.
            r = (int) mk.getAsNumber(PDFCosNames.R, 0);
        }

        return r;
    }

    /**
     * Sets the allowed rotation of the annotation.
     * @param rotation allowed rotation of the annotation (0, 90, 180 or 270 degrees).
     * @throws IllegalArgumentException if the rotation is not 0, 90, 180 or 270 degrees.
     */
    @Override
    public void setRotation(int rotation) throws IllegalArgumentException {
        if (rotation != 0 && rotation != 90 && rotation != 180 && rotation != 270)
            throw new IllegalArgumentException("rotation must be 0, 90, 180 or 270");

        PDFCosDictionary mk = this.cosAnnotation.getAsCosDictionary(PDFCosNames.MK, null);
        if (mk == null) {
            mk = new PDFCosDictionary();
            this.cosAnnotation.put(PDFCosNames.MK, mk);
        }
        mk.put(PDFCosNames.R, new PDFCosNumber(rotation));

        this.createAnnotationAppearance(true);
    }

    /**
     * Gets default text font.
     * Initialized from the font named in the widget's default appearance when it is loaded.
     * @return
     */
    public PDFFont getFont() {
        return this.font;
    }

    /**
     * Sets default text font.
     * @param font
     */
    public void setFont(PDFFont font) {
        this.font=font;

        // Turning subsetting off keeps the whole TrueType font embedded rather than only the
        // glyphs already used.
        PDFTrueTypeFont f=(this.font instanceof PDFTrueTypeFont) ? (PDFTrueTypeFont)this.font : null;
        if(f!=null) {
            f.setEnableFontSubset(false);
        }

        // The current text color is read back from DA before DA is rewritten, so changing the font
        // keeps the color.
        this.setDefaultAppearance(this.font, this.getTextColor());

        this.createAnnotationAppearance(true);
    }

    /**
     * Gets default appearance font.
     * @return
     */
    public PDFFont getAppearanceFont() {
        return this.appearanceFont;
    }

    /**
     * Sets default appearance font.
     * @param font
     */
    public void setAppearanceFont(PDFFont font) {
        this.appearanceFont = font;
    }

    /**
     * Gets field widget visibility state.
     * @return
     */
    public PDFFieldWidgetVisibility getVisibility() {
        PDFFieldWidgetVisibility visibility = PDFFieldWidgetVisibility.VISIBLE;
        // Maps the flags to 0..3: hidden gives 0, not viewable gives 1, viewable and printable
        // gives 3, and viewable only gives 2. Hidden is checked first, so it wins over the other
        // flags.
        int f=isHidden()?0:isViewable()?isPrintable()?3:2:1;
        switch(f) {
            case 0:
                visibility = PDFFieldWidgetVisibility.HIDDEN;
                break;
            case 1:
                visibility = PDFFieldWidgetVisibility.HIDDEN_PRINTABLE;
                break;
            case 2:
                visibility = PDFFieldWidgetVisibility.VISIBLE_NON_PRINTABLE;
                break;
            case 3:
                visibility = PDFFieldWidgetVisibility.VISIBLE;
                break;
        }

        return visibility;
    }

    /**
     * Sets field widget visibility state.
     * @param visibility
     */
    public void setVisibility(PDFFieldWidgetVisibility visibility) {
        // The value replaces the whole flags entry, so any other annotation flags stored in it are
        // overwritten.
        this.cosAnnotation.put(PDFCosNames.F, new PDFCosNumber(visibility.getValue()));
    }

    /**
     * Gets tab order. This affects which fields will receive focus when
     * user use keyboard to navigate to the form fields.
     * @return
     */
    public int getTabOrder() {
        // Counting starts at -1 and includes this widget, so the first widget on the page has
        // order 0. Non-widget annotations are not counted, and without a page the result is -1.
        int tabOrder = -1;
        if (this.page != null) {
            for (int i = 0; i < this.page.getAnnotations().size(); i++) {
                if (this.page.getAnnotations().get(i).getType()== PDFAnnotationType.WIDGET)
                    tabOrder++;
                if (this.page.getAnnotations().get(i) == this)
                    break;
            }
        }

        return tabOrder;
    }

    /**
     * Sets tab order. This affects which fields will receive focus when
     * user use keyboard to navigate to the form fields.
     * @param tabOrder
     */
    public void setTabOrder(int tabOrder) {
        // A negative order is clamped to 0, which makes the widget the first of the page's
        // widgets.
        if (tabOrder < 0) { tabOrder = 0; }

        int t = this.getTabOrder();
        if (t == tabOrder || this.page == null)
            return;

        // n counts the widgets still to pass, while move counts every annotation passed, widget or
        // not, because moveAnnotation shifts by list positions. With [W0, Link, W1, this] and a
        // request to go from 2 to 0, the loop passes W1, Link and W0, so move is -3.
        int n = tabOrder - t;
        int move = 0;

        int index = this.page.getAnnotations().indexOf(this);
        if (n < 0) {
            // move up
            for (int i = index - 1; i >= 0; i--) {
                move--;
                if (this.page.getAnnotations().get(i).getType() == PDFAnnotationType.WIDGET) {
                    n++;
                }
                if (n == 0)
                    break;
            }
        } else {
            // move below
            for (int i = index + 1; i < this.page.getAnnotations().size(); i++) {
                move++;
                if (this.page.getAnnotations().get(i).getType() == PDFAnnotationType.WIDGET) {
                    n--;
                }
                if (n == 0)
                    break;
            }
        }

        this.page.getAnnotations().moveAnnotation(this, move);
    }

    @Override
    public void flatten(PDFStructureElement structureElement)
    {
        // The page is read before the base flatten and put back afterwards so that page's field
        // list can be updated. It is cleared again at the end.
        PDFPage p=this.getPage();
        super.flatten(structureElement);
        this.page=p;
        // A field whose only widget is this one is removed from the page entirely. Otherwise only
        // this widget is detached and the field keeps the rest.
        if(this.getField().getWidgets().size()==1) {
            this.page.getFields().remove(this.getField());
        }
        else{
            // the field keeps its other widgets, only this one is removed
            this.getField().getWidgets().remove(this);
        }
        this.page=null;
    }

    @Override
    public void initAppearance ()
    {
        super.initAppearance();
    }

    public void initFont()
    {
        String fontResName = "";
        double[] fontSize = {0};
        String da = FormFieldUtils.getDefaultAppearance(this.cosAnnotation);

        if (!da.isEmpty()) {
            String[] daTokens = Utils.stringSplit(da, "\\s+|\\/",true);
            // The backward scan never stops early, so when several Tf operators appear, the first
            // one in the string is the one kept. The string is split on whitespace and slashes, so
            // the name loses its leading slash, which is put back here.
            for (int r = daTokens.length - 1; r >= 0; r--) {
                if (daTokens[r].equals("Tf")) {
                    if(r-2>=0)
                        fontResName = '/'+daTokens[r-2];
                    Utils.doubleTryParse(daTokens[r - 1], fontSize);
                }
            }
        }

        if (!fontResName.isEmpty()) {
            PDFCosDictionary fontDict = FormFieldUtils.getOrCreateFontResource(this.cosAnnotation, fontResName);
            if (fontDict != null) {
                this.font = PDFFont.createFont(fontDict);
                if (this.font != null)
                    this.font.setSize(fontSize[0]);
            }
        }

    }

    @Override
    public void initActions()
    {
        super.initActions();
        // Focus and blur actions are read from the Fo and Bl entries of AA.
        PDFCosDictionary aa = this.cosAnnotation.getAsCosDictionary(PDFCosNames.AA, null);
        if (aa != null) {
            this.focus = this.initAdditionalAction(aa, PDFCosNames.Fo, this.focus);
            this.blur = this.initAdditionalAction(aa, PDFCosNames.Bl, this.blur);
        }
    }


    // Helper methods :
    String getUpdatedDefaultAppearance (PDFFont _font, String fontResName, PDFColor color)
    {
        // With neither a font nor a color the result is an empty string.
        String newFont = "";
        if (_font != null) {
            if(fontResName==null)
                fontResName=_font.getFontName();
            // Locale.US keeps a decimal point whatever the default locale is, so the operands stay
            // valid in a content stream. %f writes six decimals, so a 12 pt font gives "12.000000
            // Tf ". Each part ends with a space so the two can be joined.
            newFont = String.format(Locale.US, "%s %f Tf ", Utils.encodePDFName(fontResName, true), _font.getSize());
        }

        String newColor = "";
        if (color != null) {
            // values is a shared buffer, and the returned component count picks the operator: 1 is
            // g, 3 is rg, 4 is k. Any other count adds no color.
            int n = color.getColorComponents(this.values, 0);
            switch (n) {
                case 1:
                    newColor = String.format(Locale.US, "%f g ", this.values[0]);
                    break;
                case 3:
                    newColor = String.format(Locale.US, "%f %f %f rg ", this.values[0], this.values[1], this.values[2]);
                    break;
                case 4:
                    newColor = String.format(Locale.US, "%f %f %f %f k ", this.values[0], this.values[1], this.values[2], this.values[3]);
                    break;
            }
        }

        return newFont + newColor;
    }

    void setDefaultAppearance(PDFFont _font, PDFColor color)
    {
        // The default appearance is rebuilt from the font and color alone, so any other operators
        // it held are dropped. Passing null as the resource name makes the font's own name the key
        // written into it.
        String da = this.getUpdatedDefaultAppearance(_font, null, color);
        this.cosAnnotation.put(PDFCosNames.DA, new PDFCosString(da));
        if (_font != null) {
            // Add resource to PDF :
            PDFCosDictionary dr = this.cosAnnotation.getAsCosDictionary(PDFCosNames.DR, null);
            if (dr == null) {
                dr = new PDFCosDictionary();
                this.cosAnnotation.put(PDFCosNames.DR, dr);
            }
            // The Font dictionary in DR is replaced with one holding only this font, under the
            // same name written into DA, so the two match.
            PDFCosDictionary fontResources = new PDFCosDictionary();
            fontResources.put(new PDFCosName(_font.getFontName()), _font.getCosFont());
            dr.put(PDFCosNames.Font, fontResources);
        }
    }

    void paintBackground(PDFAnnotationAppearance appearance)
    {
        PDFColor backgroundColor = this.getBackgroundColor();
        // Fills the whole appearance box from the origin; nothing is painted when no background is
        // set.
        if (backgroundColor != null) {
            double width = appearance.getWidth();
            double height = appearance.getHeight();
            PDFStream stream = appearance.getCanvas().getCanvasCosStream().getInternalStream();
            ContentStreamOperators.moveTo(stream, 0, 0);
            ContentStreamOperators.lineTo(stream, width, 0);
            ContentStreamOperators.lineTo(stream, width, height);
            ContentStreamOperators.lineTo(stream, 0, height);
            ContentStreamOperators.closePath(stream);

            // if Background
            ContentStreamOperators.setFillColorSpace(stream, backgroundColor.getColorSpace().toString());
            int n = backgroundColor.getColorComponents(this.values, 0);
            ContentStreamOperators.setFillColor(stream, backgroundColor.getColorSpace(), this.values, 0,  n);
            ContentStreamOperators.fillPath(stream);
        }
    }

    // Padding values taken by the border on each side :
    double[] drawBorder(PDFAnnotationAppearance appearance, boolean isPushButton)
    {
        PDFColor borderColor = null;
        // Width 1 is used only when there is no border object; with no border color nothing is
        // drawn then.
        double borderWidth = 1;
        // Draw Border
        if (this.border != null) {
            borderWidth = this.border.getWidth();
            borderColor = this.border.getColor();
        }
        double borderPadding = 0;
        double bpl = 0;
        double bpt = 0;
        double bpr = 0;
        double bpb = 0;

        if (borderColor != null && borderWidth > 0) {
            double width = appearance.getWidth();
            double height = appearance.getHeight();
            PDFStream stream = appearance.getCanvas().getCanvasCosStream().getInternalStream();
            // The path is inset by half the border width because the stroke is centered on it.
            // With width 2 on a 100 x 20 box the path runs from (1, 1) to (99, 19) and the stroke
            // covers 0 to 2 and 98 to 100.
            ContentStreamOperators.moveTo(stream, borderWidth / 2, borderWidth / 2);
            ContentStreamOperators.lineTo(stream, width - borderWidth / 2, borderWidth / 2);
            ContentStreamOperators.lineTo(stream, width - borderWidth / 2, height - borderWidth / 2);
            ContentStreamOperators.lineTo(stream, borderWidth / 2, height - borderWidth / 2);
            ContentStreamOperators.closePath(stream);
            // if Border
            ContentStreamOperators.setStrokeColorSpace(stream, borderColor.getColorSpace().toString());
            int n = borderColor.getColorComponents(this.values, 0);
            ContentStreamOperators.setStrokeColor(stream, borderColor.getColorSpace(), this.values, 0, n);
            ContentStreamOperators.setLineWidth(stream, borderWidth);
            ContentStreamOperators.strokePath(stream);

            // When a border is drawn, each side reports the full border width as padding so
            // content can be laid out inside it. With no border color or a zero width all four
            // values are 0.
            bpl = borderPadding + borderWidth;
            bpt = borderPadding + borderWidth;
            bpr = borderPadding + borderWidth;
            bpb = borderPadding + borderWidth;
        }

        return new double[] { bpl, bpt, bpr, bpb };
    }

}
