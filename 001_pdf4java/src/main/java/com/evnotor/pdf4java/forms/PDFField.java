package com.evnotor.pdf4java.forms;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosString;
import com.evnotor.pdf4java.core.internal.utility.Utils;
import com.evnotor.pdf4java.graphics.colors.PDFRgbColor;
import com.evnotor.pdf4java.graphics.fonts.PDFStandardFont;
import com.evnotor.pdf4java.graphics.fonts.PDFStandardFontFace;
import com.evnotor.pdf4java.graphics.text.PDFTextDirection;
import com.evnotor.pdf4java.internal.contentstream.FormFieldUtils;

import java.util.ArrayList;

/// A form field: its field dictionary, its full name and its widgets.
///
/// The field dictionary may be a pure field with widget /Kids, or a field merged with its only widget.
public class PDFField
{
    protected PDFCosDictionary fieldDictionary;
    protected PDFFieldType fieldType;
    protected String fullName;

    private PDFCosDictionary cosTopParent;
    private PDFForm form;
    private PDFTextDirection textDirection = PDFTextDirection.LEFT_TO_RIGHT;
    private final ArrayList<PDFFieldWidget> widgets = new ArrayList<>();

    /// Creates a new field with an empty field dictionary.
    public PDFField(String name)
    {
        fieldDictionary = new PDFCosDictionaryContainer();
        fieldType = PDFFieldType.UNKNOWN;
        fullName = name;
    }

    /// Loads a field of unknown type from its dictionary.
    ///
    /// @param isTopLevel true when name is the full name and the top parent is to be found here.
    /// @param initWidgets passed to the widgets: whether they load their appearance.
    public PDFField(String name, PDFCosDictionary dictionary, boolean isTopLevel, boolean initWidgets)
    {
        this(name, PDFFieldType.UNKNOWN, dictionary, isTopLevel, initWidgets);
    }

    /// Loads a field of the given type from its dictionary.
    protected PDFField(String name, PDFFieldType type, PDFCosDictionary dictionary, boolean isTopLevel, boolean initWidgets)
    {
        this(name);
        fieldType = type;
        loadDictionary(dictionary);
        if (isTopLevel)
        {
            fullName = name;
            setCosTopParent(FormFieldUtils.findTopParent(getCosField()));
        }
        initializeWidgets(initWidgets);
    }

    /// Makes the dictionary of a new field a field merged with its one widget, as PDFComboBoxField
    /// does: field type and flags, a 1x1 placeholder rectangle, the Print flag and a solid 1pt
    /// border; then creates the widget, whose text is Helvetica 10 in black.
    protected void initializeField(PDFFieldType type, String fieldTypeName, int flags)
    {
        fieldType = type;
        initializeName(fullName);
        fieldDictionary.put(PDFCosNames.FT, new PDFCosName(fieldTypeName));
        if (flags != 0)
            setFlags(flags);
        fieldDictionary.put(PDFCosNames.Type, PDFCosNames.Annot);
        fieldDictionary.put(PDFCosNames.Subtype, PDFCosNames.Widget);
        fieldDictionary.put(PDFCosNames.Rect, new PDFCosArray(new double[] { 0, 0, 1, 1 }));
        fieldDictionary.put(PDFCosNames.F, new PDFCosNumber(4));
        PDFCosDictionary borderStyle = new PDFCosDictionary();
        borderStyle.put(PDFCosNames.S, PDFCosNames.S);
        borderStyle.put(PDFCosNames.W, new PDFCosNumber(1));
        fieldDictionary.put(PDFCosNames.BS, borderStyle);
        setCosTopParent(fieldDictionary);
        initializeWidgets(true);
        if (type != PDFFieldType.CHECK_BOX && type != PDFFieldType.RADIO_BUTTON)
            widgets.get(0).setFont(new PDFStandardFont(PDFStandardFontFace.HELVETICA, 10));
        widgets.get(0).setTextColor(new PDFRgbColor(0, 0, 0));
    }

    /// Gives the new button's widget its check style and the unchecked state (/V and /AS /Off).
    protected void initializeButtons(PDFCheckStyle style)
    {
        fieldDictionary.put(PDFCosNames.V, PDFCosNames.Off);
        PDFCheckWidget widget = (PDFCheckWidget) widgets.get(0);
        widget.setAppearanceState("/Off");
        widget.setCheckStyle(style);
    }

