/*
 * Checks the decoding filters through a stream's /Filter and /DecodeParms entries, and several
 * encoders by round trip. decode builds a PDFCosStream from raw bytes, a filter name or array, and
 * optional parameters, then reads back getDecodedStream. deflate and parms build the inputs for
 * the flate predictor cases. The LZW and CCITT cases feed the output of an encoder back through
 * the matching decoder.
 */
package com.evnotor.pdf4java.core.filters;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosBoolean;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.filters.internal.CcittEncoder;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterOutputStream;

import static org.junit.Assert.assertArrayEquals;

/// The stream filters as a stream's /Filter and /DecodeParms select them.
public class PDFFilterTest
{
    private static PDFBlockStream block(byte[] data)
    {
        return new PDFBlockStream(data);
    }

    /**
     * filter may be a single name or an array of names; a null parms leaves /DecodeParms out.
     */
    private static byte[] decode(byte[] data, PDFCosObject filter, PDFCosDictionary parms)
    {
        PDFCosStream stream = new PDFCosStream();
        stream.setStream(data);
        stream.put(PDFCosNames.Filter, filter);
        if (parms != null)
        {
            stream.put(new PDFCosName("/DecodeParms"), parms);
        }
        return stream.getDecodedStream().toArray();
    }

    private static byte[] deflate(byte[] data) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(out))
        {
            z.write(data);
        }
        return out.toByteArray();
    }

    /**
     * Only Predictor and Columns are set, so any other parameter keeps its default (one 8-bit
     * component per pixel for the plain cases).
     */
    private static PDFCosDictionary parms(int predictor, int columns)
    {
        PDFCosDictionary parms = new PDFCosDictionary();
        parms.put(PDFCosNames.Predictor, new PDFCosNumber(predictor));
        parms.put(PDFCosNames.Columns, new PDFCosNumber(columns));
        return parms;
    }

    @Test
    public void flateWithPngAndTiffPredictors() throws Exception
    {
        byte[] rows = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
        // one row each of Sub, Up, Average and Paeth, worked out by hand
        byte[] png = { 1, 1, 1, 1, 2, 3, 3, 3, 3, 5, 2, 2, 4, 3, 1, 1 };
        // With predictor 15 each row of 3 bytes is preceded by its own tag. The Average row (tag
        // 3, bytes 5,2,2 over the row 4,5,6 above) gives 5+(0+4)/2=7, 2+(7+5)/2=8 and 2+(8+6)/2=9.
        // The Paeth row gives 3+7=10, 3+7=10, then 1+10=11 and 1+11=12.
        assertArrayEquals(rows, decode(deflate(png), PDFCosNames.FlateDecode, parms(15, 3)));
        // a short last row keeps only its own bytes
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, decode(deflate(new byte[] { 1, 1, 1, 1, 2, 3, 3 }), PDFCosNames.FlateDecode, parms(12, 3)));
        // TIFF predictor 2 adds each byte to its left neighbour within the row, so 4,1,1 gives
        // 4,5,6.
        byte[] tiff = { 1, 1, 1, 4, 1, 1, 7, 1, 1, 10, 1, 1 };
        assertArrayEquals(rows, decode(deflate(tiff), PDFCosNames.FlateDecode, parms(2, 3)));
        PDFCosDictionary parms16 = parms(2, 2);
        parms16.put(PDFCosNames.BitsPerComponent, new PDFCosNumber(16));
        // With 16-bit samples and 2 columns, the second sample is 0x0102 + 0x0102 = 0x0204,
        // written as bytes 2 and 4.
        assertArrayEquals(new byte[] { 1, 2, 2, 4 }, decode(deflate(new byte[] { 1, 2, 1, 2 }), PDFCosNames.FlateDecode, parms16));
        // Round trip through the encoder and decoder without a stream dictionary.
        assertArrayEquals(rows, PDFFilter.flateDecode(PDFFilter.flateEncode(block(rows))).toArray());
    }

    /// A row that starts black and changes at every pixel has one change more than it has pixels.
    @Test
    public void faxRowChangingAtEveryPixel()
    {
        // 0xA8 is 10101000: five pixels alternating from black (BlackIs1), then three padding
        // bits, in each of the two rows.
        byte[] rows = { (byte) 0xA8, (byte) 0xA8 };
        PDFCosDictionary parms = new PDFCosDictionary();
        // A negative K selects pure two-dimensional (Group 4) coding.
        parms.put(PDFCosNames.K, new PDFCosNumber(-1));
        parms.put(PDFCosNames.Columns, new PDFCosNumber(5));
        parms.put(PDFCosNames.BlackIs1, new PDFCosBoolean(true));
        // The rows are encoded with the library's own encoder and must decode back exactly.
        byte[] g4 = new CcittEncoder(5, 2, new PDFBlockStream(rows), true).encode().toArray();
        assertArrayEquals(rows, decode(g4, new PDFCosName("/CCITTFaxDecode"), parms));
    }

    @Test
    public void lzwDecodesAndEncodes()
    {
        // the example of the PDF specification (7.4.4.2)
        byte[] text = { 45, 45, 45, 45, 45, 65, 45, 45, 45, 66 };
        // Nine-bit codes packed into bytes; the encoder must produce exactly these bytes, not
        // merely some decodable stream.
        byte[] code = { (byte) 0x80, 0x0B, 0x60, 0x50, 0x22, 0x0C, 0x0C, (byte) 0x85, 0x01 };
        assertArrayEquals(text, decode(code, new PDFCosName("/LZWDecode"), null));
        PDFBlockStream out = new PDFBlockStream();
        PDFFilter.lzwEncode(block(text), out);
        assertArrayEquals(code, out.toArray());

        // long enough input to grow the code width past 9 bits and to reset the table
        byte[] data = new byte[20000];
        for (int i = 0; i < data.length; i++)
        {
            // The mixed formula keeps new strings appearing so the code table keeps filling.
            data[i] = (byte) ((i * 7 + i / 13) % 251);
        }
        out = new PDFBlockStream();
        PDFFilter.lzwEncode(block(data), out);
        assertArrayEquals(data, decode(out.toArray(), new PDFCosName("/LZWDecode"), null));
    }

    @Test
    public void asciiAndRunLengthFiltersInAChain()
    {
        byte[] hello = "Hello".getBytes(StandardCharsets.US_ASCII);
        // Whitespace and both letter cases are accepted, and '>' ends the data.
        assertArrayEquals(hello, decode("48 65 6c\n6C 6F>".getBytes(StandardCharsets.US_ASCII), new PDFCosName("/ASCIIHexDecode"), null));
        // An odd number of digits is completed with 0, so the final 3 becomes 0x30; /AHx is the
        // short name.
        assertArrayEquals(new byte[] { 0x12, 0x30 }, decode("123>".getBytes(StandardCharsets.US_ASCII), new PDFCosName("/AHx"), null));
        // 'z' stands for four zero bytes, and '~>' ends the data.
        assertArrayEquals("Man is d\0\0\0\0".getBytes(StandardCharsets.US_ASCII),
                decode("9jqo^BlbD-z~>".getBytes(StandardCharsets.US_ASCII), new PDFCosName("/ASCII85Decode"), null));
        // run length: 3 literal bytes, then 'z' repeated 4 times, then EOD
        byte[] rle = { 2, 'a', 'b', 'c', (byte) 253, 'z', (byte) 128 };
        // A length byte of 2 copies the next 3 bytes, 253 repeats the next byte 257-253 = 4 times,
        // and 128 ends the data.
        assertArrayEquals("abczzzz".getBytes(StandardCharsets.US_ASCII), decode(rle, new PDFCosName("/RunLengthDecode"), null));
        // ASCIIHex over RunLength
        PDFCosArray chain = new PDFCosArray();
        // Filters apply in array order. The hex digits decode to the run-length bytes used above,
        // which /RL, the short name of RunLengthDecode, then expands.
        chain.add(new PDFCosName("/ASCIIHexDecode"));
        chain.add(new PDFCosName("/RL"));
        assertArrayEquals("abczzzz".getBytes(StandardCharsets.US_ASCII),
                decode("02616263FD7A80>".getBytes(StandardCharsets.US_ASCII), chain, null));
    }
}
