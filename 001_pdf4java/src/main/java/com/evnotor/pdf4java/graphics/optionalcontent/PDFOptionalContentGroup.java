package com.evnotor.pdf4java.graphics.optionalcontent;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosString;

/// An optional content group (/OCG): content that can be shown or hidden as a whole.
public class PDFOptionalContentGroup extends PDFOptionalContentBase
{
    /// Creates a group (a layer) with the name viewers show.
    public PDFOptionalContentGroup(String name)
    {
        super(new PDFCosDictionaryContainer());
        cosOC.put(PDFCosNames.Type, new PDFCosName("/OCG"));
        cosOC.put(PDFCosNames.Name, new PDFCosString(name));
    }

    /// Gets the name viewers show.
    public String getName()
    {
        return cosOC.getAsString(PDFCosNames.Name, "");
    }

    /// Wraps an /OCG dictionary.
    public PDFOptionalContentGroup(PDFCosDictionary cosOC)
    {
        super(cosOC);
    }
}
