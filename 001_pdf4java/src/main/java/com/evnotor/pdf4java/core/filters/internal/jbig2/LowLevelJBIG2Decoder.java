/*
 * Decodes JBIG2 data with the PDFBox JBIG2 ImageIO reader and writes the first page as packed
 * 1-bit rows, most significant bit first. Both public decode methods go through decodeTo: one
 * collects the rows in a new block stream and rewinds it, the other writes them straight into the
 * caller's image stream. An optional JBIG2Globals stream taken from parms is parsed and attached
 * to the reader before the page is read. Any IOException or runtime failure becomes a
 * PDFException, and the reader and image input streams are released whether decoding succeeds or
 * fails.
 */
package com.evnotor.pdf4java.core.filters.internal.jbig2;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.exceptions.PDFException;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.core.io.internal.PDFImageStream;
import com.evnotor.pdf4java.core.io.internal.PDFStream;
import org.apache.pdfbox.jbig2.JBIG2ImageReader;
import org.apache.pdfbox.jbig2.JBIG2ImageReaderSpi;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.IOException;

/// JBIG2 decoder.
///
public class LowLevelJBIG2Decoder
{
    private final PDFCosDictionary parms;

    /// Creates a decoder with the given decode parameters (JBIG2Globals; may be null).
    ///
    public LowLevelJBIG2Decoder(PDFCosDictionary parms)
    {
        this.parms = parms;
    }

    public PDFCosDictionary getParms()
    {
        return parms;
    }

    /// Decodes input from its position to the end.
    ///
    public PDFStream decode(PDFStream input)
    {
        PDFBlockStream output = new PDFBlockStream();
        decodeTo(input, output);
        // Rewinds so the caller reads the decoded rows from their start.
        output.setPosition(0);
        return output;
    }

    /// Decodes input from its position to the end into output.
    ///
    public void decode(PDFStream input, PDFImageStream output)
    {
        decodeTo(input, output);
    }

    /// Writes the rows of the first page, packed 1 bit a pixel, 0 for black: the reader's raster
    /// already holds 0 for black.
    private void decodeTo(PDFStream input, PDFStream output)
    {
        // Copies everything from the current position to the end, since the reader works on an
        // in-memory byte stream.
        byte[] data = new byte[(int) (input.getLength() - input.getPosition())];
        input.read(data, 0, data.length);
        JBIG2ImageReader reader = null;
        ImageInputStream globalsStream = null;
        ImageInputStream dataStream = null;
        try
        {
            reader = new JBIG2ImageReader(new JBIG2ImageReaderSpi());
            // With null parms or no JBIG2Globals entry the page is decoded without globals.
            PDFCosStream globals = parms != null ? parms.getAsCosStream(PDFCosNames.getMatchingName("/JBIG2Globals"), null) : null;
            if (globals != null)
            {
                globalsStream = ImageIO.createImageInputStream(
                    new ByteArrayInputStream(globals.getDecodedStream().toArray()));
                // The globals are parsed and attached before the page data is set as input and
                // read.
                reader.setGlobals(reader.processGlobals(globalsStream));
            }
            dataStream = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
            reader.setInput(dataStream);
            Raster raster = reader.readRaster(0, reader.getDefaultReadParam());
            int w = raster.getWidth();
            // Rows are padded to whole bytes: a width of 10 gives 2 bytes, with the last 6 bits
            // left 0.
            byte[] row = new byte[(w + 7) / 8];
            int[] samples = new int[w];
            for (int y = 0; y < raster.getHeight(); y++)
            {
                raster.getSamples(0, y, w, 1, 0, samples);
                // Bits are only ever OR'ed in, so each row starts cleared.
                java.util.Arrays.fill(row, (byte) 0);
                for (int x = 0; x < w; x++)
                {
                    // A nonzero sample sets its bit: x = 10 lands in byte 1 with mask 0x80 >> 2 =
                    // 0x20.
                    if (samples[x] != 0)
                        row[x >> 3] |= (byte) (0x80 >> (x & 7));
                }
                output.write(row, 0, row.length);
            }
        }
        catch (IOException | RuntimeException e)
        {
            throw new PDFException("Invalid JBIG2 data.", e);
        }
        finally
        {
            // Runs on success and on failure; the streams may still be null if the failure came
            // before they were created.
            if (reader != null)
                reader.dispose();
            closeQuietly(globalsStream);
            closeQuietly(dataStream);
        }
    }

    /**
     * A failed close is ignored so that it cannot replace the exception that is already being
     * thrown.
     */
    private static void closeQuietly(ImageInputStream stream)
    {
        if (stream == null)
            return;
        try
        {
            stream.close();
        }
        catch (IOException e)
        {
            // nothing more to release
        }
    }
}
