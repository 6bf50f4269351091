package com.evnotor.pdf4java.internal.contentstream;

import com.evnotor.pdf4java.annotations.PDFAnnotation;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.cos.PDFCosString;
import com.evnotor.pdf4java.core.cos.internal.PDFCustomCosNames;
import com.evnotor.pdf4java.core.encodings.internal.CjkFontEncoding;
import com.evnotor.pdf4java.core.internal.utility.PdfStreamWriter;
import com.evnotor.pdf4java.core.internal.utility.Utils;
import com.evnotor.pdf4java.core.io.SeekOrigin;
import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.forms.PDFCheckBoxField;
import com.evnotor.pdf4java.forms.PDFComboBoxField;
import com.evnotor.pdf4java.forms.PDFField;
import com.evnotor.pdf4java.forms.PDFFieldCollection;
import com.evnotor.pdf4java.forms.PDFFieldType;
import com.evnotor.pdf4java.forms.PDFListBoxField;
import com.evnotor.pdf4java.forms.PDFPushButtonField;
import com.evnotor.pdf4java.forms.PDFRadioButtonField;
import com.evnotor.pdf4java.forms.PDFSignatureField;
import com.evnotor.pdf4java.forms.PDFTextBoxField;
import com.evnotor.pdf4java.graphics.PDFMatrix;
import com.evnotor.pdf4java.graphics.fonts.PDFFont;
import com.evnotor.pdf4java.graphics.fonts.PDFStandardFont;
import com.evnotor.pdf4java.graphics.fonts.cjk.CjkFont;
import com.evnotor.pdf4java.graphics.fonts.cjk.CjkFontId;
import com.evnotor.pdf4java.graphics.fonts.truetype.PDFTrueTypeFont;
import com.evnotor.pdf4java.graphics.fonts.truetype.internal.SystemFontLocator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Internal use only: Helper class for working with form field dictionaries and
 * created form field objects.
 */
public class FormFieldUtils {
    /**
     * Creates a widget annotation for the specified field dictionary (if needed),
     * and returns the widget annotation dictionary.
     */
    public static PDFCosDictionary ensureWidgetAnnotation(PDFCosDictionary widget) {
        String subType = widget.getAsString(PDFCosNames.Subtype, "");
        String fieldType = widget.getAsString(PDFCosNames.FT, "");
        PDFCosDictionary dict = null;
        PDFCosArray array = widget.get(PDFCosNames.Kids) instanceof PDFCosArray ? (PDFCosArray) widget.get(PDFCosNames.Kids) : null;
        // A field that already has Kids keeps them and needs no new widget.
        if (array != null)
            return null;
        // A dictionary that is not a Widget or carries FT is treated as a field, and a new widget
        // kid takes over its annotation entries. Only a bare widget without FT is returned
        // unchanged.
        if (!subType.equals("/Widget") || !fieldType.isEmpty())
        {
            //preserve top level entries such as FT, DA, TU, etc
            array = new PDFCosArray();
            widget.put(PDFCosNames.Kids, array);
            dict = new PDFCosDictionaryContainer();
            dict.put(PDFCosNames.Type, PDFCosNames.Annot);
            dict.put(PDFCosNames.Subtype, PDFCosNames.Widget);
            dict.put(PDFCosNames.Parent, widget);
            array.add(dict);

            //move widget annotation attributes
            moveEntry(PDFCosNames.Type, widget, dict);
            moveEntry(PDFCosNames.Subtype, widget, dict);
            moveEntry(PDFCosNames.Rect, widget, dict);
            moveEntry(PDFCosNames.AP, widget, dict);
            moveEntry(PDFCosNames.A, widget, dict);
            moveEntry(PDFCosNames.AA, widget, dict);
            moveEntry(PDFCosNames.AS, widget, dict);
            moveEntry(PDFCosNames.F, widget, dict);
            moveEntry(PDFCosNames.MK, widget, dict);
            moveEntry(PDFCosNames.BS, widget, dict);
            moveEntry(PDFCosNames.P, widget, dict);
        } else//the dictionary already is a widget annotation
        {
            // Returns null when the dictionary is a plain PDFCosDictionary rather than a
            // container.
            dict = widget instanceof PDFCosDictionaryContainer ? (PDFCosDictionaryContainer) widget : null;
        }

        return dict;
    }

    /**
     * Transfers the specified named object to the target dictionary from the source dictionary.
     * @param key PDF key name for the object
     * @param source Dictionary containing the object
     * @param target Dictionary to transfer the object to
     */
    private static void moveEntry(PDFCosName key, PDFCosDictionary source, PDFCosDictionary target) {
        PDFCosObject obj = source.get(key);
        if (obj != null) {
            // The entry is removed before being put, so it ends up in exactly one dictionary; an
            // absent key changes nothing.
            source.remove(key);
            target.put(key, obj);
        }
    }

