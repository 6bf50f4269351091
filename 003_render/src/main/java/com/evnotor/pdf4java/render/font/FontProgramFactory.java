package com.evnotor.pdf4java.render.font;

import com.evnotor.pdf4java.core.io.Stream;

import org.apache.fontbox.cff.CFFFont;
import org.apache.fontbox.cff.CFFParser;
import org.apache.fontbox.ttf.OTFParser;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.pdfbox.io.RandomAccessReadBuffer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/// Makes the font programs of fonts: Type 3, an installed stand-in when there is no data, else
/// the program the data holds (TrueType, OpenType, CFF or Type 1).
public class FontProgramFactory
{
    private FontProgramFactory()
    {
    }

    /// The program of the data (null: a stand-in for baseFont) in a holder; the holder's program
    /// is null when none could be loaded.
    public static FontHolder createFont(Stream data, String subtype, String baseFont, int index, boolean useCache,
            boolean isCid, boolean forceSymbolic)
    {
        FontProgram program;
        if ("/Type3".equals(subtype))
            program = new Type3Font();
        else if (data == null)
            program = StandardFont.create(baseFont, isCid);
        else
            program = parse(bytes(data), true);
        return new FontHolder(program, isCid);
    }

    /// The whole content of a stream, from its start.
    static byte[] bytes(Stream data)
    {
        byte[] b = new byte[(int) data.getLength()];
        data.setPosition(0);
        int n = 0;
        for (int r; n < b.length && (r = data.read(b, n, b.length - n)) > 0; n += r)
        {
        }
        return b;
    }

    /// The program the data holds, by its first bytes; null when it cannot be read.
    static FontProgram parse(byte[] data, boolean embedded)
    {
        try
        {
            String head = new String(data, 0, Math.min(4, data.length), StandardCharsets.ISO_8859_1);
            if (head.equals("OTTO"))
                return new OpenTypeFont(new OTFParser(true).parse(new RandomAccessReadBuffer(data)), data, embedded);
            if (head.equals("\0\1\0\0") || head.equals("true"))
                return new TrueTypeFont(new TTFParser(true).parse(new RandomAccessReadBuffer(data)), data, embedded);
            if (data.length > 0 && data[0] == 1)
            {
                List<CFFFont> fonts = new CFFParser().parse(new RandomAccessReadBuffer(data));
                return fonts.isEmpty() ? null : new CffFont(fonts.get(0));
            }
            if (data.length > 1 && (data[0] & 0xFF) == 0x80)
                return new Type1Font(org.apache.fontbox.type1.Type1Font.createWithPFB(data));
            if (head.startsWith("%!"))
                return new Type1Font(type1(data));
            return null;
        }
        catch (IOException | RuntimeException e)
        {
            return null;
        }
    }

    /// A Type 1 program from its clear text and its encrypted part (up to the zeros of the trailer).
    private static org.apache.fontbox.type1.Type1Font type1(byte[] data) throws IOException
    {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        int eexec = text.indexOf("eexec");
        if (eexec < 0)
            throw new IOException("no eexec");
        int start = eexec + 5;
        while (start < data.length && (data[start] == '\r' || data[start] == '\n' || data[start] == ' ' || data[start] == '\t'))
            start++;
        int end = text.lastIndexOf("cleartomark");
        end = end < start ? data.length : end;
        while (end > start && (data[end - 1] == '0' || (data[end - 1] & 0xFF) <= ' '))
            end--;
        return org.apache.fontbox.type1.Type1Font.createWithSegments(Arrays.copyOf(data, start), Arrays.copyOfRange(data, start, end));
    }
}
