package com.evnotor.pdf4java.core.filters.internal.jpx;

import com.evnotor.pdf4java.core.exceptions.PDFException;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.core.io.internal.PDFImageStream;
import com.evnotor.pdf4java.core.io.internal.PDFStream;
import com.github.jaiimageio.jpeg2000.impl.J2KImageReader;
import com.github.jaiimageio.jpeg2000.impl.J2KImageReaderSpi;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.IOException;

/// JPEG 2000 (JPXDecode) decoder. The samples are written interleaved, 8 bits each.
///
public class JPXDecoder
{
    public JPXDecoder()
    {
    }

    /// Decodes input from its position to the end.
    ///
    /// @param width Receives the width of the image.
    /// @param height Receives the height of the image.
    public PDFStream decode(PDFStream input, int[] width, int[] height)
    {
        Raster raster = read(input, width, height);
        PDFBlockStream output = new PDFBlockStream();
        writeSamples(raster, output);
        output.setPosition(0);
        return output;
    }

    /// Decodes input from its position to the end into output, which is allocated to the image size.
    ///
    public void decode(PDFStream input, PDFImageStream output, int[] width, int[] height)
    {
        Raster raster = read(input, width, height);
        output.allocate(raster.getWidth() * raster.getNumBands(), raster.getHeight());
        writeSamples(raster, output);
        output.setPosition(0);
    }

    private static Raster read(PDFStream input, int[] width, int[] height)
    {
        byte[] data = new byte[(int) (input.getLength() - input.getPosition())];
        input.read(data, 0, data.length);
        try
        {
            J2KImageReader reader = new J2KImageReader(new J2KImageReaderSpi());
            try (ImageInputStream stream = ImageIO.createImageInputStream(new ByteArrayInputStream(data)))
            {
                reader.setInput(stream);
                Raster raster = reader.read(0, null).getRaster();
                width[0] = raster.getWidth();
                height[0] = raster.getHeight();
                return raster;
            }
            finally
            {
                reader.dispose();
            }
        }
        catch (IOException | RuntimeException e)
        {
            throw new PDFException("Invalid JPEG 2000 data.", e);
        }
    }

    /// Writes the rows, components interleaved, each sample scaled to 8 bits.
    private static void writeSamples(Raster raster, PDFStream output)
    {
        int w = raster.getWidth();
        int bands = raster.getNumBands();
        int[] samples = new int[w * bands];
        byte[] row = new byte[w * bands];
        for (int y = 0; y < raster.getHeight(); y++)
        {
            raster.getPixels(raster.getMinX(), raster.getMinY() + y, w, 1, samples);
            for (int i = 0; i < samples.length; i++)
            {
                int bits = raster.getSampleModel().getSampleSize(i % bands);
                row[i] = (byte) (bits > 8 ? samples[i] >> (bits - 8) : samples[i] * 255 / ((1 << bits) - 1));
            }
            output.write(row, 0, row.length);
        }
    }
}
