package com.evnotor.pdf4java.core.encodings.internal;

import java.nio.charset.Charset;
import java.util.HashMap;

/// A single-byte text encoding: a table from byte codes to characters and back.
///
public class EncodingLookup
{
    private final String name;
    private final char[] table = new char[256];
    private final HashMap<Character, Integer> reverse = new HashMap<>();

    /// Creates an encoding with an empty table (for subclasses that map codes themselves).
    ///
    protected EncodingLookup(String name)
    {
        this.name = name;
    }

    /// Creates an encoding whose codes map to the characters of the given single-byte charset,
    /// then applies the overrides (pairs of code and character; character 0 leaves the code unmapped).
    ///
    protected EncodingLookup(String name, String charset, int... overrides)
    {
        this.name = name;
        byte[] all = new byte[256];
        for (int i = 0; i < 256; i++)
        {
            all[i] = (byte) i;
        }
        String text = new String(all, Charset.forName(charset));
        for (int i = 0; i < 256; i++)
        {
            table[i] = text.charAt(i) == '\uFFFD' ? 0 : text.charAt(i);
        }
        for (int i = 0; i + 1 < overrides.length; i += 2)
        {
            table[overrides[i]] = (char) overrides[i + 1];
        }
        for (int i = 255; i >= 0; i--)
        {
            if (table[i] != 0 || i == 0)
            {
                reverse.put(table[i], i);
            }
        }
    }

    /// Gets the encoding for a PDF encoding name such as "/WinAnsiEncoding"; unknown names give WinAnsi.
    ///
    public static EncodingLookup lookup(String name)
    {
        if ("/MacRomanEncoding".equals(name))
        {
            return PdfDocEncodings.MAC_ROMAN;
        }
        if ("/PDFDocEncoding".equals(name))
        {
            return PdfDocEncodings.PDF_DOC;
        }
        return PdfDocEncodings.WIN_ANSI;
    }

    /// Gets the PDF name of the encoding, e.g. "/WinAnsiEncoding".
    ///
    public String getName()
    {
        return name;
    }

    /// Gets whether the encoding is for vertical writing.
    ///
    public boolean isVertical()
    {
        return false;
    }

    /// Gets whether every character of text has a code in this encoding.
    ///
    public boolean canEncode(String text)
    {
        for (int i = 0; i < text.length(); i++)
        {
            if (!reverse.containsKey(text.charAt(i)))
            {
                return false;
            }
        }
        return true;
    }

    /// Encodes text; characters without a code become '?'.
    ///
    public byte[] encode(String text)
    {
        byte[] result = new byte[text.length()];
        for (int i = 0; i < result.length; i++)
        {
            Integer code = reverse.get(text.charAt(i));
            result[i] = (byte) (code != null ? code : '?');
        }
        return result;
    }

    /// Encodes text, as encode does.
    ///
    public byte[] getBytes(String text)
    {
        return encode(text);
    }

    /// Decodes count bytes of data starting at offset; unmapped codes are skipped.
    ///
    public String getString(byte[] data, int offset, int count)
    {
        StringBuilder sb = new StringBuilder(count);
        for (int i = offset; i < offset + count; i++)
        {
            char c = table[data[i] & 0xFF];
            if (c != 0 || (data[i] & 0xFF) == 0)
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /// Gets the characters of a code, or an empty array when the code is unmapped.
    ///
    public char[] getChars(int code)
    {
        if (code < 0 || code > 255 || (table[code] == 0 && code != 0))
        {
            return new char[0];
        }
        return new char[] { table[code] };
    }

    /// Gets the characters of a code, as getChars does.
    ///
    public char[] decode(int code)
    {
        return getChars(code);
    }
}