    /**
     * Retrieves the default appearance entry from an acroform field or its inherited parents.
     * @param dict Field dictionary
     * @return DA entry (or an empty string)
     */
    public static String getDefaultAppearance(PDFCosDictionary dict) {
        PDFCosDictionary parent = dict.getAsCosContainer(PDFCosNames.Parent, null);
        String da = dict.getAsString(PDFCosNames.DA, "");
        HashSet<PDFCosDictionary> visited = new HashSet<>();
        while (da.isEmpty() && parent != null && visited.add(parent)) {
            da = parent.getAsString(PDFCosNames.DA, "");
            // Stops when a parent names itself as its Parent, which would otherwise repeat the
            // same lookup forever.
            if (parent == parent.get(PDFCosNames.Parent)) {
                break;
            }
            parent = parent.getAsCosDictionary(PDFCosNames.Parent, null);
        }

        return da;
    }

    /**
     * Retrieves a font resource from an acroform field. If font does not exist, a font will be created.
     * @param root Field dictionary
     * @param fontName Font name to retrieve or create (depends on /DA entry)
     * @return A standard or existing font resource used by the form field
     */
    public static PDFCosDictionary getOrCreateFontResource(PDFCosDictionary root, String fontName) {
        PDFCosName key = new PDFCosName(fontName);
        PDFCosDictionary resultFont = null;
        PDFCosDictionary ap = root.getAsCosDictionary(PDFCosNames.AP, null);
        if (ap != null) {
            PDFCosDictionary n = ap.getAsCosDictionary(PDFCosNames.N, null);
            if (n != null) {
                PDFCosDictionary resources = n.getAsCosDictionary(PDFCosNames.Resources, null);
                if (resources != null) {
                    PDFCosDictionary fonts = resources.getAsCosDictionary(PDFCosNames.Font, null);
                    if (fonts != null) {
                        resultFont = fonts.getAsCosDictionary(key, null);
                    }
                }
            }
        }

        // Lookup order is the requested name, then /Helv, then /Helvetica; each name is searched
        // through root and all its Parent dictionaries before the next name is tried.
        PDFCosName[] fontNames = {key, new PDFCosName("/Helv"), new PDFCosName("/Helvetica")};
        int fontIndex = 0;

        boolean usedKidFont = false;
        do {
            PDFCosDictionary docResources = root;
            if (resultFont == null) {
                HashSet<PDFCosDictionary> set = new HashSet<>();
                while (docResources != null) {
                    set.add(docResources);
                    PDFCosDictionary resources = docResources.getAsCosDictionary(PDFCosNames.DR, null);
                    if (resources != null) {
                        PDFCosDictionary fonts = resources.getAsCosDictionary(PDFCosNames.Font, null);
                        if (fonts != null) {
                            resultFont = fonts.getAsCosDictionary(fontNames[fontIndex], null);
                        }
                    }

                    if (resultFont != null) {
                        break;
                    }
                    //check the parent resources
                    docResources = docResources.getAsCosDictionary(PDFCosNames.Parent, null);
                    // This is set after any miss, even when root has no Parent. So a font found by
                    // a later step (a parent's DR or a fallback name) is copied into root's DR
                    // below.
                    usedKidFont = true;
                    // This guards against Parent cycles: a dictionary already visited ends the
                    // climb instead of looping.
                    if (set.contains(docResources)) {
                        docResources = null;
                    }
                }
            }

            if (resultFont != null) {
                break;
            }
            fontIndex++;
        }
        while (fontIndex != fontNames.length);

        // Only the names listed below produce a new font; any other name leaves the result null.
        // The created font is not added to any resource dictionary.
        if (resultFont == null) {
            // create a font reference
            switch (fontName) {
                case "/Helv":
                case "/Helvetica":
                case "/Arial":
                case "/ArialMT":
                    resultFont = new PDFCosDictionaryContainer();
                    resultFont.put(PDFCosNames.Type, PDFCosNames.Font);
                    resultFont.put(PDFCosNames.Subtype, PDFCosNames.Type1);
                    resultFont.put(PDFCosNames.Encoding, PDFCosNames.WinAnsiEncoding);
                    resultFont.put(PDFCosNames.BaseFont, PDFCosNames.Helvetica);
                    break;
                case "/Courier":
                case "/Cour":
                    resultFont = new PDFCosDictionaryContainer();
                    resultFont.put(PDFCosNames.Type, PDFCosNames.Font);
                    resultFont.put(PDFCosNames.Subtype, PDFCosNames.Type1);
                    resultFont.put(PDFCosNames.Encoding, PDFCosNames.WinAnsiEncoding);
                    resultFont.put(PDFCosNames.BaseFont, PDFCosNames.Courier);
                    break;
            }
        } else if (usedKidFont) {
            PDFCosDictionary dr = root.getAsCosDictionary(PDFCosNames.DR, null);
            if (dr == null) {
                dr = new PDFCosDictionary();
                root.put(PDFCosNames.DR, dr);
            }

            PDFCosDictionary fontResources = dr.getAsCosDictionary(PDFCosNames.Font, null);
            if (fontResources == null) {
                fontResources = new PDFCosDictionary();
                dr.put(PDFCosNames.Font, fontResources);
            }

            // The font is stored under the requested name even when it was found under /Helv or
            // /Helvetica, so the next lookup for this name hits root's DR directly.
            fontResources.put(key, resultFont);
        }

        return resultFont;
    }

