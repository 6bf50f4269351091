package com.evnotor.pdf4java.document.filespec;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosString;

/// A file specification dictionary (/Type /Filespec): a file name, a description and the embedded file.
public class FileSpec
{
    private final PDFCosDictionary cosObject;
    private EmbeddedFile embeddedFile;

    public FileSpec()
    {
        cosObject = new PDFCosDictionaryContainer();
        cosObject.put(PDFCosNames.Type, PDFCosNames.Filespec);
    }

    public FileSpec(PDFCosDictionary cosObject)
    {
        this.cosObject = cosObject;
        PDFCosDictionary ef = cosObject.getAsCosDictionary(PDFCosNames.EF, null);
        if (ef != null)
            embeddedFile = new EmbeddedFile(ef);
    }

    public PDFCosDictionary getCosObject()
    {
        return cosObject;
    }

    /// The embedded file dictionary (/EF); null when the file is not embedded.
    public EmbeddedFile getEmbeddedFile()
    {
        return embeddedFile;
    }

    public void setEmbeddedFile(EmbeddedFile value)
    {
        embeddedFile = value;
        cosObject.put(PDFCosNames.EF, value != null ? value.getCosObject() : null);
    }

    /// The file name (/UF, else /F); null when absent.
    public String getFileName()
    {
        String name = getString(PDFCosNames.UF);
        return name != null ? name : getString(PDFCosNames.F);
    }

    /// Sets both /F and /UF.
    public void setFileName(String value)
    {
        cosObject.put(PDFCosNames.F, value != null ? new PDFCosString(value) : null);
        cosObject.put(PDFCosNames.UF, value != null ? new PDFCosString(value) : null);
    }

    /// The description (/Desc); null when absent.
    public String getDescription()
    {
        return getString(PDFCosNames.Desc);
    }

    public void setDescription(String value)
    {
        cosObject.put(PDFCosNames.Desc, value != null ? new PDFCosString(value) : null);
    }

    private String getString(com.evnotor.pdf4java.core.cos.PDFCosName key)
    {
        PDFCosObject value = cosObject.get(key);
        return value instanceof PDFCosString ? ((PDFCosString)value).getValue() : null;
    }
}
