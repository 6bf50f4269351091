package com.evnotor.pdf4java.core.encodings.internal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/// Glyph names to Unicode: the Adobe Glyph List and the ZapfDingbats list that pdfbox ships as
/// resource files, plus the "uniXXXX" and "uXXXX" name forms.
public final class PDFAdobeGlyphList
{
    private static final String RESOURCES = "/org/apache/pdfbox/resources/glyphlist/";
    private static HashMap<String, String> names;

    private PDFAdobeGlyphList()
    {
    }

    /// The first code point of the glyph name, 0 when the name is unknown.
    public static int lookupGlyphCode(String name)
    {
        String text = lookupText(name);
        return text == null || text.isEmpty() ? 0 : text.codePointAt(0);
    }

    /// The Unicode text of the glyph name (with or without a leading slash), null when unknown.
    public static String lookupText(String name)
    {
        if (name == null)
            return null;
        if (name.startsWith("/"))
            name = name.substring(1);
        String text = getNames().get(name);
        if (text != null || name.isEmpty())
            return text;
        // "f_f_i" is the ligature of its parts; "a.sc" is a variant of "a"
        if (name.indexOf('_') > 0)
        {
            StringBuilder sb = new StringBuilder();
            for (String part : name.split("_"))
            {
                String t = lookupText(part);
                if (t == null)
                    return null;
                sb.append(t);
            }
            return sb.toString();
        }
        if (name.indexOf('.') > 0)
            return lookupText(name.substring(0, name.indexOf('.')));
        try
        {
            if (name.startsWith("uni") && name.length() >= 7 && (name.length() - 3) % 4 == 0)
            {
                StringBuilder sb = new StringBuilder();
                for (int i = 3; i < name.length(); i += 4)
                    sb.append((char) Integer.parseInt(name.substring(i, i + 4), 16));
                return sb.toString();
            }
            if (name.startsWith("u") && name.length() >= 5 && name.length() <= 7)
                return new String(Character.toChars(Integer.parseInt(name.substring(1), 16)));
        }
        catch (IllegalArgumentException e)
        {
            // not a hexadecimal name
        }
        return null;
    }

    private static synchronized HashMap<String, String> getNames()
    {
        if (names == null)
        {
            HashMap<String, String> map = new HashMap<>(5000);
            load(map, "zapfdingbats.txt");
            load(map, "glyphlist.txt");
            names = map;
        }
        return names;
    }

    private static void load(HashMap<String, String> map, String file)
    {
        try (InputStream in = PDFAdobeGlyphList.class.getResourceAsStream(RESOURCES + file))
        {
            if (in == null)
                return;
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
            String line;
            while ((line = reader.readLine()) != null)
            {
                int semicolon = line.indexOf(';');
                if (line.startsWith("#") || semicolon < 0)
                    continue;
                StringBuilder sb = new StringBuilder();
                for (String hex : line.substring(semicolon + 1).trim().split(" "))
                    sb.appendCodePoint(Integer.parseInt(hex, 16));
                map.put(line.substring(0, semicolon), sb.toString());
            }
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