    /**
     * Merge all of the inherited field attributes such as Type, Subtype, DA, etc.
     * @param dict PDF dictionary for the field
     * @param root Root AcroForm dictionary
     * @return Flattened field dictionary, or null if no field type is found
     */
    public static PDFCosDictionary mergeInheritedFieldAttributes(PDFCosDictionary dict, PDFCosDictionary root) {
        if (dict == null) {
            return null;
        }

        PDFCosDictionaryContainer newDict = new PDFCosDictionaryContainer(dict);
        // Parent is cleared on the copy so the flattened result does not point back into the
        // hierarchy.
        newDict.put(PDFCosNames.Parent, null);

        String name = dict.getAsString(PDFCosNames.T, "");
        String fieldType = dict.getAsString(PDFCosNames.FT, "");
        PDFCosDictionary ancestor = dict.getAsCosDictionary(PDFCosNames.Parent, null);
        HashSet<PDFCosDictionary> set = new HashSet<>();

        while (ancestor != null) {
            set.add(ancestor);
            // The AcroForm root ends the climb before any of its entries are read, so its FT, T or
            // attributes are never inherited.
            if (ancestor == root) {
                break;
            }
            if (fieldType.isEmpty()) {
                fieldType = ancestor.getAsString(PDFCosNames.FT, "");
            }

            //make sure a name is present
            String parentName = ancestor.getAsString(PDFCosNames.T, "");
            if (parentName.isEmpty()) {
                // An unnamed ancestor gets a generated name written into the ancestor itself, so
                // the source hierarchy is changed and later calls see the same name.
                parentName = String.format("Field%d", newDict.hashCode());
                ancestor.put(PDFCosNames.T, new PDFCosString(parentName));
            }

            //inherited partial names
            name = !name.isEmpty() ? parentName + "." + name : parentName;

            //inherited attributes
            for (Map.Entry<PDFCosName, PDFCosObject> entry : ancestor.getItems().entrySet()) {
                if (!entry.getKey().equals(PDFCosNames.Kids) && !entry.getKey().equals(PDFCosNames.Parent)) {
                    if (newDict.get(entry.getKey()) == null) {
                        // Entries already on the field win; inherited values are copied shallowly
                        // so the flattened dictionary does not share the ancestor's objects.
                        newDict.put(entry.getKey(), entry.getValue().shallowClone());
                    } else if (entry.getKey().equals(PDFCosNames.AA) || ancestor.get(PDFCosNames.AA) != null) {
                        //merge AA dictionary
                        PDFCosDictionary aa = newDict.getAsCosDictionary(PDFCosNames.AA, null);
                        if (aa == null) {
                            aa = new PDFCosDictionary();
                        }
                        for (Map.Entry<PDFCosName, PDFCosObject> aaEntry : ancestor.getAsCosDictionary(PDFCosNames.AA, null).getItems().entrySet()) {
                            // Ancestor action entries overwrite the field's own entries with the
                            // same trigger key.
                            aa.put(aaEntry.getKey(), aaEntry.getValue().shallowClone());
                        }

                        if (aa.size() > 0) {
                            newDict.put(PDFCosNames.AA, aa);
                        }
                    }
                }
            }

            ancestor = ancestor.getAsCosDictionary(PDFCosNames.Parent, null);

            // This ends the climb on a Parent cycle; the ancestor is added to the set at the top
            // of each pass.
            if (set.contains(ancestor)) {
                ancestor = null;
            }
        }

        // Returns null when neither the field nor any ancestor below the root has FT.
        if (fieldType.isEmpty()) {
            newDict = null;
        } else {
            newDict.put(PDFCosNames.T, new PDFCosString(name));
        }

        return newDict;
    }

