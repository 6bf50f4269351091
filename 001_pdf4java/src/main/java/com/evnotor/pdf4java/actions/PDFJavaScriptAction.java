/*
 * Reads and writes the script of a /JavaScript action, held under /JS either as a PDF string or as
 * a stream.
 */
package com.evnotor.pdf4java.actions;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.cos.PDFCosString;

import java.nio.charset.StandardCharsets;

/// Runs a JavaScript script (/JavaScript).
public class PDFJavaScriptAction extends PDFAction
{
    private static final PDFCosName JS = new PDFCosName("/JS");

    public PDFJavaScriptAction()
    {
        super("/JavaScript");
    }

    public PDFJavaScriptAction(PDFCosDictionary cosAction)
    {
        super(cosAction);
    }

    /// The script (/JS, a string or a stream); null when absent.
    public String getScript()
    {
        PDFCosObject script = cosAction.get(JS);
        // A stream is decoded, then each byte maps to one char through ISO-8859-1, so no byte
        // sequence fails to convert; bytes 0x61 0x62 give "ab".
        if (script instanceof PDFCosStream)
            return new String(((PDFCosStream)script).getDecodedStream().toArray(), StandardCharsets.ISO_8859_1);
        return script instanceof PDFCosString ? ((PDFCosString)script).getValue() : null;
    }

    public void setScript(String value)
    {
        // Always writes a string, so a stream under /JS is replaced; null is passed to put
        // unchanged.
        cosAction.put(JS, value != null ? new PDFCosString(value) : null);
    }
}
