package com.evnotor.pdf4java.forms;

import com.evnotor.pdf4java.annotations.PDFAnnotation;
import com.evnotor.pdf4java.core.io.Stream;

import java.util.ArrayList;

/// Form data read from an FDF file: the fields with their values and the annotations.
public class FdfData
{
    private final ArrayList<FdfField> fields = new ArrayList<>();
    private final ArrayList<PDFAnnotation> annotations = new ArrayList<>();

    /// Reads FDF data from the stream.
    public static FdfData parse(Stream stream)
    {
        throw new UnsupportedOperationException("gap: forms");
    }

    /// Gets the fields, each under its full name.
    public ArrayList<FdfField> getFields()
    {
        return fields;
    }

    /// Gets the annotations; each keeps its zero-based page index under /Page.
    public ArrayList<PDFAnnotation> getAnnotations()
    {
        return annotations;
    }
}