    /**
     * Recursively collects Acroform fields from the specified field dictionary and its descendents.
     * @param kids Array of child field dictionaries
     * @param forms field collection to build (a recursive structure)
     * @param isXfa True if the field is for XFA
     */
    public static void collectFields(PDFCosArray kids, PDFFieldCollection forms, boolean isXfa) {
        for (int i = 0; i < kids.length(); i++) {
            PDFCosDictionary widget = kids.getAsCosDictionary(i, null);
            if (widget == null) {
                continue;
            }
            PDFCosArray nestedWidgets = widget.getAsCosArray(PDFCosNames.Kids, null);

            boolean isField = nestedWidgets != null && nestedWidgets.length() != 0;

            // Only the first kid is inspected: a named kid or a non-widget means the kids are
            // fields to recurse into; unnamed widgets mean this dictionary is the terminal field.
            if (isField) {
                //check whether the first kid is itself a field rather than a bare widget
                PDFCosDictionary nestedWidget = nestedWidgets.getAsCosDictionary(0, null);
                if (nestedWidget != null) {
                    String type = nestedWidget.getAsString(PDFCosNames.Subtype, "");
                    String name = nestedWidget.getAsString(PDFCosNames.T, "");
                    isField = !(type.equals("/Widget") && name.length() == 0);
                } else {
                    // A first kid that is not a dictionary makes this entry a terminal field.
                    isField = false;
                }
            }

            if (isField) {
                collectFields(nestedWidgets, forms, isXfa);
            } else {
                forms.addFieldToCollection(FormFieldUtils.createField(widget, false, isXfa));
            }
        }
    }

    /**
     * Builds a partial name hierarchy for the specified field name.
     * @param dict Field dictionary
     * @return Top level dictionary of the built hierarchy
     */
    public static PDFCosDictionary buildFieldHierarchy(PDFCosDictionary dict) {
        String name = dict.getAsString(PDFCosNames.T, "");
        // For example, "a.b.c" leaves T "c" on dict, under a new parent "b", under a new top "a",
        // which is returned. String.split drops trailing empty parts, so "a.b." gives two levels.
        // An empty or undotted name returns dict itself.
        String[] parts = name.split("\\.");

        PDFCosDictionary child = dict;
        dict.put(PDFCosNames.T, new PDFCosString(parts[parts.length - 1]));
        for (int i = parts.length - 2; i >= 0; i--) {
            PDFCosDictionaryContainer parent = new PDFCosDictionaryContainer();
            parent.put(PDFCosNames.T, new PDFCosString(parts[i]));
            // Any existing Parent of the dictionary is replaced by the new chain.
            child.put(PDFCosNames.Parent, parent);

            PDFCosArray array = new PDFCosArray();
            array.add(child);
            parent.put(PDFCosNames.Kids, array);

            child = parent;
        }
        return child;
    }

    /**
     * Returns a field object for a field dictionary.
     * @param root    PDF dictionary for the field
     * @param isChild    True if root is a child field
     * @param isXfa        True if root is an XFA field
     * @return A new field object
     */
    public static PDFField createField(PDFCosDictionary root, boolean isChild, boolean isXfa) {
        String name = root.getAsString(PDFCosNames.T, "");
        String ft = root.getAsString(PDFCosNames.FT, "");
        int ff = (int) root.getAsNumber(PDFCosNames.Ff, 0);
        PDFFieldType type = getFieldType(ft, ff);

        // A widget kid has no FT of its own, so name, FT and Ff are taken from its direct parent;
        // only one level is checked.
        if (type == PDFFieldType.UNKNOWN && root.get(PDFCosNames.Parent) != null) {
            PDFCosDictionary parentDict = root.getAsCosDictionary(PDFCosNames.Parent, null);
            if (parentDict != null) {
                name = parentDict.getAsString(PDFCosNames.T, "");
                ft = parentDict.getAsString(PDFCosNames.FT, "");
                ff = (int) parentDict.getAsNumber(PDFCosNames.Ff, 0);
                type = getFieldType(ft, ff);
            }
        }

        name = name.replace("\u00A0", "\u20AC");
        if (name.isEmpty()) {
            // Unnamed fields get a name derived from the dictionary's hash code, which is distinct
            // only as far as those hash codes differ.
            name = String.format("Field%d", root.hashCode());
        }

        PDFField result = null;
        switch (type) {
            case COMBOBOX:
                result = new PDFComboBoxField(name, root, isChild, isXfa);
                break;
            case LISTBOX:
                result = new PDFListBoxField(name, root, isChild, isXfa);
                break;
            case CHECK_BOX:
                result = new PDFCheckBoxField(name, root, isChild, isXfa);
                break;
            case RADIO_BUTTON:
                result = new PDFRadioButtonField(name, root, isChild, isXfa);
                break;
            case TEXTBOX:
                result = new PDFTextBoxField(name, root, isChild, isXfa);
                break;
            case PUSH_BUTTON:
                result = new PDFPushButtonField(name, root, isChild, isXfa);
                break;
            case SIGNATURE:
                result = new PDFSignatureField(name, root, isChild, isXfa);
                break;
            case UNKNOWN:
                result = new PDFField(name, root, isChild, isXfa);
                break;
        }
        return result;
    }

