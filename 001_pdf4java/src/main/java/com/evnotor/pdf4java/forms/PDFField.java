package com.evnotor.pdf4java.forms;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosString;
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
        throw new UnsupportedOperationException("gap: forms");
    }

    /// Sets the field value from FDF data and rebuilds the widget appearances.
    public void updateFromFDFField(FdfField fdfField)
    {
        throw new UnsupportedOperationException("gap: forms");
    }

    /// Sets the field value from XFDF data and rebuilds the widget appearances.
    public void updateFromXFDFField(XfdfField xfdfField)
    {
        throw new UnsupportedOperationException("gap: forms");
    }

    /// Sets the field value from XML form data and rebuilds the widget appearances.
    public void updateFromXMLField(String[] values)
    {
        throw new UnsupportedOperationException("gap: forms");
    }
}
