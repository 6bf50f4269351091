package com.evnotor.pdf4java.graphics.text.bidi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/// The bidirectional type of each code point, with the mirrored characters and paired
/// brackets the JDK does not know (read from BidiPairs.txt).
class BidiCharTable
{
    /// Bits above the type: an opening (OPEN) or closing (CLOSE) paired bracket.
    static final int OPEN = 0x20, CLOSE = 0x40;

    private static final HashMap<Integer, Integer> MIRRORS = new HashMap<>();

    private static final HashMap<Integer, Integer> BRACKETS = new HashMap<>();

    static
    {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
            BidiCharTable.class.getResourceAsStream("BidiPairs.txt"), StandardCharsets.US_ASCII)))
        {
            for (String line; (line = reader.readLine()) != null; )
            {
                String[] f = line.split(" ");
                if (line.startsWith("#") || f.length < 2)
                {
                    continue;
                }
                int a = Integer.parseInt(f[0], 16), b = Integer.parseInt(f[1], 16);
                MIRRORS.put(a, b);
                MIRRORS.put(b, a);
                if (f.length > 2)
                {
                    BRACKETS.put(a, OPEN);
                    BRACKETS.put(b, CLOSE);
                }
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    private BidiCharTable()
    {
    }

    /// Returns the entry of a code point; its low 5 bits are the BidiCharType value, OPEN or
    /// CLOSE marks a paired bracket.
    static int lookup(int codePoint)
    {
        return (Character.getDirectionality(codePoint) & 0x1F) | BRACKETS.getOrDefault(codePoint, 0);
    }

    /// Returns the mirrored character of a code point, or the code point itself.
    static int mirror(int codePoint)
    {
        return MIRRORS.getOrDefault(codePoint, codePoint);
    }

    /// Returns the bracket a paired bracket is matched with: its mirror, with the canonical
    /// equivalents U+2329/U+232A taken as U+3008/U+3009.
    static int canonicalBracket(int codePoint)
    {
        return codePoint == 0x2329 ? 0x3008 : codePoint == 0x232A ? 0x3009 : codePoint;
    }
}
