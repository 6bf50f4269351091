package com.evnotor.pdf4java.document;

import com.evnotor.pdf4java.core.io.FileMode;
import com.evnotor.pdf4java.core.io.FileStream;
import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.core.security.PDFSecurityHandler;

/// Base of the document classes: version, language and saving.
public abstract class PDFDocument
{
    public abstract PDFVersion getPDFVersion();

    public abstract void setPDFVersion(PDFVersion version);

    public abstract PDFVersionExtension getVersionExtension();

    public abstract void setVersionExtension(PDFVersionExtension extension);

    public abstract String getLanguage();

    public abstract void setLanguage(String language);

    /// Saves the document, encrypted with `securityHandler` when it is not null.
    public abstract void save(Stream stream, PDFSecurityHandler securityHandler, boolean linearize);

    /// Saves the document unencrypted.
    public void save(Stream stream)
    {
        save(stream, null, false);
    }

    /// Saves the document unencrypted into the file at `path`, replacing it.
    public void save(String path)
    {
        try (FileStream stream = new FileStream(path, FileMode.CREATE_NEW))
        {
            save(stream);
        }
    }
}
