/*
 * Checks the system CMap factory and CMap stream loading. The first test compares every supported
 * predefined name with the Adobe resource of the same name, sampling codes from each map's ranges
 * through samples. The remaining tests build CMaps from inline PostScript text, optionally
 * flate-compressed, through the stream helper. They check how CIDs and Unicode are looked up, how
 * bytes are split into codes, and how derived maps defer to their base maps.
 */
package com.evnotor.pdf4java.core.cmaps;

import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.encodings.PDFCmap;
import com.evnotor.pdf4java.core.encodings.PDFCmapFactory;
import com.evnotor.pdf4java.core.encodings.PDFCmapRange;
import com.evnotor.pdf4java.core.encodings.PDFSystemCmap;
import com.evnotor.pdf4java.core.exceptions.PDFNotImplementedException;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class PDFSystemCmapFactoryTest
{
    /**
     * Each name is fetched through the factory and compared with the Adobe resource whose name
     * drops the leading slash; only /Adobe-Japan2-UCS2 is compared with Adobe-Japan1-UCS2 instead.
     */
    private static final String[] NAMES = {"/GBK-EUC-H", "/GBKp-EUC-H", "/GBK2K-H", "/GBK2K-V", "/90ms-RKSJ-H",
        "/90ms-RKSJ-V", "/90msp-RKSJ-H", "/KSCms-UHC-H", "/UniKS-UCS2-H", "/UniKS-UTF16-H", "/UniGB-UCS2-H",
        "/UniGB-UCS2-V", "/UniGB-UTF16-H", "/UniCNS-UCS2-H", "/UniCNS-UTF16-H", "/Adobe-GB1-UCS2", "/83pv-RKSJ-H",
        "/KSC-EUC-H", "/KSCpc-EUC-H", "/UniJIS-UTF16-H", "/UniJIS-UCS2-H", "/UniJIS-UCS2-V", "/UniJIS-UCS2-HW-H",
        "/Adobe-Japan1-UCS2", "/Adobe-Japan2-UCS2", "/Adobe-CNS1-UCS2", "/Adobe-Korea1-UCS2", "/ETen-B5-V",
        "/ETen-B5-H"};

    /**
     * JUnit 4 builds a new test-class instance for each test method, so no test sees a factory
     * another test has used.
     */
    private final PDFCmapFactory factory = new PDFSystemCmapFactory();

    /// Each accepted name answers as the Adobe resource does, for codes from every kind of range of both.
    @Test
    public void everyNameAgreesWithItsAdobeResource()
    {
        for (String name : NAMES)
        {
            // The cast is needed because getRanges and getName are used, and those are called only
            // on PDFSystemCmap here.
            PDFSystemCmap cmap = (PDFSystemCmap) factory.getCmap(name);
            String adobeName = name.equals("/Adobe-Japan2-UCS2") ? "Adobe-Japan1-UCS2" : name.substring(1);
            PDFSystemCmap adobe = PDFSystemCmap.loadPredefinedCmap(adobeName);
            // The factory's map carries the Adobe name, so /Adobe-Japan2-UCS2 must report
            // Adobe-Japan1-UCS2.
            assertEquals(adobeName, cmap.getName());
            assertEquals(name, adobe.isHorizontal(), cmap.isHorizontal());
            // Codes come from the ranges of both maps, so a range that only one of them has is
            // still checked.
            for (int code : samples(cmap, adobe))
            {
                // UCS2 maps turn CIDs into Unicode text and are compared by getUnicode. All other
                // maps are compared by CID, and only for codes Adobe maps (getCID >= 0), so codes
                // the factory maps beyond Adobe do not fail.
                if (name.endsWith("UCS2"))
                {
                    assertEquals(name + " " + code, adobe.getUnicode(code), cmap.getUnicode(code));
                }
                else if (adobe.getCID(code) >= 0)
                {
                    assertEquals(name + " " + Integer.toHexString(code), adobe.getCID(code), cmap.getCID(code));
                }
            }
        }
        assertEquals(633, factory.getCmap("/90ms-RKSJ-H").getCID(0x8140));
        assertEquals(843, factory.getCmap("/UniJIS-UCS2-H").getCID(0x3042));
        assertEquals("\u3042", factory.getCmap("/Adobe-Japan1-UCS2").getUnicode(843));
    }

    /// The first, last and every 50th range of each kind, ends included, of the CMaps and their base maps.
    private static List<Integer> samples(PDFSystemCmap... cmaps)
    {
        List<Integer> codes = new ArrayList<>();
        for (PDFSystemCmap cmap : cmaps)
        {
            // Ranges are counted per type, indexed by the type's ordinal.
            int[] seen = new int[4];
            List<PDFCmapRange> ranges = cmap.getRanges();
            for (int i = 0; i < ranges.size(); i++)
            {
                PDFCmapRange range = ranges.get(i);
                // With 120 ranges of one type, the 1st, 51st and 101st are taken, since the count
                // before the increment is 0, 50 and 100; the map's last range is also taken,
                // whatever its type.
                if (seen[range.getType().ordinal()]++ % 50 == 0 || i == ranges.size() - 1)
                {
                    codes.add(range.getStart());
                    codes.add(range.getStart() + range.getLength());
                }
            }
        }
        return codes;
    }

    @Test
    public void unknownNameIsNotImplemented()
    {
        // One name follows the pattern of the supported ones but is not in NAMES, and the other is
        // unknown; both must throw, naming the CMap.
        for (String name : new String[] {"/UniJIS-UTF16-V", "/Foo"})
        {
            try
            {
                factory.getCmap(name);
                fail(name);
            }
            catch (PDFNotImplementedException e)
            {
                assertTrue(e.getMessage().contains(name));
            }
        }
    }

    /// A compressed CMap stream of a font: its own codes over a predefined map, vertical.
    @Test
    public void embeddedCmapStreamIsParsed() throws Exception
    {
        // usecmap makes UniJIS-UCS2-H the base map. The cidrange maps <3042>..<3044> from 9000, so
        // 0x3043 gives 9001. The spaced hex <30 41> in cidchar is the code 0x3041, giving 7. WMode
        // 1 makes the map vertical.
        PDFCosStream stream = stream("%!PS-Adobe-3.0 Resource-CMap\n/CIDInit /ProcSet findresource begin\n"
                + "12 dict begin begincmap /CIDSystemInfo << /Registry (Adobe) /Ordering (Japan1 (x)) "
                + "/Supplement 6 >> def /CMapName /Test-V def /WMode 1 def /UniJIS-UCS2-H usecmap\n"
                + "1 begincidrange <3042> <3044> 9000 endcidrange 1 begincidchar <30 41> 7 endcidchar\n"
                + "endcmap CMapName currentdict /CMap defineresource pop end end", true);
        PDFCmap cmap = PDFSystemCmap.loadCmapStream(stream);
        PDFCmap base = factory.getCmap("/UniJIS-UCS2-H");
        // The one-element array receives how many bytes the decoded code took.
        int[] used = {0};
        // The stream declares no codespacerange, yet the two bytes are read as one code.
        assertEquals(0x3043, cmap.decodeCodepoint(new byte[] {0x30, 0x43}, 0, used));
        assertEquals(2, used[0]);
        assertEquals(9001, cmap.getCID(0x3043));
        assertEquals(7, cmap.getCID(0x3041));
        // 0x3045 lies outside the stream's own range, so the answer comes from the base map.
        assertEquals(base.getCID(0x3045), cmap.getCID(0x3045));
        assertFalse(cmap.isHorizontal());
        assertEquals("Test-V", cmap.getName());
    }

    private static PDFCosStream stream(String text, boolean flate) throws Exception
    {
        // ISO-8859-1 keeps each character as one byte.
        byte[] data = text.getBytes(StandardCharsets.ISO_8859_1);
        PDFCosStream stream = new PDFCosStream();
        // When compressed, /Filter is set so that loading must inflate the data first.
        if (flate)
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Closing the deflater finishes the zlib data before toByteArray is called.
            try (DeflaterOutputStream deflater = new DeflaterOutputStream(out))
            {
                deflater.write(data);
            }
            data = out.toByteArray();
            stream.put(PDFCosNames.Filter, PDFCosNames.FlateDecode);
        }
        stream.setStream(data);
        return stream;
    }

    /// A ToUnicode CMap: bfchar, bfrange with a single unit, with several units (last one counts up) and
    /// with an array; glyph names are skipped.
    @Test
    public void bfCharsAndRangesGiveUnicodeText() throws Exception
    {
        // <10><12> from <0061> makes 0x12 = 0x61 + 2, which is "c". <20><21> from the pair D840
        // DC0B counts up only the last unit, so 0x21 gives D840 DC0C. The array gives each code
        // its own string. The glyph name /space leaves 0x02 unmapped, and 0x13 lies past every
        // range.
        PDFCmap cmap = PDFSystemCmap.loadCmapStream(stream("1 begincodespacerange <00> <FF> endcodespacerange\n"
                + "2 beginbfchar <01> <0041> <02> /space endbfchar 3 beginbfrange <10> <12> <0061>\n"
                + "<20> <21> <D840DC0B> <30> <31> [<00660066> <FB01>] endbfrange", false));
        assertEquals("A", cmap.getUnicode(0x01));
        assertNull(cmap.getUnicode(0x02));
        assertEquals("c", cmap.getUnicode(0x12));
        assertEquals("\uD840\uDC0C", cmap.getUnicode(0x21));
        assertEquals("ff", cmap.getUnicode(0x30));
        assertEquals("\uFB01", cmap.getUnicode(0x31));
        assertEquals(-1, cmap.getCID(0x13));
    }

    /// A single code mapped inside a wider range leaves the range's later codes mapped.
    @Test
    public void codesAfterASingleCodeInARangeKeepTheRange() throws Exception
    {
        // The range gives code n the CID 100 + n, so 0x42 (66) gives 166. The cidchar makes 0x41
        // give 7 instead of 165.
        PDFCmap cmap = PDFSystemCmap.loadCmapStream(stream("1 begincidrange <0000> <00FF> 100 endcidrange\n"
                + "1 begincidchar <0041> 7 endcidchar", false));
        assertEquals(7, cmap.getCID(0x41));
        assertEquals(166, cmap.getCID(0x42));
    }

    /// Codes take the length of the codespace that holds their bytes: 1/2 bytes mixed, UTF-16 surrogate
    /// pairs and GB 18030 4-byte codes; bytes in no codespace give one code of the shortest length.
    @Test
    public void codesAreSplitByCodespaces()
    {
        // 41 is one byte and 81 40 is two. A1 is a single byte. 81 20 does not form a valid
        // two-byte code, so 81 and then 20 are each read as one byte.
        byte[] sjis = {0x41, (byte) 0x81, 0x40, (byte) 0xA1, (byte) 0x81, 0x20};
        assertCodes(factory.getCmap("/90ms-RKSJ-H"), sjis, 0x41, 1, 0x8140, 2, 0xA1, 1, 0x81, 1, 0x20, 1);
        PDFCmap utf16 = factory.getCmap("/UniJIS-UTF16-H");
        // D8 40 DC 0B is a surrogate pair, read as one four-byte code; 00 41 is a single two-byte
        // unit.
        assertCodes(utf16, new byte[] {(byte) 0xD8, 0x40, (byte) 0xDC, 0x0B, 0x00, 0x41}, 0xD840DC0B, 4, 0x41, 2);
        assertEquals(13839, utf16.getCID(0xD840DC0B));
        byte[] korean = {0x00, 0x41, (byte) 0xAC, 0x00};
        assertCodes(factory.getCmap("/UniKS-UTF16-H"), korean, 0x41, 2, 0xAC00, 2);
        PDFCmap gb = factory.getCmap("/GBK2K-H");
        // 81 30 84 36 is a four-byte GB 18030 code, followed by the single byte 41.
        assertCodes(gb, new byte[] {(byte) 0x81, 0x30, (byte) 0x84, 0x36, 0x41}, 0x81308436, 4, 0x41, 1);
        assertEquals(22354, gb.getCID(0x81308436));
        assertEquals(22429, gb.getCID(0x8138FD39));
        PDFCmap identity = PDFSystemCmap.createIdentityCmap(false, 2);
        assertCodes(identity, new byte[] {0x12, 0x34}, 0x1234, 2);
        assertEquals(0x1234, identity.getCID(0x1234));
        assertFalse(identity.isHorizontal());
    }

    /**
     * Takes pairs of (expected code, expected length). Each decode starts where the previous one
     * ended, because at advances by used[0]. Codes are compared as hex strings so that failures
     * read in hex.
     */
    private static void assertCodes(PDFCmap cmap, byte[] data, int... codesAndLengths)
    {
        int[] used = {0};
        int at = 0;
        for (int i = 0; i < codesAndLengths.length; i += 2)
        {
            int code = cmap.decodeCodepoint(data, at, used);
            assertEquals(Integer.toHexString(codesAndLengths[i]), Integer.toHexString(code));
            assertEquals(codesAndLengths[i + 1], used[0]);
            at += used[0];
        }
    }

    /// Vertical and half-width maps answer their own codes and leave the rest to the horizontal map;
    /// a CID maps to several units.
    @Test
    public void derivedMapsFallBackToTheirBase()
    {
        PDFCmap vertical = factory.getCmap("/UniJIS-UCS2-V");
        // The vertical map has its own CID for 0x3001; 0x3042 is not in it and falls back to the
        // horizontal value 843.
        assertEquals(7887, vertical.getCID(0x3001));
        assertEquals(843, vertical.getCID(0x3042));
        // The half-width map gives a space 231, where the plain horizontal map gives 1.
        assertEquals(231, factory.getCmap("/UniJIS-UCS2-HW-H").getCID(0x20));
        assertEquals(1, factory.getCmap("/UniJIS-UCS2-H").getCID(0x20));
        // One CID maps to three units, the text "sec".
        assertEquals("sec", factory.getCmap("/Adobe-Japan1-UCS2").getUnicode(0x1FFD));
        // A control code that no range covers gives -1.
        assertEquals(-1, factory.getCmap("/UniJIS-UCS2-H").getCID(0x0001));
    }
}
