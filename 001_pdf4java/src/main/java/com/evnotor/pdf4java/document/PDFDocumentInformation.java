/*
 * Reads and writes the text entries of a document information dictionary through two private
 * helpers: getText, which returns a string only when the stored object is a PDFCosString, and
 * setText, which wraps a non-null value in a PDFCosString. The dates go through the same helpers,
 * formatted and parsed by CodePointUtils, so they are stored as strings. Every accessor works on
 * the wrapped dictionary directly, so changes show through getCosDocumentInformation at once.
 */
package com.evnotor.pdf4java.document;

import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosString;
import com.evnotor.pdf4java.core.internal.utility.CodePointUtils;

import java.time.LocalDateTime;

/// The document information dictionary (title, author, dates, ...).
public class PDFDocumentInformation
{
    /**
     * Name keys built once and shared by the getters and setters below.
     */
    private static final PDFCosName AUTHOR = new PDFCosName("/Author");
    private static final PDFCosName SUBJECT = new PDFCosName("/Subject");
    private static final PDFCosName KEYWORDS = new PDFCosName("/Keywords");
    private static final PDFCosName PRODUCER = new PDFCosName("/Producer");

    /**
     * Every getter reads this dictionary and every setter writes it; the constructor keeps the
     * reference it was given, so the caller and this object work on the same entries.
     */
    private final PDFCosDictionaryContainer cosDocumentInformation;

    public PDFDocumentInformation()
    {
        // The no-argument form starts from an empty dictionary, so the text getters find no
        // PDFCosString until a setter runs.
        this(new PDFCosDictionaryContainer());
    }

    public PDFDocumentInformation(PDFCosDictionaryContainer cosDocumentInformation)
    {
        this.cosDocumentInformation = cosDocumentInformation;
    }

    public PDFCosDictionaryContainer getCosDocumentInformation()
    {
        return cosDocumentInformation;
    }

    /// The title (/Title); null when absent.
    public String getTitle()
    {
        return getText(PDFCosNames.Title);
    }

    public void setTitle(String value)
    {
        setText(PDFCosNames.Title, value);
    }

    public String getAuthor()
    {
        return getText(AUTHOR);
    }

    public void setAuthor(String value)
    {
        setText(AUTHOR, value);
    }

    public String getSubject()
    {
        return getText(SUBJECT);
    }

    public void setSubject(String value)
    {
        setText(SUBJECT, value);
    }

    public String getKeywords()
    {
        return getText(KEYWORDS);
    }

    public void setKeywords(String value)
    {
        setText(KEYWORDS, value);
    }

    /// The application that created the original document (/Creator).
    public String getCreator()
    {
        return getText(PDFCosNames.Creator);
    }

    public void setCreator(String value)
    {
        setText(PDFCosNames.Creator, value);
    }

    /// The application that produced the PDF (/Producer).
    public String getProducer()
    {
        return getText(PRODUCER);
    }

    public void setProducer(String value)
    {
        setText(PRODUCER, value);
    }

    /// The creation date (/CreationDate); LocalDateTime.MIN when absent.
    public LocalDateTime getCreationDate()
    {
        return CodePointUtils.parseDate(getText(PDFCosNames.CreationDate));
    }

    public void setCreationDate(LocalDateTime value)
    {
        // A null date is passed on as null, like a null text; any other date is turned into a
        // string by CodePointUtils.formatDate before it is stored.
        setText(PDFCosNames.CreationDate, value != null ? CodePointUtils.formatDate(value) : null);
    }

    /// The date of the last change (/ModDate); LocalDateTime.MIN when absent.
    public LocalDateTime getModifyDate()
    {
        return CodePointUtils.parseDate(getText(PDFCosNames.ModDate));
    }

    public void setModifyDate(LocalDateTime value)
    {
        setText(PDFCosNames.ModDate, value != null ? CodePointUtils.formatDate(value) : null);
    }

    private String getText(PDFCosName key)
    {
        PDFCosObject value = cosDocumentInformation.get(key);
        // A value of any other type, such as a name or number under a text key, is read as absent
        // (null) rather than converted.
        return value instanceof PDFCosString ? ((PDFCosString)value).getValue() : null;
    }

    private void setText(PDFCosName key, String value)
    {
        // A null value is passed to put as null rather than as an empty string, so clearing a
        // field never stores an empty PDFCosString.
        cosDocumentInformation.put(key, value != null ? new PDFCosString(value) : null);
    }
}
