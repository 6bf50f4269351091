package com.evnotor.pdf4java.forms;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosName;

/// The fields of a form whose values are calculated, in calculation order (/AcroForm /CO).
public class PDFCalculatedFieldCollection
{
    private static final PDFCosName CO = new PDFCosName("/CO");

    private final PDFForm form;

    public PDFCalculatedFieldCollection(PDFForm form)
    {
        this.form = form;
    }

    public int size()
    {
        PDFCosArray order = form.getCosForm().getAsCosArray(CO, null);
        return order != null ? order.length() : 0;
    }

    /// Gets the field calculated at the index, or null when the form lists no such field.
    public PDFField get(int index)
    {
        Object cosField = form.getCosForm().getAsCosArray(CO, null).get(index);
        for (int i = 0; i < form.getFields().size(); i++)
        {
            if (form.getFields().get(i).getCosField() == cosField)
                return form.getFields().get(i);
        }
        return null;
    }

    /// Adds a field, calculated after the ones already listed.
    public void add(PDFField field)
    {
        PDFCosArray order = form.getCosForm().getAsCosArray(CO, null);
        if (order == null)
        {
            order = new PDFCosArray();
            form.getCosForm().put(CO, order);
        }
        order.add(field.getCosField());
    }
}
