package com.evnotor.pdf4java.document.filespec;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.cos.PDFCosString;
import com.evnotor.pdf4java.core.internal.utility.CodePointUtils;

import java.time.LocalDateTime;

/// The stream of an embedded file (/Type /EmbeddedFile): the data, its MIME type (/Subtype) and /Params.
public class EmbeddedFileStream
{
    private final PDFCosStream stream;

    public EmbeddedFileStream()
    {
        stream = new PDFCosStream();
        stream.put(PDFCosNames.Type, PDFCosNames.EmbeddedFile);
    }

    public EmbeddedFileStream(PDFCosStream stream)
    {
        this.stream = stream;
    }

    public PDFCosStream getStream()
    {
        return stream;
    }

    /// The file's bytes, with the stream's filters removed.
    public byte[] getData()
    {
        return stream.getDecodedStream().toArray();
    }

    /// Stores the bytes unfiltered and records their size in /Params.
    public void setData(byte[] value)
    {
        stream.remove(PDFCosNames.Filter);
        stream.remove(PDFCosNames.DecodeParms);
        stream.setStream(value);
        getParams().put(PDFCosNames.Size, new PDFCosNumber(value.length));
    }

    /// The MIME type (/Subtype, without the leading '/'); null when absent.
    public String getMimeType()
    {
        PDFCosName subtype = stream.getAsCosName(PDFCosNames.Subtype, null);
        return subtype != null ? subtype.getValue().substring(1) : null;
    }

    public void setMimeType(String value)
    {
        stream.put(PDFCosNames.Subtype, value != null ? new PDFCosName("/" + value) : null);
    }

    /// The creation date (/Params /CreationDate); LocalDateTime.MIN when absent.
    public LocalDateTime getCreationDate()
    {
        return getDate(PDFCosNames.CreationDate);
    }

    public void setCreationDate(LocalDateTime value)
    {
        setDate(PDFCosNames.CreationDate, value);
    }

    /// The modification date (/Params /ModDate); LocalDateTime.MIN when absent.
    public LocalDateTime getModificationDate()
    {
        return getDate(PDFCosNames.ModDate);
    }

    public void setModificationDate(LocalDateTime value)
    {
        setDate(PDFCosNames.ModDate, value);
    }

    private PDFCosDictionary getParams()
    {
        PDFCosDictionary params = stream.getAsCosDictionary(PDFCosNames.Params, null);
        if (params == null)
        {
            params = new PDFCosDictionary();
            stream.put(PDFCosNames.Params, params);
        }
        return params;
    }

    /// Reads a PDF date; LocalDateTime.MIN when absent or not a date.
    private LocalDateTime getDate(PDFCosName key)
    {
        PDFCosDictionary params = stream.getAsCosDictionary(PDFCosNames.Params, null);
        PDFCosObject value = params != null ? params.get(key) : null;
        return value instanceof PDFCosString ? CodePointUtils.parseDate(((PDFCosString)value).getValue()) : LocalDateTime.MIN;
    }

    private void setDate(PDFCosName key, LocalDateTime value)
    {
        if (value == null)
        {
            getParams().remove(key);
            return;
        }
        getParams().put(key, new PDFCosString(CodePointUtils.formatDate(value)));
    }
}