    /// Names a new field: its full name and /T.
    protected void initializeName(String name)
    {
        fullName = name;
        fieldDictionary.put(PDFCosNames.T, new PDFCosString(name));
    }

    /// Takes the dictionary as field dictionary and builds the full name from the /T entries up
    /// the /Parent chain, up to the AcroForm (the dictionary holding /Fields).
    protected void loadDictionary(PDFCosDictionary dictionary)
    {
        fieldDictionary = dictionary;
        String name = dictionary.getAsString(PDFCosNames.T, "");
        PDFCosDictionary parent = dictionary.getAsCosDictionary(PDFCosNames.Parent, null);
        while (parent != null && parent.get(PDFCosNames.Fields) == null)
        {
            String partialName = parent.getAsString(PDFCosNames.T, "");
            if (!partialName.isEmpty())
                name = name.isEmpty() ? partialName : partialName + "." + name;
            parent = parent.getAsCosDictionary(PDFCosNames.Parent, null);
        }
        if (!name.isEmpty())
            fullName = name;
    }

    /// Creates the widgets: one for each kid, or one for the field dictionary itself when it has no /Kids.
    protected void initializeWidgets(boolean loadAppearance)
    {
        widgets.clear();
        PDFCosArray kids = fieldDictionary.getAsCosArray(PDFCosNames.Kids, null);
        if (kids == null)
        {
            addWidget(fieldDictionary, loadAppearance);
            return;
        }
        for (int i = 0; i < kids.length(); i++)
        {
            PDFCosDictionary kid = kids.getAsCosDictionary(i, null);
            if (kid != null)
                addWidget(kid, loadAppearance);
        }
    }

    private void addWidget(PDFCosDictionary dictionary, boolean loadAppearance)
    {
        PDFFieldWidget widget;
        switch (fieldType)
        {
            case TEXTBOX:
                widget = new PDFTextBoxWidget(dictionary, loadAppearance);
                break;
            case COMBOBOX:
                widget = new PDFComboBoxWidget(dictionary, loadAppearance);
                break;
            case LISTBOX:
                widget = new PDFListBoxWidget(dictionary, loadAppearance);
                break;
            case CHECK_BOX:
            case RADIO_BUTTON:
                widget = new PDFCheckWidget(dictionary, loadAppearance);
                break;
            default:
                widget = new PDFFieldWidget(dictionary, loadAppearance);
                break;
        }
        widget.setField(this);
        widgets.add(widget);
    }

    /// Gets the full name of the field, e.g. "address.city".
    public String getName()
    {
        return fullName;
    }

    /// Gets the kind of the field.
    public PDFFieldType getType()
    {
        return fieldType;
    }

    /// Gets the value of the field (/V) as text, a name without its slash; null when it has none.
    public String getValue()
    {
        PDFCosObject value = fieldDictionary.get(PDFCosNames.V);
        if (value instanceof PDFCosArray)
            value = ((PDFCosArray) value).length() > 0 ? ((PDFCosArray) value).get(0) : null;
        return valueText(value);
    }

    /// Gets a value as text: a name without its slash, decoded; null for none.
    static String valueText(PDFCosObject value)
    {
        if (value instanceof PDFCosName)
            return Utils.decodePDFName(((PDFCosName) value).getValue().substring(1));
        return value != null ? value.toString() : null;
    }

    /// Gets a value as an array: an array as it is, another value as its only item, none as an empty array.
    static PDFCosArray valueArray(PDFCosObject value)
    {
        if (value instanceof PDFCosArray)
            return (PDFCosArray) value;
        PDFCosArray array = new PDFCosArray();
        if (value != null)
            array.add(value);
        return array;
    }

    /// Gets the field dictionary.
    public PDFCosDictionary getCosField()
    {
        return fieldDictionary;
    }

    /// Gets the top-level field dictionary of the field's hierarchy.
    public PDFCosDictionary getCosTopParent()
    {
        return cosTopParent;
    }

    public void setCosTopParent(PDFCosDictionary value)
    {
        cosTopParent = value;
    }

    public ArrayList<PDFFieldWidget> getWidgets()
    {
        return widgets;
    }

    public PDFFieldWidget getWidget(int index)
    {
        return widgets.get(index);
    }

    /// Gets the field flags (/Ff), 0 when absent.
    public int getFlags()
    {
        return (int) fieldDictionary.getAsNumber(PDFCosNames.Ff, 0);
    }

    public void setFlags(int value)
    {
        fieldDictionary.put(PDFCosNames.Ff, new PDFCosNumber(value));
    }

