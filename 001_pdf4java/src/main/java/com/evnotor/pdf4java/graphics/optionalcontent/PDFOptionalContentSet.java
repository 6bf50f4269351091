package com.evnotor.pdf4java.graphics.optionalcontent;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;

/// An optional content membership dictionary (/OCMD): content whose visibility depends on a
/// set of groups.
public class PDFOptionalContentSet extends PDFOptionalContentBase
{
    private PDFOptionalContentGroupCollection optionalContentGroups = new PDFOptionalContentGroupCollection(true);

    /// Wraps an /OCMD dictionary.
    public PDFOptionalContentSet(PDFCosDictionary cosOC)
    {
        super(cosOC);
    }

    /// Gets the groups of the set.
    public PDFOptionalContentGroupCollection getOptionalContentGroups()
    {
        return optionalContentGroups;
    }
}
