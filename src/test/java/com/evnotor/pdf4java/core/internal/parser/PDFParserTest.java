/*
 * Checks that PDFParser reads indirect objects from raw PDF bytes: string and name escapes, hex
 * strings, numbers, booleans, null, references, nested containers and streams. Each test builds a
 * parser over ISO-8859-1 text and calls readObject in document order, so each call continues where
 * the previous one stopped. The stream test also covers a /Length that cannot be resolved, where
 * the data is read later with readStreamData after the parser's input has been repositioned.
 */
package com.evnotor.pdf4java.core.internal.parser;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosBoolean;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosIndirectReference;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNull;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.cos.PDFCosString;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import org.junit.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/// Objects read from PDF syntax.
public class PDFParserTest
{
    private static PDFParser parser(String text)
    {
        return new PDFParser(new PDFBlockStream(text.getBytes(StandardCharsets.ISO_8859_1)));
    }

    private static String text(PDFCosStream stream)
    {
        return new String(stream.getStream(), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void readsEveryObjectType()
    {
        // The string holds escaped parentheses, \n, the octal \101 ('A'), a backslash-newline that
        // joins lines, and balanced unescaped parentheses, which are kept. The comment after obj
        // must be skipped.
        PDFParser p = parser("12 3 obj % a comment\n<< /Str (a\\(b\\)\\n\\101\\\n(nest)) /Hex <48 65 6C6C 6F7> /N#41me /X#20Y"
                + " /Arr [1 -2.5 .5 +4 true false null 3 0 R 7 8] /Dict << /Inner 4 >> /Null null >>\nendobj\n");
        PDFCosDictionary d = (PDFCosDictionary) p.readObject(new byte[4096], false, "");
        assertEquals("a(b)\nA(nest)", d.getAsString(new PDFCosName("/Str"), ""));
        // Spaces inside the hex string are ignored, and the odd final digit 7 is read as 0x70,
        // 'p'.
        assertArrayEquals("Hellop".getBytes(StandardCharsets.ISO_8859_1), ((PDFCosString) d.get(new PDFCosName("/Hex"))).getBinaryValue());
        // #41 decodes to 'A', so the key is /NAme; #20 in the value decodes to a space.
        assertEquals("/X Y", d.getAsString(new PDFCosName("/NAme"), ""));
        PDFCosArray a = d.getAsCosArray(new PDFCosName("/Arr"), null);
        // "3 0 R" counts as one element, so ten tokens remain.
        assertEquals(10, a.length());
        assertEquals(-2.5, a.getAsNumber(1), 0);
        assertEquals(0.5, a.getAsNumber(2), 0);
        assertEquals(4, a.getAsNumber(3), 0);
        assertSame(PDFCosBoolean.TRUE, a.get(4));
        assertSame(PDFCosNull.NULL, a.get(6));
        assertEquals(3, ((PDFCosIndirectReference) a.get(7)).getObjectNumber());
        assertEquals(8, a.getAsNumber(9), 0);
        assertEquals(4, d.getAsCosDictionary(new PDFCosName("/Dict"), null).getAsNumber(new PDFCosName("/Inner"), 0), 0);
        // A key whose value is null reads back as absent.
        assertNull(d.get(new PDFCosName("/Null")));
        // The object number comes from the "12 3 obj" header.
        assertEquals(12, ((com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer) d).getSourceObjectNumber());
    }

    @Test
    public void streamDataFollowsLengthOrTheEndstreamKeyword()
    {
        PDFParser p = parser("1 0 obj\n<< /Length 5 >>\nstream\r\nabcdeendstream\nendobj\n"
                + "2 0 obj\n<< /Length 99 >>\nstream\nhello world\nendstream\nendobj\n"
                + "3 0 obj\n<< /Length 9 0 R >>\nstream\nlater\nendstream\nendobj\n");
        byte[] buffer = new byte[4096];
        // /Length 5 is exact, and the CR LF after the stream keyword is not part of the data.
        assertEquals("abcde", text((PDFCosStream) p.readObject(buffer, false, "")));
        // /Length 99 runs past endstream, so the data is taken up to the end-of-line before
        // endstream.
        assertEquals("hello world", text((PDFCosStream) p.readObject(buffer, false, "")));
        // The length is the reference 9 0 R, which cannot be resolved here; passing true lets the
        // stream load without its data.
        PDFCosStream partial = (PDFCosStream) p.readObject(buffer, true, "");
        assertTrue(partial.getIsLoadedPartially());
        // Reposition the input to where the data starts, then read its 5 bytes.
        p.getInput().setPosition(partial.getStreamSourceOffset());
        assertEquals("later", new String(p.readStreamData(5, 3, 0, null, buffer).toArray(), StandardCharsets.ISO_8859_1));
    }
}