    /**
     * Maps FT and the Ff flag bits to a field type. 32768 is the Radio flag (bit 16), 65536 is
     * Pushbutton (bit 17), and 131072 is Combo (bit 18). Pushbutton takes precedence over Radio,
     * and an unrecognised FT gives UNKNOWN.
     */
    private static PDFFieldType getFieldType(String ft, int ff) {
        PDFFieldType type = PDFFieldType.UNKNOWN;

        if (ft.equals("/Tx")) {
            type = PDFFieldType.TEXTBOX;
        }

        if (ft.equals("/Btn") && (ff & 65536) == 65536) {
            type = PDFFieldType.PUSH_BUTTON;
        }

        if (ft.equals("/Btn") && (ff & 65536) != 65536 && (ff & 32768) != 32768) {
            type = PDFFieldType.CHECK_BOX;
        }

        if (ft.equals("/Btn") && (ff & 65536) != 65536 && (ff & 32768) == 32768) {
            type = PDFFieldType.RADIO_BUTTON;
        }

        if (ft.equals("/Ch") && (ff & 131072) == 131072) { // 131072 = Combo
            type = PDFFieldType.COMBOBOX;
        }

        if (ft.equals("/Ch") && (ff & 131072) != 131072) {
            type = PDFFieldType.LISTBOX;
        }

        if (ft.equals("/Sig")) {
            type = PDFFieldType.SIGNATURE;
        }

        return type;
    }

