/*
 * Builds small documents, runs them through PDFMerger, the resource dedupers and TextBadge, and
 * checks the saved files with qpdf and with command-line tools that list images and fonts, render
 * pages and extract text. formFile, newFile and encrypted make the three kinds of input the merge
 * test joins, and saved writes a merger to a fresh temporary path. The dedup test renders a plain
 * re-save and the deduplicated file and compares the pixels, so sharing resources must change
 * nothing visible.
 */
package com.evnotor.pdf4java.utilities;

import static com.evnotor.pdf4java.document.DocumentTools.hasStamp;
import static com.evnotor.pdf4java.document.DocumentTools.rawPdf;
import static com.evnotor.pdf4java.document.DocumentTools.run;
import static com.evnotor.pdf4java.document.DocumentTools.temp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evnotor.pdf4java.PDFFixedDocument;
import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.core.io.MemoryStream;
import com.evnotor.pdf4java.document.PDFOutlineItem;
import com.evnotor.pdf4java.graphics.PDFBrush;
import com.evnotor.pdf4java.graphics.PDFFormXObject;
import com.evnotor.pdf4java.graphics.PDFSize;
import com.evnotor.pdf4java.graphics.colors.PDFRgbColor;
import com.evnotor.pdf4java.graphics.fonts.truetype.PDFTrueTypeFont;
import com.evnotor.pdf4java.graphics.images.PDFJpegImage;
import com.evnotor.pdf4java.utilities.resources.ColorSpaceDeduper;
import com.evnotor.pdf4java.utilities.resources.FontDeduper;
import com.evnotor.pdf4java.utilities.resources.ImageDeduper;
import com.evnotor.pdf4java.utilities.resources.ResourceDeduplicator;
import com.evnotor.pdf4java.utilities.resources.TextBadge;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.junit.Test;

/// The jobs of the utilities area, tried as a user would.
public class UtilitiesJobsTest
{
    /// A form file of one page whose text field `name` is its own widget.
    static File formFile() throws Exception
    {
        // The field dictionary is also its widget annotation, so the field has one widget, listed
        // in /Fields and in the page's /Annots.
        return rawPdf("<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [4 0 R] >> >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 300] /Annots [4 0 R] >>",
            "<< /FT /Tx /T (name) /V (Ann) /Type /Annot /Subtype /Widget /Rect [10 10 200 40] /P 3 0 R >>");
    }

