package com.evnotor.pdf4java.content;

import com.evnotor.pdf4java.PDFFixedDocument;
import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.content.images.PDFVisualImage;
import com.evnotor.pdf4java.content.text.PDFTextSearchResultCollection;
import com.evnotor.pdf4java.content.text.PDFTextWord;
import com.evnotor.pdf4java.content.text.PDFTextWordCollection;
import com.evnotor.pdf4java.content.visualobjects.PDFPathVisualObject;
import com.evnotor.pdf4java.content.visualobjects.PDFTextVisualObject;
import com.evnotor.pdf4java.content.visualobjects.PDFVisualObjectCollection;
import com.evnotor.pdf4java.content.visualobjects.PDFVisualObjectType;
import com.evnotor.pdf4java.core.cmaps.PDFSystemCmapFactory;
import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.io.MemoryStream;
import com.evnotor.pdf4java.document.DocumentTools;
import com.evnotor.pdf4java.graphics.PDFBrush;
import com.evnotor.pdf4java.graphics.PDFDisplayRectangle;
import com.evnotor.pdf4java.graphics.PDFPoint;
import com.evnotor.pdf4java.graphics.colors.PDFRgbColor;
import com.evnotor.pdf4java.graphics.fonts.PDFStandardFont;
import com.evnotor.pdf4java.graphics.fonts.PDFStandardFontFace;
import com.evnotor.pdf4java.graphics.fonts.truetype.PDFUnicodeTrueTypeFont;
import com.evnotor.pdf4java.graphics.operators.PDFContentStreamOperator;
import com.evnotor.pdf4java.graphics.operators.PDFContentStreamOperatorCollection;
import com.evnotor.pdf4java.graphics.operators.PDFContentStreamOperatorType;
import com.evnotor.pdf4java.graphics.operators.PDFConcatenateMatrixOperator;
import org.junit.Test;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PDFContentExtractorTest
{
    /// Helvetica with its widths and descriptor, so glyphs are placed without built-in metrics.
    private static final String HELVETICA = "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding"
            + " /FirstChar 32 /LastChar 122 /Widths [278 278 355 556 556 889 667 191 333 333 389 584 278 333 278 278"
            + " 556 556 556 556 556 556 556 556 556 556 278 278 584 584 584 556 1015 667 667 722 722 667 611 778 722 278"
            + " 500 667 556 833 722 778 667 778 722 667 611 722 667 944 667 667 611 278 278 278 469 556 333 556 556 500"
            + " 556 556 278 556 556 222 222 500 222 833 556 556 556 556 333 500 278 556 500 722 500 500 500]"
            + " /FontDescriptor << /Type /FontDescriptor /FontName /Helvetica /Flags 32 /Ascent 718 /Descent -207"
            + " /CapHeight 718 /FontBBox [-166 -225 1000 931] /ItalicAngle 0 /StemV 88 >> >>";

    /// A one-page file whose page (object 3) has the given resources and content (object 4) and
    /// inherits its media box; objects from 5 on follow in order.
    static PDFPage loadPage(String resources, String content, String... objects)
    {
        String[] all = new String[4 + objects.length];
        all[0] = "<< /Type /Catalog /Pages 2 0 R >>";
        all[1] = "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 612 792] >>";
        all[2] = "<< /Type /Page /Parent 2 0 R /Resources " + resources + " /Contents 4 0 R >>";
        all[3] = stream("<<", content);
        System.arraycopy(objects, 0, all, 4, objects.length);
        try
        {
            return new PDFFixedDocument(DocumentTools.rawPdf(all).getPath()).getPages().get(0);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /// A stream object: the dictionary opened by dict, then the data (Latin-1 bytes).
    static String stream(String dict, String data)
    {
        return dict + " /Length " + data.length() + " >>\nstream\n" + data + "\nendstream";
    }

    private static PDFContentExtractionContext extended()
    {
        PDFContentExtractionContext context = new PDFContentExtractionContext();
        context.getTextExtractionOptions().setEnableExtendedInformation(true);
        return context;
    }

    private static final String QUICK_PAGE = "BT /F1 12 Tf 72 700 Td (The quick) Tj ( brown fox) Tj 0 -20 Td (jumps over) Tj ET";

    @Test
    public void textInReadingOrderPlainAndWithLayout()
    {
        PDFPage page = loadPage("<< /Font << /F1 5 0 R >> >>",
                "BT /F1 12 Tf 72 700 Td (Hello) Tj 30 0 Td (world) Tj 0 -20 Td [(\\(caf) 20 (\\351\\)) -600 (ok)] TJ ET", HELVETICA);
        PDFContentExtractor extractor = new PDFContentExtractor(page);
        assertEquals("Hello\r\nworld\r\n(caf\u00e9)ok\r\n", extractor.extractText());
        assertEquals("Hello world\r\n(caf\u00e9) ok", extractor.extractText(extended()));
    }

    @Test
    public void textTheLibraryWroteInHelveticaAndAnEmbeddedTrueTypeFont()
    {
        PDFFixedDocument document = new PDFFixedDocument();
        PDFPage page = document.getPages().add();
        PDFBrush black = new PDFBrush(new PDFRgbColor(0, 0, 0));
        page.getCanvas().drawString("The quick brown fox", new PDFStandardFont(PDFStandardFontFace.HELVETICA, 12), black, 72, 72);
        page.getCanvas().drawString("jumps over the caf\u00e9 \u03a3",
                new PDFUnicodeTrueTypeFont("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf", 12, true), black, 72, 100);
        MemoryStream file = new MemoryStream();
        document.save(file, null, false);
        PDFContentExtractor extractor = new PDFContentExtractor(new PDFFixedDocument(new MemoryStream(file.toArray())).getPages().get(0));
        assertEquals("The quick brown fox\r\njumps over the caf\u00e9 \u03a3", extractor.extractText(extended()));
        // drawn at 72 pt from the top, the words' tops lie there
        assertEquals(100, extractor.extractWords().get(4).getWordCorners()[3].getY(), 0.01);
    }

    @Test
    public void textOfSimpleFontsByEncodingAndGlyphNames()
    {
        PDFPage page = loadPage("<< /Font << /F1 5 0 R /F2 6 0 R /F3 7 0 R /F4 8 0 R /F5 9 0 R >> >>",
                "BT /F1 9 Tf (\\212ABCD) Tj /F2 9 Tf (a) Tj /F3 9 Tf (4) Tj /F4 9 Tf (\\001) Tj /F5 9 Tf (it's) Tj ET",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Foo /Encoding << /BaseEncoding /MacRomanEncoding"
                        + " /Differences [65 /uni00E9 /f_i /g7 /a20] >> >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Symbol >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /ZapfDingbats >>",
                "<< /Type /Font /Subtype /Type3 /FontMatrix [0.001 0 0 0.001 0 0] /FontBBox [0 0 1 1] /CharProcs << >>"
                        + " /Encoding << /Differences [1 /Gamma] >> /FirstChar 1 /LastChar 1 /Widths [1000] >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Times-Roman >>");
        // MacRoman 0x8A, a uniXXXX name, a ligature, an unknown name kept as its code, a
        // ZapfDingbats name; Symbol and ZapfDingbats built-in; Type3; Standard's quoteright
        assertEquals("\u00e4\u00e9fiC\u2714\r\n\u03b1\r\n\u2714\r\n\u0393\r\nit\u2019s\r\n",
                new PDFContentExtractor(page).extractText());
    }

    @Test
    public void textOfType0FontsThroughCmaps()
    {
        String japan1 = "[<< /Type /Font /Subtype /CIDFontType0 /BaseFont /KozMinPro-Regular"
                + " /CIDSystemInfo << /Registry (Adobe) /Ordering (Japan1) /Supplement 2 >> /DW 1000 /W [264 [500]] >>]";
        PDFPage page = loadPage("<< /Font << /F1 5 0 R /F2 6 0 R /F3 7 0 R >> >>",
                "BT /F1 10 Tf 0 700 Td (\\202\\240A) Tj /F2 10 Tf (0B) Tj /F3 10 Tf (\\000\\003\\000\\004) Tj ET",
                "<< /Type /Font /Subtype /Type0 /BaseFont /KozMinPro-Regular /Encoding /90ms-RKSJ-H /DescendantFonts " + japan1 + " >>",
                "<< /Type /Font /Subtype /Type0 /BaseFont /KozMinPro-Regular /Encoding /UniJIS-UCS2-H /DescendantFonts " + japan1 + " >>",
                "<< /Type /Font /Subtype /Type0 /BaseFont /Foo /Encoding /Identity-H /ToUnicode 8 0 R /DescendantFonts " + japan1 + " >>",
                stream("<<", "1 begincodespacerange <0000> <FFFF> endcodespacerange 1 beginbfrange <0003> <0004> <0078> endbfrange"));
        // Shift-JIS "\u3042" and "A" are CIDs 843 and 264 (half width) of Adobe-Japan1
        PDFContentExtractor extractor = new PDFContentExtractor(page, new PDFSystemCmapFactory());
        assertEquals("\u3042A\r\n\u3042\r\nxy\r\n", extractor.extractText());
        // CID 264 is 500 wide, so the run of two glyphs ends at 10 + 5 pt
        var runs = extractor.extractTextRuns(extended());
        assertEquals(15, runs.get(0).getCorners()[1].getX(), 1e-9);
    }

    @Test
    public void textOfAPageWhoseContentsIsOneStream()
    {
        PDFCosStream content = new PDFCosStream();
        content.setStream("BT /F1 10 Tf (one stream) Tj ET".getBytes(StandardCharsets.ISO_8859_1));
        PDFCosDictionaryContainer font = new PDFCosDictionaryContainer();
        font.put(PDFCosNames.Subtype, PDFCosNames.Type1);
        font.put(PDFCosNames.BaseFont, new com.evnotor.pdf4java.core.cos.PDFCosName("/Courier"));
        PDFCosDictionaryContainer fonts = new PDFCosDictionaryContainer();
        fonts.put(new com.evnotor.pdf4java.core.cos.PDFCosName("/F1"), font);
        PDFCosDictionaryContainer resources = new PDFCosDictionaryContainer();
        resources.put(PDFCosNames.Font, fonts);
        PDFCosDictionaryContainer dict = new PDFCosDictionaryContainer();
        dict.put(PDFCosNames.Type, PDFCosNames.Page);
        dict.put(PDFCosNames.MediaBox, new com.evnotor.pdf4java.core.cos.PDFCosArray(new double[] {0, 0, 200, 200}));
        dict.put(PDFCosNames.Resources, resources);
        dict.put(PDFCosNames.Contents, content);
        assertEquals("one stream\r\n", new PDFContentExtractor(new PDFPage(dict, 0, false, false)).extractText());
    }

    @Test
    public void wordsAndLinesLieWhereTheyWereDrawn()
    {
        PDFContentExtractor extractor = new PDFContentExtractor(loadPage("<< /Font << /F1 5 0 R >> >>", QUICK_PAGE, HELVETICA));
        PDFTextWordCollection words = extractor.extractWords();
        assertEquals(6, words.size());
        PDFTextWord quick = words.get(1);
        assertEquals("quick", quick.getText());
        // "The " is 2001/1000 em wide at 12 pt; display y runs down from the top of the 792 pt page
        assertCorners(new double[] {96.01, 92, 124.02, 92, 124.02, 83.38, 96.01, 83.38}, quick.getWordCorners());
        var lines = extractor.extractTextLines();
        assertEquals(2, lines.size());
        assertEquals("The quick brown fox", lines.get(0).getText());
        assertEquals("jumps over", lines.get(1).getText());
        assertEquals(112, lines.get(1).getCorners()[0].getY(), 0.01);
    }

    @Test
    public void wordsCroppedByDisplayBounds()
    {
        PDFContentExtractor extractor = new PDFContentExtractor(loadPage("<< /Font << /F1 5 0 R >> >>", QUICK_PAGE, HELVETICA));
        PDFContentExtractionContext context = new PDFContentExtractionContext();
        context.getTextExtractionOptions().setDisplayExtractionBounds(new PDFDisplayRectangle(75, 80, 60, 15));
        assertEquals(1, extractor.extractWords(context).size());
        context.getTextExtractionOptions().setIncludePartialMatches(true);
        assertEquals(3, extractor.extractWords(context).size());
        // text cropped glyph by glyph
        assertEquals("he quick b", extractor.extractText(extendedWithin(context)).trim());
    }

    private static PDFContentExtractionContext extendedWithin(PDFContentExtractionContext context)
    {
        context.getTextExtractionOptions().setEnableExtendedInformation(true);
        context.getTextExtractionOptions().setIncludePartialMatches(false);
        return context;
    }

    @Test
    public void searchCaseWholeWordsAndRegularExpression()
    {
        PDFContentExtractor extractor = new PDFContentExtractor(loadPage("<< /Font << /F1 5 0 R >> >>",
                "BT /F1 12 Tf 72 700 Td (The Quick brown fox, quick browns) Tj 0 -20 Td (quick) Tj 0 -20 Td (brown) Tj ET", HELVETICA));
        PDFTextSearchResultCollection results = extractor.searchText("quick brown", 0);
        assertEquals(3, results.size());
        assertEquals(96, results.get(0).getTextRuns().get(0).getCorners()[0].getX(), 0.5);
        // the third match runs over a line break: one part on each line
        assertEquals(2, results.get(2).getTextRuns().size());
        assertEquals(2, extractor.searchText("quick brown", 1).size());
        assertEquals(1, extractor.searchText("quick brown", 0x20 | 1).size());
        assertEquals(1, extractor.searchText("Quick", 1).size());
        assertEquals(2, extractor.searchText("quick brown", 8).size());
        results = extractor.searchText("q\\w+k b\\w+s", 16);
        assertEquals(1, results.size());
        assertEquals("quick browns", results.get(0).getText());
    }

    @Test
    public void searchIgnoringAccentsWithPrefixAndSuffix()
    {
        PDFContentExtractor extractor = new PDFContentExtractor(loadPage("<< /Font << /F1 5 0 R >> >>",
                "BT /F1 12 Tf 72 700 Td (un caf\\351 noir) Tj ET", HELVETICA));
        assertEquals(0, extractor.searchText("cafe", 0).size());
        assertEquals(1, extractor.searchText("caf\u00e9", 2).size());
        PDFContentExtractionContext context = new PDFContentExtractionContext();
        context.setTextSearchResultPrefixLength(3);
        context.setTextSearchResultSuffixLength(2);
        PDFTextSearchResultCollection results = extractor.searchText("cafe", 2, context);
        assertEquals(1, results.size());
        assertEquals("un ", results.get(0).getPrefixText());
        assertEquals(" n", results.get(0).getSuffixText());
    }

    @Test
    public void imagesWithPlacementAndPixels()
    {
        String image = stream("<< /Type /XObject /Subtype /Image /Width 2 /Height 1 /ColorSpace /DeviceRGB /BitsPerComponent 8",
                "\u00ff\u0000\u0000\u0000\u0000\u00ff");
        String form = stream("<< /Type /XObject /Subtype /Form /BBox [0 0 1 1] /Resources << /XObject << /Im0 5 0 R >> >>",
                "q 10 0 0 10 0 0 cm /Im0 Do Q");
        PDFPage page = loadPage("<< /XObject << /Im0 5 0 R /Fm0 6 0 R >> >>",
                "q 200 0 0 100 50 50 cm /Im0 Do Q 1 0 0 1 300 300 cm /Fm0 Do BI /W 1 /H 1 /CS /G /BPC 8 ID \u0080 EI", image, form);
        PDFContentExtractor extractor = new PDFContentExtractor(page);
        var images = extractor.extractImages(false);
        assertEquals(2, images.size());
        PDFVisualImage im = images.get(0);
        assertEquals("/Im0", im.getImageID());
        assertCorners(new double[] {50, 742, 250, 742, 250, 642, 50, 642}, im.getImageCorners());
        assertEquals(0.72, im.getDpiX(), 1e-9);
        byte[] pixels = new byte[6];
        im.getImageStream().setPosition(0);
        im.getImageStream().read(pixels, 0, 6);
        assertArrayEquals(new byte[] {-1, 0, 0, 0, 0, -1}, pixels);
        assertNull(images.get(1).getImageID());
        assertEquals(1, images.get(1).getWidth());
        // drilling into the form finds its image, 10 pt wide at (300, 300)
        images = extractor.extractImages(true);
        assertEquals(3, images.size());
        assertCorners(new double[] {300, 492, 310, 492, 310, 482, 300, 482}, images.get(1).getImageCorners());
    }

    @Test
    public void visualObjectsOfPathTextAndImage()
    {
        String image = stream("<< /Type /XObject /Subtype /Image /Width 1 /Height 1 /ColorSpace /DeviceGray /BitsPerComponent 8", "\u0000");
        PDFPage page = loadPage("<< /Font << /F1 5 0 R >> /XObject << /Im0 6 0 R >> >>",
                "/P << /MCID 4 >> BDC 1 0 0 rg 10 20 30 40 re f EMC BT /F1 12 Tf 72 700 Td (Hi) Tj ET q 20 0 0 20 5 5 cm /Im0 Do Q",
                HELVETICA, image);
        PDFVisualObjectCollection objects = new PDFContentExtractor(page).extractVisualObjects(false);
        assertEquals(3, objects.size());
        PDFPathVisualObject path = (PDFPathVisualObject) objects.get(0);
        assertEquals(4, path.getMarkedContentIdentifier());
        assertCorners(new double[] {10, 732, 40, 772}, path.getPathItems().get(0).getPoints());
        assertEquals("#FF0000", path.getBrush().getColor().toRgbColor().toHex());
        PDFTextVisualObject text = (PDFTextVisualObject) objects.get(1);
        assertEquals("Hi", text.getTextRun().getText());
        assertEquals(92, text.getTextRun().getCorners()[0].getY(), 0.01);
        assertEquals(PDFVisualObjectType.IMAGE, objects.get(2).getType());
    }

    @Test
    public void operatorsAsTypedObjects()
    {
        PDFPage page = loadPage("<< >>", "q 1 0 0 1 10 10 cm 0 g 0 0 m 10 10 l S Q");
        PDFContentStreamOperatorCollection operators = new PDFContentExtractor(page).extractContentStreamOperators();
        PDFContentStreamOperatorType[] expected = {PDFContentStreamOperatorType.SAVE_GRAPHICS_STATE,
                PDFContentStreamOperatorType.CONCATENATE_MATRIX, PDFContentStreamOperatorType.SET_GRAY_FILL,
                PDFContentStreamOperatorType.MOVE_TO, PDFContentStreamOperatorType.LINE_TO,
                PDFContentStreamOperatorType.STROKE, PDFContentStreamOperatorType.RESTORE_GRAPHICS_STATE};
        assertEquals(expected.length, operators.size());
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], operators.get(i).getType());
        PDFContentStreamOperator cm = operators.get(1);
        assertEquals(10, ((PDFConcatenateMatrixOperator) cm).getTX(), 0);
    }

    @Test
    public void oneLayerOfATwoLayerPage()
    {
        PDFPage page = loadPage("<< /Properties << /oc1 5 0 R /oc2 6 0 R >> >>",
                "/OC /oc1 BDC 0 0 1 rg 0 0 50 50 re f EMC /OC /oc2 BDC 0 1 0 rg 60 0 50 50 re f EMC",
                "<< /Type /OCG /Name (Layer1) >>", "<< /Type /OCG /Name (Layer2) >>");
        PDFContentExtractor extractor = new PDFContentExtractor(page);
        var layer = extractor.extractOptionalContentGroup("Layer2");
        PDFCosStream contents = layer.getCosDictionary().getAsCosStream(PDFCosNames.Contents, null);
        var data = contents.getDecodedStream();
        byte[] bytes = new byte[(int) data.getLength()];
        data.read(bytes, 0, bytes.length);
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        assertTrue(text, text.contains("/OC /oc2 BDC") && text.contains("60 0 50 50 re") && !text.contains("/oc1"));
        assertEquals("[0 0 612 792]", layer.getCosDictionary().get(PDFCosNames.MediaBox).toString());
        assertNull(extractor.extractOptionalContentGroup("Layer3"));
    }

    private static void assertCorners(double[] expected, PDFPoint[] corners)
    {
        for (int i = 0; i < expected.length / 2; i++)
        {
            assertEquals("x" + i, expected[2 * i], corners[i].getX(), 0.01);
            assertEquals("y" + i, expected[2 * i + 1], corners[i].getY(), 0.01);
        }
    }
}