    /**
     * Replaces the specified font with a font compatible with the characters of the given string.
     * @param font Default font retrieved from the annotation's default appearance
     * @param defaultAppearance String used to select the substitute font
     * @param dictionary Stores font objects for reuse
     * @return A font matching the specified string
     */
    public static PDFFont substituteFont(PDFFont font, String defaultAppearance, HashMap<String, Object> dictionary) {
        PDFFont result = font;
        if (!Utils.stringIsNullOrEmpty(defaultAppearance)) {
            // Each case that builds a font caches it in the dictionary under "Font:" plus a name,
            // so one substitute is created per name and shared across calls. A cached value of an
            // unexpected type yields null.
            switch (FontNameMatcher.match(defaultAppearance)) {
                case 2:
                    // retain CJK fonts
                    if (font.getEncoding() != null && font.getEncoding() instanceof CjkFontEncoding) {
                        result = font;
                        break;
                    }
                    if (dictionary.containsKey("Font:HanyangSystemsGothicMedium")) {
                        result = dictionary.get("Font:HanyangSystemsGothicMedium") instanceof CjkFont ? (CjkFont) dictionary.get("Font:HanyangSystemsGothicMedium") : null;
                    } else {
                        result = new CjkFont(CjkFontId.HANYANGSYSTEMSGOTHICMEDIUM, font.getSize());
                        dictionary.put("Font:HanyangSystemsGothicMedium", result);
                    }
                    break;
                case 3:
                    // retain CJK fonts
                    if (font.getEncoding() != null && font.getEncoding() instanceof CjkFontEncoding) {
                        result = font;
                        break;
                    }
                    if (dictionary.containsKey("Font:SinoTypeSongLight")) {
                        result = dictionary.get("Font:SinoTypeSongLight") instanceof CjkFont ? (CjkFont) dictionary.get("Font:SinoTypeSongLight") : null;
                    } else {
                        result = new CjkFont(CjkFontId.SINOTYPESONGLIGHT, font.getSize());
                        dictionary.put("Font:SinoTypeSongLight", result);
                    }
                    break;
                case 4:
                    // retain CJK fonts
                    if (font.getEncoding() != null && font.getEncoding() instanceof CjkFontEncoding) {
                        result = font;
                        break;
                    }
                    if (dictionary.containsKey("Font:KozMinProVIRegular")) {
                        result = dictionary.get("Font:KozMinProVIRegular") instanceof CjkFont ? (CjkFont) dictionary.get("Font:KozMinProVIRegular") : null;
                    } else {
                        result = new CjkFont(CjkFontId.KOZMINPROVIREGULAR, font.getSize());
                        dictionary.put("Font:KozMinProVIRegular", result);
                    }
                    break;
                case 1:
                    PDFStandardFont standardFont = font instanceof PDFStandardFont ? (PDFStandardFont) font : null;
                    if (standardFont != null) {
                        String ttfFont = "Arial";
                        // Standard faces other than these three fall back to Arial.
                        switch (standardFont.getFontFace()) {
                            case COURIER:
                                ttfFont = "Courier New";
                                break;
                            case HELVETICA:
                                ttfFont = "Arial";
                                break;
                            case TIMES_ROMAN:
                                ttfFont = "Times New Roman";
                                break;
                        }

                        if (dictionary.containsKey("Font:" + ttfFont)) {
                            result = dictionary.get("Font:" + ttfFont) instanceof PDFTrueTypeFont ? (PDFTrueTypeFont) dictionary.get("Font:" + ttfFont) : null;
                        } else {
                            Stream stream = SystemFontLocator.getMatchedFontData(ttfFont, 0);
                            // When no matching system font is found, the original font is returned
                            // and nothing is cached.
                            if (stream != null) {
                                result = new PDFTrueTypeFont(stream, 0, 10, true, true, null);
                                result.setSize(font.getSize());
                                dictionary.put("Font:" + ttfFont, result);
                            }
                        }
                    } else {
                        PDFTrueTypeFont ttfFont = font instanceof PDFTrueTypeFont ? (PDFTrueTypeFont) font : null;
                        // Only a TrueType font reporting word-spacing support is converted; any
                        // other font is returned unchanged.
                        if (ttfFont != null && ttfFont.getIsWordSpacingSupported()) {
                            if (dictionary.containsKey("Font:" + ttfFont.getFontName())) {
                                result = dictionary.get("Font:" + ttfFont.getFontName()) instanceof PDFTrueTypeFont
                                        ? (PDFTrueTypeFont) dictionary.get("Font:" + ttfFont.getFontName()) : null;
                            } else {
                                result = ttfFont.convertToUnicode();
                                dictionary.put("Font:" + ttfFont.getFontName(), result);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        return result;
    }

    /**
     * Returns a Form XObject for annotation appearance matching the form field state.
     * @param annotation Annotation used to create a missing appearance (may be null)
     * @param dict Annotation dictionary
     * @param generate    Flag passed to the annotation when its appearance is created
     * @return Form XObject containing the annotation appearance
     */
    public static PDFCosStream getAppearanceStream(PDFAnnotation annotation, PDFCosDictionary dict, boolean generate) {
        PDFCosStream retVal = null;

        PDFCosDictionary ap = dict.getAsCosDictionary(PDFCosNames.AP, null);
        if (ap == null && annotation != null) {
            // Creating the appearance is expected to store AP in dict, so AP is read again instead
            // of using a return value.
            annotation.createAnnotationAppearance(generate);

            //check AGAIN to see if the annotation appearance has been generated
            ap = dict.getAsCosDictionary(PDFCosNames.AP, null);
        }

        if (ap != null) {
            PDFCosDictionary stateDict = ap.getAsCosDictionary(PDFCosNames.N, null);
            PDFCosName as = dict.getAsCosName(PDFCosNames.AS, null);
            PDFCosObject objRef = null;

            // With AS, the stream for that state is chosen from the N dictionary; without AS, N
            // itself must be the stream. A missing state yields null.
            if (as != null && stateDict != null) {
                objRef = stateDict.getAsCosDictionary(as, null);
            } else {
                objRef = stateDict;
            }

            retVal = objRef instanceof PDFCosStream ? (PDFCosStream) objRef : null;
        }

        if (retVal != null) {
            // Subtype /Form is set so the stream can be painted with the Do operator.
            retVal.put(PDFCosNames.Subtype, PDFCosNames.Form);
        }

        return retVal;
    }

    /**
     * Draws the specified appearance stream to the specified content stream.
     * @param annotation Annotation that is being rendered
     * @param dict Annotation dictionary retrieved from the current page
     * @param contents Destination content stream
     * @param hideEmptyText True if an empty text box should be hidden
     * @param useLibraryAppearance True if a library generated appearance should be drawn inline
     */
    public static void drawAppearance(PDFAnnotation annotation, PDFCosDictionary dict, Stream contents, boolean hideEmptyText, boolean useLibraryAppearance) {
        //Hide empty text boxes
        if (hideEmptyText) {
            String ft = "";
            boolean usedParentFt = false;

            if (dict.get(PDFCosNames.FT) != null) {
                ft = dict.getAsString(PDFCosNames.FT, "");
            } else {
                PDFCosDictionary parent = dict.getAsCosDictionary(PDFCosNames.Parent, null);
                if (parent != null) {
                    ft = parent.getAsString(PDFCosNames.FT, "");
                    usedParentFt = true;
                }
            }

            if (ft.equals("/Tx")) {
                // FT is looked up only one level up. When FT came from the parent, an empty V on
                // the widget falls back to the parent's V.
                String value = "";
                if (dict.get(PDFCosNames.V) != null) {
                    value = dict.getAsString(PDFCosNames.V, "");
                    if (value.isEmpty() && usedParentFt) {
                        value = dict.getAsCosDictionary(PDFCosNames.Parent, null).getAsString(PDFCosNames.V, "");
                    }
                } else if (usedParentFt) {
                    value = dict.getAsCosDictionary(PDFCosNames.Parent, null).getAsString(PDFCosNames.V, "");
                }

                // An empty text box is still drawn when its MK has a background or border colour;
                // only boxes without either are skipped.
                if (value.isEmpty()) {
                    PDFCosDictionary appearanceInfo = dict.getAsCosDictionary(PDFCosNames.MK, null);
                    if (appearanceInfo == null) {
                        return;
                    }
                    PDFCosArray backgroundColor = appearanceInfo.getAsCosArray(PDFCosNames.BG, null);
                    PDFCosArray borderColor = appearanceInfo.getAsCosArray(PDFCosNames.BC, null);
                    if (backgroundColor == null && borderColor == null) {
                        return;
                    }
                }
            }
        }

        PDFCosArray rect = dict.get(PDFCosNames.Rect) instanceof PDFCosArray ? (PDFCosArray) dict.get(PDFCosNames.Rect) : null;
        if (rect == null || rect.length() != 4) {
            return;
        }

        double x0 = rect.getAsNumber(0);
        double y0 = rect.getAsNumber(1);
        double x1 = rect.getAsNumber(2);
        double y1 = rect.getAsNumber(3);

        // Corners are normalised so a Rect given in any corner order works; for example, [200 100
        // 50 20] gives left 50, bottom 20, width 150, height 80.
        double left = Math.min(x0, x1);
        double bottom = Math.min(y0, y1);
        double width = Math.abs(x1 - x0);
        double height = Math.abs(y1 - y0);

        //get AP
        PDFCosStream ap = getAppearanceStream(annotation, dict, !useLibraryAppearance);

        // Zero or negative size, and NaN coordinates, fail this test and nothing is drawn.
        if (ap == null || !(width > 0 && height > 0)) {
            return;
        }

        PDFCosDictionary page = dict.getAsCosDictionary(PDFCosNames.P, null);
        // Resources may be inherited through the page tree. When they come from an ancestor, the
        // XObject and Font entries added below land in that shared dictionary and apply to every
        // page inheriting it.
        PDFCosDictionary pageResources = page.getAsCosDictionary(PDFCosNames.Resources, null);
        if (pageResources == null) {
            PDFCosDictionary parentResources = page;
            while (pageResources == null) {
                parentResources = parentResources.getAsCosDictionary(PDFCosNames.Parent, null);
                if (parentResources == null) {
                    break;
                }
                pageResources = parentResources.getAsCosDictionary(PDFCosNames.Resources, null);
            }
            if (pageResources == null) {
                pageResources = new PDFCosDictionary();
                page.put(PDFCosNames.Resources, pageResources);
            }
        }

        PDFCosDictionary pageXObjects = pageResources.getAsCosDictionary(PDFCosNames.XObject, null);
        if (pageXObjects == null) {
            pageXObjects = new PDFCosDictionary();
            pageResources.put(PDFCosNames.XObject, pageXObjects);
        }

        PDFCosName formResourceName = null;

        //Scale to fit the annotation rectangle
        PDFMatrix matrix = new PDFMatrix();
        PDFCosArray formMatrix = ap.getAsCosArray(PDFCosNames.Matrix, null);
        if (formMatrix != null) {
            double[] array = formMatrix.toDoubleArray();
            // A short Matrix is padded with zeros and written back; for example, [1 0 0 1] becomes
            // [1 0 0 1 0 0].
            if (array.length < 6) {
                double[] newArray = new double[6];
                System.arraycopy(array, 0, newArray, 0, array.length);
                array = newArray;
                ap.put(PDFCosNames.Matrix, new PDFCosArray(array));
            }

            matrix = new PDFMatrix(array[0], array[1], array[2], array[3], array[4], array[5]);
        }

        PDFCosArray bbox = ap.getAsCosArray(PDFCosNames.BBox, null);
        if (bbox == null) {
            // The unit square default is written back into the appearance so later readers see the
            // same box.
            bbox = new PDFCosArray(new double[]{0, 0, 1, 1}); //use unit square
            ap.put(PDFCosNames.BBox, bbox);
        }

        double[] box = bbox.toDoubleArray();
        double[] bboxDims = matrix.transformRectangle(box[0], box[1], box[2], box[3]);
        // This maps the Matrix-transformed BBox onto Rect. For example, a transformed box spanning
        // 0..100 by 0..20 and Rect [50 700 250 740] gives sx 2, sy 2, tx 50, ty 700. A zero-width
        // box gives a scale of 0 rather than dividing by zero.
        double sx = (bboxDims[2] == bboxDims[0]) ? 0 : width / (bboxDims[2] - bboxDims[0]);
        double sy = (bboxDims[3] == bboxDims[1]) ? 0 : height / (bboxDims[3] - bboxDims[1]);

        // adjust position based on scale and bbox offset
        double tx = left - bboxDims[0] * sx;
        double ty = bottom - bboxDims[1] * sy;

        //write content stream
        contents.seek(0L, SeekOrigin.END);
        PdfStreamWriter.writeAscii(contents, "q ");
        PdfStreamWriter.writeReals(contents, sx, 0d, 0d, sy, tx, ty);
        PdfStreamWriter.writeAscii(contents, " cm ");
        if (useLibraryAppearance && ap.get(PDFCustomCosNames.LibraryGeneratedAppearance) != null) {
            // Inlined content does not get the form Matrix that Do would apply, so it is
            // concatenated explicitly here.
            if (!matrix.isIdentity()) {
                PdfStreamWriter.writeReals(contents, matrix.getM11(), matrix.getM12(), matrix.getM21(), matrix.getM22(), matrix.getTX(), matrix.getTY());
                PdfStreamWriter.writeAscii(contents, " cm\n");
            }
            ap.getDecodedStream().writeTo(contents);

            //copy font resources
            PDFCosDictionary contentFontsRef = pageResources.getAsCosDictionary(PDFCosNames.Font, null);
            if (contentFontsRef == null) {
                contentFontsRef = new PDFCosDictionary();
                pageResources.put(PDFCosNames.Font, contentFontsRef);
            }
            PDFCosDictionary apFontsRef = ap.getAsCosDictionary(PDFCosNames.Resources, null).getAsCosDictionary(PDFCosNames.Font, null);
            apFontsRef.getKeys();
            // Appearance fonts are copied into the page's Font resources so the inlined font
            // operators resolve; a page font with the same name is overwritten.
            for (Map.Entry<PDFCosName, PDFCosObject> entry : apFontsRef.getItems().entrySet()) {
                contentFontsRef.put(entry.getKey(), entry.getValue());
            }
        } else {
            formResourceName = new PDFCosName(String.format("/An%d", 1));
            // Picks the first unused name; with /An1 and /An2 present, /An3 is used.
            int idx = 1;
            while (pageXObjects.get(formResourceName) != null) {
                idx++;
                formResourceName.setValue(String.format("/An%d", idx));
            }

            PdfStreamWriter.writeAscii(contents, formResourceName.getValue() + " Do\n");

            pageXObjects.put(formResourceName, ap);
        }

        // Closes the q written above, for both branches.
        PdfStreamWriter.writeAscii(contents, " Q\n");
    }

    /**
     * Returns the topmost field of the hierarchy the field belongs to: /Parent is followed while
     * it leads to a field dictionary. The AcroForm dictionary (it has /Fields), a missing Parent
     * or a Parent cycle ends the climb.
     */
    public static PDFCosDictionary findTopParent(PDFCosDictionary field) {
        HashSet<PDFCosDictionary> visited = new HashSet<>();
        PDFCosDictionary top = field;
        visited.add(top);
        PDFCosDictionary parent = top != null ? top.getAsCosDictionary(PDFCosNames.Parent, null) : null;
        while (parent != null && parent.get(PDFCosNames.Fields) == null && visited.add(parent)) {
            top = parent;
            parent = top.getAsCosDictionary(PDFCosNames.Parent, null);
        }
        return top;
    }
}
