package com.evnotor.pdf4java.forms;

/// The fields of a form whose values are calculated, in calculation order (/AcroForm /CO).
public class PDFCalculatedFieldCollection
{
    private final PDFForm form;

    public PDFCalculatedFieldCollection(PDFForm form)
    {
        this.form = form;
    }
}
