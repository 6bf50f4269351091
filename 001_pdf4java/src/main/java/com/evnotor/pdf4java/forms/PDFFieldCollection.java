package com.evnotor.pdf4java.forms;

import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;

import java.util.ArrayList;

/// The fields of a form, or the fields with widgets on a page.
///
/// Adding a field to a page puts its widgets on the page and, when the page belongs to a
/// document, registers the field with the document's form.
public class PDFFieldCollection
{
    private final PDFForm form;
    private final PDFPage page;
    private final ArrayList<PDFField> fields = new ArrayList<>();
    private boolean isCollectionLoading;

    /// Creates the field list of a form (page is null) or of a page (form is null).
    public PDFFieldCollection(PDFForm form, PDFPage page)
    {
        this.form = form;
        this.page = page;
    }

    public int size()
    {
        return fields.size();
    }

    public PDFField get(int index)
    {
        return fields.get(index);
    }

    /// Gets the field with the given full name, or null.
    public PDFField get(String fullName)
    {
        for (PDFField field : fields)
        {
            if (field.getName().equals(fullName))
                return field;
        }
        return null;
    }

    /// Adds a field. On a page its widgets are put on the page and the field is registered with
    /// the document's form, except while the page is loading its fields.
    public void add(PDFField field)
    {
        if (page == null)
        {
            registerField(field);
            return;
        }

        fields.add(field);
        if (isCollectionLoading)
            return;

        for (PDFFieldWidget widget : field.getWidgets())
            page.getAnnotations().add(widget);
        if (page.getDocument() == null)
            return;
        PDFFieldCollection formFields = page.getDocument().getForm().getFields();
        formFields.registerField(field);
        // A field merged into one of the same name is listed by that one.
        PDFField listed = formFields.get(field.getName());
        if (listed != field)
        {
            fields.remove(field);
            if (!fields.contains(listed))
                fields.add(listed);
        }
    }

    /// Removes a field. On a page its widgets leave the page and the field leaves the document's
    /// form; in a form the field is detached from the /Fields tree.
    public void remove(PDFField field)
    {
        if (!fields.remove(field))
            return;

        if (page == null)
        {
            form.detachField(field);
            return;
        }

        for (PDFFieldWidget widget : field.getWidgets())
        {
            if (widget.getPage() == page)
                page.getAnnotations().remove(widget);
        }
        if (page.getDocument() != null)
            page.getDocument().getForm().getFields().remove(field);
    }

    /// Empties the list; the fields' dictionaries are left as they are.
    public void clear()
    {
        fields.clear();
    }

    /// Registers a field with the form: merges it into the /Fields tree, or into the field of the
    /// same name, and lists it when no field of that name was listed.
    public void registerField(PDFField field)
    {
        PDFField existing = get(field.getName());
        if (existing == field)
            return;

        form.mergeField(field, field.getName());
        if (existing == null)
        {
            fields.add(field);
            field.setForm(form);
        }
    }

    /// Adds a field to the list only.
    public void addFieldToCollection(PDFField field)
    {
        fields.add(field);
    }

    /// Inserts a field into the list only.
    public void insertFieldInCollection(int index, PDFField field)
    {
        fields.add(index, field);
    }

    /// Removes a field from the list only.
    public void removeFieldFromCollection(PDFField field)
    {
        fields.remove(field);
    }

    /// Gets the widget, of any listed field, whose annotation dictionary is the one given, or null.
    public PDFFieldWidget findWidgetAnnotation(PDFCosDictionary widgetDictionary)
    {
        for (PDFField field : fields)
        {
            for (PDFFieldWidget widget : field.getWidgets())
            {
                if (widget.getCosAnnotation() == widgetDictionary)
                    return widget;
            }
        }
        return null;
    }

    /// Sets whether the fields being added are loaded from the page, so nothing is merged.
    public void setIsCollectionLoading(boolean value)
    {
        isCollectionLoading = value;
    }
}