    /// Sets or clears one bit of the field flags (/Ff).
    protected void setFlag(int flag, boolean value)
    {
        setFlags(value ? getFlags() | flag : getFlags() & ~flag);
    }

    /// Gets the direction in which the field text is written; left to right by default.
    public PDFTextDirection getTextDirection()
    {
        return textDirection;
    }

    /// Gets the form the field belongs to, or null.
    public PDFForm getForm()
    {
        return form;
    }

    public void setForm(PDFForm value)
    {
        form = value;
    }

    /// Gets the field dictionaries from the top-level field down to this field's dictionary.
    public ArrayList<PDFCosDictionary> getIntermediateFields()
    {
        ArrayList<PDFCosDictionary> chain = new ArrayList<>();
        PDFCosDictionary dictionary = fieldDictionary;
        while (dictionary != null && dictionary.get(PDFCosNames.Fields) == null)
        {
            chain.add(0, dictionary);
            dictionary = dictionary.getAsCosDictionary(PDFCosNames.Parent, null);
        }
        return chain;
    }

    /// Makes the field dictionary a pure field whose widgets are its /Kids, before another field's widgets are merged in.
    public void prepareForMerge()
    {
        if (fieldDictionary.get(PDFCosNames.Kids) != null || widgets.size() != 1)
            return;

        // The widget entries move to a new kid; the widget object and the page's /Annots follow.
        PDFCosDictionary kid = FormFieldUtils.ensureWidgetAnnotation(fieldDictionary);
        PDFFieldWidget widget = widgets.get(0);
        if (widget.getPage() != null)
        {
            PDFCosArray annots = widget.getPage().getContentStreamContainer().getAsCosArray(PDFCosNames.Annots, null);
            int index = annots != null ? annots.indexOf(fieldDictionary) : -1;
            if (index != -1)
                annots.set(index, kid);
        }
        widget.setCosAnnotation(kid);
    }

    /// Takes over the widget of another field of the same name: it becomes one of this field's
    /// widgets and a kid of this field's dictionary. Both fields were prepared for the merge.
    void adoptWidget(PDFFieldWidget widget)
    {
        widget.setField(this);
        widgets.add(widget);
        PDFCosArray kids = fieldDictionary.getAsCosArray(PDFCosNames.Kids, null);
        if (kids != null && kids.indexOf(widget.getCosAnnotation()) == -1)
        {
            kids.add(widget.getCosAnnotation());
            widget.getCosAnnotation().put(PDFCosNames.Parent, fieldDictionary);
        }
    }

    /// Sets the field value from FDF data and rebuilds the widget appearances.
    public void updateFromFDFField(FdfField fdfField)
    {
        PDFCosObject value = fdfField.getValue();
        if (value == null)
            return;

        PDFCosArray array = valueArray(value);
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++)
            values[i] = valueText(array.get(i));
        updateFromXMLField(values);
    }

    /// Sets the field value from XFDF data and rebuilds the widget appearances.
    public void updateFromXFDFField(XfdfField xfdfField)
    {
        updateFromXMLField(xfdfField.getValues().toArray(new String[0]));
    }

    /// Sets the field value from XML form data and rebuilds the widget appearances. A check box or
    /// radio button checks the widgets whose export value is the value and clears the others.
    public void updateFromXMLField(String[] values)
    {
        // a signature's value is its signature dictionary, which no text replaces
        if (values.length == 0 || fieldType == PDFFieldType.SIGNATURE)
            return;

        if (fieldType == PDFFieldType.CHECK_BOX || fieldType == PDFFieldType.RADIO_BUTTON)
        {
            for (PDFFieldWidget widget : widgets)
            {
                if (((PDFCheckWidget) widget).getExportValue().equals(values[0]))
                {
                    ((PDFCheckWidget) widget).setIsChecked(true);
                    return;
                }
            }
            // Off, or a value no widget exports: nothing is checked.
            for (PDFFieldWidget widget : widgets)
                ((PDFCheckWidget) widget).setAppearanceState("/Off");
            fieldDictionary.put(PDFCosNames.V, PDFCosNames.Off);
            return;
        }
        setValue(new PDFCosString(values[0]));
    }

    /// Sets /V and rebuilds the appearance of every widget.
    protected void setValue(PDFCosObject value)
    {
        fieldDictionary.put(PDFCosNames.V, value);
        for (PDFFieldWidget widget : widgets)
            widget.createAnnotationAppearance(true);
    }
}