    static File newFile(int pages, String bookmark) throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument();
        for (int i = 0; i < pages; i++)
            document.getPages().add();
        if (bookmark != null)
        {
            PDFOutlineItem item = new PDFOutlineItem();
            item.setTitle(bookmark);
            document.getOutline().add(item);
        }
        File file = temp(".pdf");
        document.save(file.getPath());
        return file;
    }

    static File encrypted(File plain) throws Exception
    {
        File file = temp(".pdf");
        // qpdf writes a 256-bit encrypted copy with user password user and owner password owner;
        // the merge opens it with user.
        run("qpdf", "--encrypt", "user", "owner", "256", "--", plain.getPath(), file.getPath());
        return file;
    }

    static File saved(PDFMerger merger) throws Exception
    {
        File file = temp(".pdf");
        // Only the path is wanted: the file that temp made is removed before the merger writes
        // there.
        file.delete();
        merger.save(file.getPath(), null, true);
        return file;
    }

    @Test
    public void threeFilesMergeWithTheirPagesBookmarksAndFields() throws Exception
    {
        PDFMerger merger = new PDFMerger();
        merger.appendFile(formFile().getPath(), null);
        merger.appendFile(newFile(2, "Chapter").getPath(), null);
        // Pages add up to 1 + 2 + 3 = 6.
        merger.appendFile(encrypted(newFile(3, null)).getPath(), "user");
        File merged = saved(merger);

        run("qpdf", "--check", merged.getPath());
        PDFFixedDocument document = new PDFFixedDocument(merged.getPath());
        assertEquals(6, document.getPages().size());
        // Only the second file has a bookmark, so it is the first outline item of the result.
        assertEquals("Chapter", document.getOutline().get(0).getTitle());
        assertEquals(1, document.getForm().getField("name").getWidgets().size());
        // The first file's page, written by another tool, is stamped too; the encrypted file's
        // pages are read with its password.
        assertTrue(hasStamp(merged, 1));
        // Page 6 is the last page, from the encrypted file.
        assertTrue(hasStamp(merged, 6));
    }

    @Test
    public void tenCopiesOfOneJpegAndFontShrinkToOneEachAndRenderTheSame() throws Exception
    {
        BufferedImage picture = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
        picture.getGraphics().fillOval(20, 20, 100, 100);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(picture, "jpeg", jpeg);
        PDFFixedDocument source = new PDFFixedDocument();
        for (int i = 0; i < 10; i++)
        {
            PDFPage page = source.getPages().add();
            // Each page builds a new image from the same JPEG bytes and a new font from the same
            // file, so the source holds ten copies of each.
            page.getCanvas().drawImage(new PDFJpegImage(new MemoryStream(jpeg.toByteArray())), 50, 100, 200, 150);
            PDFTrueTypeFont font = new PDFTrueTypeFont("/usr/share/fonts/truetype/liberation/LiberationMono-Regular.ttf", 0, 20, true, false, null);
            font.setEnableFontSubset(false);
            page.getCanvas().drawString("Same text", font, new PDFBrush(new PDFRgbColor(0, 0, 0)), 50, 50);
        }
        File sourceFile = temp(".pdf");
        source.save(sourceFile.getPath());

        File plain = temp(".pdf");
        // A plain load and save of the same source is the rendering baseline: both files pass
        // through the same writer and only deduplication differs.
        new PDFFixedDocument(sourceFile.getPath()).save(plain.getPath());
        PDFFixedDocument document = new PDFFixedDocument(sourceFile.getPath());
        FontDeduper.deduplicateDocument(document);
        ImageDeduper.deduplicateDocument(document);
        ColorSpaceDeduper.deduplicateDocument(document);
        ResourceDeduplicator.deduplicatePageResources(document);
        File deduplicated = temp(".pdf");
        document.save(deduplicated.getPath());

        // Dropping nine of the ten images and fonts must bring the file under a third of the
        // source size.
        assertTrue(deduplicated.length() < sourceFile.length() / 3);
        // pdfimages -list has two header lines, and column index 10 is each image's object number,
        // so all ten pages must name one object.
        assertEquals(1, run("pdfimages", "-list", deduplicated.getPath()).lines().skip(2).map(l -> l.trim().split(" +")[10]).distinct().count());
        // After pdffonts' two header lines, the font rows must collapse to one distinct line.
        assertEquals(1, run("pdffonts", deduplicated.getPath()).lines().skip(2).distinct().count());
        assertArrayEquals(render(plain), render(deduplicated));
    }

    /// The pages of the file rendered in gray, one after the other.
    private static byte[] render(File pdf) throws Exception
    {
        File dir = Files.createTempDirectory("dedup").toFile();
        // pdftoppm writes one gray .pgm per page, under prefix p in a fresh directory, at 36 dpi.
        run("pdftoppm", "-r", "36", "-gray", pdf.getPath(), new File(dir, "p").getPath());
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        // The page files are joined into one byte array and deleted, then the directory is
        // removed.
        for (File page : dir.listFiles((d, name) -> name.endsWith(".pgm")))
        {
            pixels.write(Files.readAllBytes(page.toPath()));
            page.delete();
        }
        dir.delete();
        return pixels.toByteArray();
    }

    @Test
    public void draftBadgeShowsItsTextAndIsAsWideAsMeasured() throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument();
        PDFPage page = document.getPages().add();
        PDFFormXObject badge = TextBadge.createBadge("DRAFT", new PDFRgbColor(255, 0, 0), 0.5);
        PDFSize size = TextBadge.measureBadge("DRAFT");
        // The canvas y counts from the top of the page, so the pdftotext box below lies between
        // 100 and 144.
        page.getCanvas().drawFormXObject(badge, 100, 100, badge.getWidth(), badge.getHeight());
        File file = temp(".pdf");
        document.save(file.getPath());

        // Upright text lies inside the badge, 100 to 144 from the top of the page.
        String word = run("pdftotext", "-bbox", file.getPath(), "-").replaceAll("(?s).*<word (.*)>DRAFT</word>.*", "$1");
        // The numbers of the word element holding DRAFT are xMin, yMin, xMax and yMax, so box[0]
        // is the left edge and box[1] and box[3] are the top and bottom.
        double[] box = java.util.regex.Pattern.compile("[0-9.]+").matcher(word).results().mapToDouble(m -> Double.parseDouble(m.group())).toArray();
        assertEquals(110, box[0], 0.01);
        assertTrue(word, box[1] > 100 && box[3] < 144);
        assertEquals(44, size.getHeight(), 0);
        // Helvetica "DRAFT" at 24 points is 79.992 wide, plus a margin of 10 on each side.
        assertEquals(99.992, size.getWidth(), 1e-9);
        File prefix = temp("");
        // One row at y = 122, across the middle of the badge, over the full 612 width at 72 dpi,
        // so one pixel is one point.
        run("pdftoppm", "-r", "72", "-gray", "-singlefile", "-x", "0", "-y", "122", "-W", "612", "-H", "1", file.getPath(), prefix.getPath());
        byte[] row = Files.readAllBytes(new File(prefix.getPath() + ".pgm").toPath());
        int first = -1, last = -1;
        for (int x = 0; x < 612; x++)
            if ((row[row.length - 612 + x] & 0xFF) < 250)
            {
                if (first < 0)
                    first = x;
                last = x;
            }
        assertEquals(100, first);
        // The last dark pixel plus one is the right edge and must match 100 + 99.992 within one
        // pixel.
        assertEquals(100 + size.getWidth(), last + 1, 1);
    }
}
