/*
 * Decodes baseline and progressive JPEG data from a Stream into 8-bit samples, one value per
 * component per pixel, and hands them out in raster order. decode parses marker segments up to the
 * first scan header. A baseline scan that holds every component is then decoded lazily, one MCU
 * row at a time into pixelRows, as readPixel, readPixelBytes or writePixels pull samples. Every
 * other case decodes all scans into whole-image componentPlanes, which renderBlocks turns into
 * samples in place. The reading methods share one cursor, and all entropy decoding shares one bit
 * buffer and restart state, so decode must succeed before any pixel is read.
 */
package com.evnotor.pdf4java.graphics.images.jpeg;

import com.evnotor.pdf4java.core.io.MemoryStream;
import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.core.io.internal.PDFImageStream;
import com.evnotor.pdf4java.graphics.colors.PDFColorUtility;
import com.evnotor.pdf4java.internal.imaging.tiff.IfdEntry;
import com.evnotor.pdf4java.internal.imaging.tiff.TiffImage;
import com.evnotor.pdf4java.internal.imaging.tiff.TiffReader;
import com.evnotor.pdf4java.internal.imaging.tiff.TiffTag;

/**
 * Holds the whole decoding state in instance fields, so one instance serves one stream, and its
 * calls must run one after another. decode clears the header flags and table counts but keeps the
 * table contents and colorTransform from earlier calls.
 */
public class JpegDecoder {
    /**
     * Frame components in frame order, filled by the frame readers. Only the first numComponents
     * entries are valid, and each entry carries its own DC predictor, which is kept across the
     * blocks of a scan.
     */
    private Component[] components = new Component[4];
    
    /**
     * Describes the most recent scan header. readScanHeader overwrites it for every scan, so the
     * block decoders always use the current scan's table indices, spectral range and bit
     * positions.
     */
    private ScanHeader scan = new ScanHeader();
    
    private int width;
    
    private int height;
    
    /**
     * A value of -1 means decode chooses the transform itself. An Adobe segment can preset it.
     * When it is 0, samples pass through unchanged; any other value makes 3- and 4-component
     * images go through the YCbCr conversion.
     */
    private int colorTransform;
    
    private boolean jfif;
    
    private boolean adobe;
    
    /**
     * Number of MCUs between restart markers, as read by readRestartInterval. A value of 0 turns
     * restart handling off.
     */
    private int restartInterval;
    
    /**
     * Four 64-entry tables. readQuantTables stores them in natural row-major order through zigzag,
     * so inverseDct can multiply entry by entry against coefficients that are stored the same way.
     */
    private short[][] quantTables = new short[4][];
    
    private int quantTableCount;
    
    private HuffmanTable[] dcTables = new HuffmanTable[4];
    
    private HuffmanTable[] acTables = new HuffmanTable[4];
    
    private int dcTableCount;
    
    private int acTableCount;
    
    /**
     * Pixel size of one MCU: 8 times the largest sampling factor of any component. With
     * isValidComponent limiting factors to 1..4, it is at most 32, which matches the 32 row slots
     * in pixelRows.
     */
    private int mcuWidth;
    
    private int mcuHeight;
    
    /**
     * Image width rounded up to a whole number of MCUs. It is the row length of every pixelRows
     * buffer and every componentPlanes row. For example, width 100 with mcuWidth 16 gives (100 +
     * 15) / 16 * 16 = 112.
     */
    private int stride;
    
    /**
     * Image height rounded up to a whole number of MCUs, used only by the whole-image path. This
     * lets renderBlocks process complete MCUs at the bottom edge.
     */
    private int paddedHeight;
    
    /**
     * For each component, up to 32 row arrays. Together they hold one decoded MCU row in the
     * interleaved baseline path. Only the first mcuHeight slots are allocated, by decode.
     */
    private int[][][] pixelRows = new int[4][][];
    
    /**
     * One stride-by-paddedHeight array per component. While scans are read, it holds quantized DCT
     * coefficients. After renderBlocks, it holds final 0..255 samples at their pixel positions.
     */
    private int[][] componentPlanes = new int[4][];
    
    private boolean progressive;
    
    private boolean interleaved;
    
    private int numComponents;
    
    private int orientation;
    
    /**
     * Together with column and row, this is the read cursor: the component, column and image row
     * of the next sample to be returned.
     */
    private int componentIndex;
    
    private int column;
    
    private int row;
    
    /**
     * Row inside the buffered MCU row. Once it reaches mcuHeight, the buffered row is used up and
     * the next read must decode another MCU row.
     */
    private int bufferRow;
    
    /**
     * Counts the MCUs left before the next restart marker is due. resetDecoderState reloads it
     * from restartInterval.
     */
    private int restartCountdown;
    
    /**
     * Restart markers are expected in sequence from 208 through 215, wrapping back to 208 after
     * 215.
     */
    private int expectedRestartMarker;
    
    /**
     * Number of further blocks in the current progressive AC band that receive no new
     * coefficients, only correction bits. It carries over from one block call to the next.
     */
    private int eobRun;
    
    /**
     * The last byte taken from the entropy-coded data. bitsLeft counts how many of its bits, from
     * the most significant down, have not yet been consumed.
     */
    private int bitBuffer;
    
    private int bitsLeft;
    
    private Stream input;
    
    private boolean cmykOutput;
    
    // Constants for IDCT computation
    private int cos1 = 4017; // ~ 4096*cos(1*pi/16)
    
    /**
     * These are scaled by 4096. inverseDct either shifts their products right by 12, or by 8 where
     * the operand carries 4 extra fraction bits.
     */
    private int cos7 = 799; // ~ 4096*cos(7*pi/16)
    
    private int cos3 = 3406; // ~ 4096*cos(3*pi/16)
    
    private int cos5 = 2276; // ~ 4096*cos(5*pi/16)
    
    private int cos6 = 1567; // ~ 4096*cos(6*pi/16)
    
    private int cos2 = 3784; // ~ 4096*cos(2*pi/16)
    
    private int sqrt2 = 5793; // ~ 4096*sqrt(2)
    
    private int cos4 = 2896; // ~ 4096*cos(4*pi/16)
    
    // Constants for color conversion
    private int crToRed = 91881; // ~ 65536*1.402
    
    private int cbToGreen = -22553; // ~ 65536*-0.344136
    
    private int crToGreen = -46802; // ~ 65536*-0.714136
    
    private int cbToBlue = 116130; // ~ 65536*1.772
    
    /**
     * rangeLimit is indexed at value plus this offset. This maps inputs from -256 to 511 onto the
     * 768 entries, clamped to 0..255. For example, -20 reads index 236, which gives 0, and 300
     * reads index 556, which gives 255.
     */
    private int rangeLimitOffset = 256;
    
    private int[] rangeLimit = new int[768];
    
    /**
     * This is an instance field that starts at 0, so every new decoder fills its own clamping
     * table once in the constructor.
     */
    private int rangeTableReady = 0;
    
    /**
     * Maps a position in coded coefficient order to a row-major index inside the 8x8 block. For
     * example, coded position 2 maps to index 8, which is row 1, column 0.
     */
    private static int[] zigzag = { 0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5, 12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6,
            7, 14, 21, 28, 35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51, 58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47,
            55, 62, 63 };
    
    /**
     * Only prepares fixed-size tables and the clamping table; the stream is not read until decode.
     * Row buffers and planes are allocated later, when decode knows the image size.
     */
    public JpegDecoder(Stream input) {
        this.input = input;
        this.colorTransform = -1; // auto
        this.interleaved = false;
        this.progressive = false;
        this.height = 0;
        this.width = 0;
        this.orientation = 1;
        this.mcuHeight = 0;
        this.mcuWidth = 0;
        this.numComponents = 0;
        this.componentIndex = 0;
        this.bufferRow = 0;
        this.row = 0;
        this.column = 0;
        pixelRows[0] = new int[32][];
        pixelRows[1] = new int[32][];
        pixelRows[2] = new int[32][];
        pixelRows[3] = new int[32][];
        this.quantTables[0] = new short[64];
        this.quantTables[1] = new short[64];
        this.quantTables[2] = new short[64];
        this.quantTables[3] = new short[64];
        this.dcTables[0] = new HuffmanTable();
        this.dcTables[1] = new HuffmanTable();
        this.dcTables[2] = new HuffmanTable();
        this.dcTables[3] = new HuffmanTable();
        this.acTables[0] = new HuffmanTable();
        this.acTables[1] = new HuffmanTable();
        this.acTables[2] = new HuffmanTable();
        this.acTables[3] = new HuffmanTable();
        
        // Clears every buffer slot, so clearBuffers and decode start from the same empty state.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 32; j++) {
                this.pixelRows[i][j] = null;
            }
            
            this.componentPlanes[i] = null;
        }
        // Fills the clamping table. Entries for -256..-1 hold 0, entries for 0..255 hold the value
        // itself, and entries for 256..511 hold 255.
        if (this.rangeTableReady == 0) {
            for (int i = -256; i < 0; i++) {
                this.rangeLimit[this.rangeLimitOffset + i] = 0;
            }
            for (int i = 0; i < 256; i++) {
                this.rangeLimit[this.rangeLimitOffset + i] = i;
            }
            for (int i = 256; i < 512; i++) {
                this.rangeLimit[this.rangeLimitOffset + i] = 255;
            }
            this.rangeTableReady = 1;
        }
    }
    
    public int getWidth() {
        return width;
    }
    
    public int getHeight() {
        return height;
    }
    
    public int getNumComponents() {
        return numComponents;
    }
    
    public int getOrientation() {
        return orientation;
    }
    
    public boolean isAdobe() {
        return adobe;
    }
    
    /**
     * Returns false when the headers up to the first scan cannot be parsed, or when the
     * whole-image buffers would need more than Integer.MAX_VALUE entries. In both cases row is set
     * to height, so later reads return nothing. isCmykColorMap is kept for writePixels. A
     * non-negative x replaces the frame height. A y other than -1 picks the colour transform for
     * three-component, non-JFIF images when no Adobe segment has set one.
     */
    public boolean decode(boolean isCmykColorMap, int x, int y) {
        this.cmykOutput = isCmykColorMap;
        // initialize decoder
        this.interleaved = false;
        this.progressive = false;
        this.height = 0;
        this.width = 0;
        this.numComponents = 0;
        this.jfif = false;
        this.adobe = false;
        this.restartInterval = 0;
        this.quantTableCount = 0;
        this.dcTableCount = 0;
        this.acTableCount = 0;
        
        // readHeaders stops right after the first scan header, so the stream is now at that scan's
        // entropy-coded data.
        if (!readHeaders()) {
            this.row = this.height;
            return false;
        }
        
        // From here on, the replaced height limits both the rows decoded and the rows handed out.
        if (x >= 0) {
            this.height = x;
        }
        
        // if only 1 component, set sampling to (1, 1)
        if (this.numComponents == 1) {
            Component component = components[0];
            components[0].verticalSampling = 1;
            component.horizontalSampling = 1;
        }
        
        // calculate MCU size
        this.mcuWidth = this.components[0].horizontalSampling;
        this.mcuHeight = this.components[0].verticalSampling;
        for (int i = 1; i < this.numComponents; i++) {
            if (this.components[i].horizontalSampling > this.mcuWidth) {
                this.mcuWidth = this.components[i].horizontalSampling;
            }
            if (this.components[i].verticalSampling > this.mcuHeight) {
                this.mcuHeight = this.components[i].verticalSampling;
            }
        }
        this.mcuWidth *= 8;
        this.mcuHeight *= 8;
        
        // decide color transform
        if (this.colorTransform == -1) {
            if (this.numComponents == 3) {
                if (this.jfif) {
                    this.colorTransform = 1;
                }
                else if (y != -1) {
                    this.colorTransform = y;
                }
                else if (this.components[0].componentId == 82 && this.components[1].componentId == 71
                        && this.components[2].componentId == 66) {
                    this.colorTransform = 0;
                }
                else {
                    this.colorTransform = 1;
                }
            }
            else {
                this.colorTransform = 0;
            }
        }
        
        // A sequential scan that holds every component can be decoded in stream order while pixels
        // are consumed, so only one MCU row of buffers is needed.
        if (!this.progressive && this.interleaved) {
            // create space for interleaved row
            this.stride = (this.width + this.mcuWidth - 1) / this.mcuWidth * this.mcuWidth;
            for (int i = 0; i < this.numComponents; i++) {
                for (int j = 0; j < this.mcuHeight; j++) {
                    this.pixelRows[i][j] = new int[this.stride];
                }
            }
            // reset decoder state
            this.componentIndex = 0;
            this.column = 0;
            this.row = 0;
            // Setting this to mcuHeight marks the buffer as used up, so the first read triggers
            // decodeInterleavedRow.
            this.bufferRow = this.mcuHeight;
            this.expectedRestartMarker = 208;
            resetDecoderState();
        }
        else {
            // create space for entire image
            this.stride = (this.width + this.mcuWidth - 1) / this.mcuWidth * this.mcuWidth;
            this.paddedHeight = (this.height + this.mcuHeight - 1) / this.mcuHeight * this.mcuHeight;
            // The product is checked as a long, because an int multiplication could wrap into a
            // small or negative array size.
            if (this.stride < 0 || this.paddedHeight < 0 || (long) this.stride * this.paddedHeight > Integer.MAX_VALUE) {
                this.row = this.height;
                return false;
            }
            for (int i = 0; i < this.numComponents; i++) {
                this.componentPlanes[i] = new int[this.stride * this.paddedHeight];
            }
            // read and decode scans
            do {
                // reset decoder state
                this.expectedRestartMarker = 208;
                resetDecoderState();
                
                // decode the scan
                decodeScanIntoPlanes();
            }
            while (readHeaders());
            
            // Only now are coefficients turned into samples, because a progressive block is
            // complete only after every scan has been read.
            renderBlocks();
            // reset decoder state
            this.componentIndex = 0;
            this.column = 0;
            this.row = 0;
        }
        return true;
    }
    
    /**
     * Requires a successful decode. When iscmyk is true, stream must be a PDFImageStream, and
     * pixels are written as three bytes each into its first strip. Otherwise, each image row is
     * packed at size bytes per pixel and written with one write call per row.
     */
    public void writePixels(Stream stream, boolean iscmyk) {
        byte[] pixels = new byte[4];
        int size = numComponents == 3 && cmykOutput ? 4 : numComponents;
        if (iscmyk) {
            byte[] strips = ((PDFImageStream) stream).getStrips()[0];
            byte[] rgB = new byte[size];
            // Each of the four bytes is scaled to 0..1, converted by
            // PDFColorUtility.convertCmykToRgb, and scaled back with rounding. For example, a
            // channel of 1.0 becomes (int) (255 + 0.5) = 255.
            if (cmykOutput) {
                int cur_x = 0, curx2 = 0, loop = 0;
                double[] regB = new double[3];
                double[] doubles = new double[4];
                for (int i = 0; i < width * height; ++i) {
                    readPixelBytes(rgB, 0);
                    doubles[0] = (rgB[0] & 0xff) / 255.0;
                    doubles[1] = (rgB[1] & 0xff) / 255.0;
                    doubles[2] = (rgB[2] & 0xff) / 255.0;
                    doubles[3] = (rgB[3] & 0xff) / 255.0;
                    PDFColorUtility.convertCmykToRgb(doubles, 0, regB);
                    byte r = (byte) (int) ((regB[0] * 255) + 0.5);
                    byte g = (byte) (int) ((regB[1] * 255) + 0.5);
                    byte b = (byte) (int) ((regB[2] * 255) + 0.5);
                    strips[curx2 + (3 * i)] = r;
                    strips[curx2 + (3 * i) + 1] = g;
                    strips[curx2 + (3 * i) + 2] = b;
                }
            }
            else {
                // Copies the first three bytes of each pixel unchanged into the strip.
                for (int i = 0; i < width * height; ++i) {
                    readPixelBytes(rgB, 0);
                    strips[3 * i] = rgB[0];
                    strips[3 * i + 1] = rgB[1];
                    strips[3 * i + 2] = rgB[2];
                }
            }
        }
        else {
            byte[] rgB = new byte[size * width];
            // b restarts at 0 for each row, so every pixel of a row lands at a multiple of size
            // within rgB.
            for (int i = 0, b = 0; i < height; ++i, b = 0) {
                for (int c = 0; c < width; ++c) {
                    readPixelBytes(rgB, b);
                    b += size;
                }
                stream.write(rgB, 0, rgB.length);
            }
        }
    }
    
    /**
     * Drops every row buffer and plane, so the memory can be reclaimed. A later decode allocates
     * them again.
     */
    public void clearBuffers() {
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 32; j++) {
                this.pixelRows[i][j] = null;
            }
            
            this.componentPlanes[i] = null;
        }
    }
    
    /**
     * Returns one component sample per call. It steps through all components of a pixel, then
     * across columns, then down rows, and returns -1 once every row has been read or decoding
     * fails. For example, with three components, the first three calls return components 0, 1 and
     * 2 of pixel (0, 0).
     */
    public int readPixel() {
        if (row >= height)
            return -1;
        
        int result;
        if (!progressive && interleaved) {
            if (bufferRow >= mcuHeight) {
                if (!decodeInterleavedRow()) {
                    row = height;
                    return -1;
                }
                // reset decoder state
                componentIndex = 0;
                column = 0;
                bufferRow = 0;
            }
            // read pixel from buffered row
            result = pixelRows[componentIndex][bufferRow][column];
            // advance to next component/pixel
            componentIndex++;
            if (componentIndex == numComponents) {
                componentIndex = 0;
                column++;
                // Finishing a row also moves to the next buffered row. After the last image row,
                // checkEoi consumes the end marker, and its result is ignored.
                if (column == width) {
                    column = 0;
                    row++;
                    bufferRow++;
                    if (row == height)
                        checkEoi();
                }
            }
        }
        else {
            // read pixel from decoded planes
            result = componentPlanes[componentIndex][row * stride + column];
            // advance to next component/pixel
            componentIndex++;
            if (componentIndex == numComponents) {
                componentIndex = 0;
                column++;
                if (column == width) {
                    column = 0;
                    row++;
                }
            }
        }
        return result;
    }
    
    /**
     * Writes every component of the next pixel into buffer starting at index y, then moves to the
     * next pixel. Past the last row it returns without writing, so buffer keeps its old contents.
     * The byte cast keeps the low 8 bits, which leaves samples of 0..255 unchanged.
     */
    public void readPixelBytes(byte[] buffer, int y) {
        if (row >= height)
            return;
        if (!progressive && interleaved) {
            if (bufferRow >= mcuHeight) {
                if (!decodeInterleavedRow()) {
                    row = height;
                    return;
                }
                // reset decoder state
                componentIndex = 0;
                column = 0;
                bufferRow = 0;
            }
            // read pixels from buffered row
            for (int i = 0; i < numComponents; i++) {
                buffer[i + y] = (byte) pixelRows[i][bufferRow][column];
            }
            // advance to next component/pixel
            componentIndex = 0;
            column++;
            if (column == width) {
                column = 0;
                row++;
                bufferRow++;
                if (row == height)
                    checkEoi();
            }
        }
        else {
            // read pixels from decoded planes
            for (int i = 0; i < numComponents; i++) {
                buffer[i + y] = (byte) componentPlanes[i][row * stride + column];
            }
            // advance to next component/pixel
            componentIndex = 0;
            column++;
            if (column == width) {
                column = 0;
                row++;
            }
        }
    }
    
    /**
     * Returns the sample under the cursor without moving it. In the interleaved path this can
     * still decode the next MCU row when the buffer is used up.
     */
    private int peekPixel() {
        if (row >= height) {
            return -1;
        }
        if (!progressive && interleaved) {
            if (bufferRow >= mcuHeight) {
                if (!decodeInterleavedRow()) {
                    row = height;
                    return -1;
                }
                // reset decoder state
                componentIndex = 0;
                column = 0;
                bufferRow = 0;
            }
            // peek pixel from buffered row
            return pixelRows[componentIndex][bufferRow][column];
        }
        // peek pixel from decoded planes
        return componentPlanes[componentIndex][row * stride + column];
    }
    
    /**
     * Runs at the start of each scan and after each restart marker. Dropping the buffered bits
     * skips the padding of the last byte, because restart segments begin on a byte boundary. DC
     * predictors restart from 0, as the restart countdown and EOB run do.
     */
    private void resetDecoderState() {
        bitsLeft = 0;
        restartCountdown = restartInterval;
        for (int i = 0; i < numComponents; i++) {
            components[i].dcPredictor[0] = 0;
        }
        eobRun = 0;
    }
    
    /**
     * Decodes one full row of MCUs across the image into pixelRows. Each block goes through
     * Huffman decoding, then inverseDct, then is scaled up to the MCU grid, and the colour
     * transform runs last. Returns false when a restart marker is not the expected one or the
     * bitstream ends or is invalid, which stops all further reading.
     */
    private boolean decodeInterleavedRow() {
        int[] coefficients = new int[64];
        int[] samples = new int[64];
        for (int x = 0; x < width; x += mcuWidth) {
            // handle restarts
            if (restartInterval > 0 && restartCountdown == 0) {
                // When the countdown reaches 0, the next marker must be the next restart marker in
                // sequence; any other marker aborts the row.
                if (readMarker() != expectedRestartMarker)
                    return false;
                expectedRestartMarker++;
                if (expectedRestartMarker == 216) {
                    expectedRestartMarker = 208;
                }
                resetDecoderState();
            }
            
            // decode the MCU
            for (int i = 0; i < numComponents; i++) {
                int hs = components[i].horizontalSampling;
                int vs = components[i].verticalSampling;
                // div_x and div_y give the pixel area that one block of this component covers, and
                // blockWidth and blockHeight give how many times each sample is repeated. For
                // example, with a 16-pixel MCU, hs 1 gives div_x 16 and a repeat of 2, while hs 2
                // gives div_x 8, a repeat of 1, and two blocks across.
                int div_x = mcuWidth / hs;
                int div_y = mcuHeight / vs;
                int blockWidth = div_x / 8;
                int blockHeight = div_y / 8;
                
                // Blocks are read left to right, then top to bottom inside the MCU, in the order
                // an interleaved scan stores a component's hs * vs blocks.
                for (int y = 0; y < mcuHeight; y += div_y) {
                    for (int mh = 0; mh < mcuWidth; mh += div_x) {
                        if (!decodeBaselineBlock(dcTables[scan.dcTableIndex[i]], acTables[scan.acTableIndex[i]],
                                components[i].dcPredictor, coefficients))
                            return false;
                        
                        inverseDct(quantTables[components[i].quantTableId], coefficients, samples);
                        // The 1x1 and 2x2 repeats are unrolled. Every other ratio, such as 2x1,
                        // goes through the general loop below.
                        if (blockWidth == 1 && blockHeight == 1) {
                            for (int d = 0, srcOff = 0; d < 8; d++, srcOff += 8) {
                                int[] row = pixelRows[i][y + d];
                                row[x + mh + 0] = samples[srcOff];
                                row[x + mh + 1] = samples[srcOff + 1];
                                row[x + mh + 2] = samples[srcOff + 2];
                                row[x + mh + 3] = samples[srcOff + 3];
                                row[x + mh + 4] = samples[srcOff + 4];
                                row[x + mh + 5] = samples[srcOff + 5];
                                row[x + mh + 6] = samples[srcOff + 6];
                                row[x + mh + 7] = samples[srcOff + 7];
                            }
                        }
                        else if (blockWidth == 2 && blockHeight == 2) {
                            for (int d = 0, srcOff = 0; d < 16; d += 2, srcOff += 8) {
                                int[] rowUp = pixelRows[i][y + d];
                                int[] rowDown = pixelRows[i][y + d + 1];
                                rowUp[x + mh + 1] = rowUp[x + mh + 0] = rowDown[x + mh + 1] = rowDown[x + mh + 0] = samples[srcOff];
                                rowUp[x + mh + 3] = rowUp[x + mh + 2] = rowDown[x + mh + 3] = rowDown[x + mh + 2] = samples[srcOff + 1];
                                rowUp[x + mh + 5] = rowUp[x + mh + 4] = rowDown[x + mh + 5] = rowDown[x + mh + 4] = samples[srcOff + 2];
                                rowUp[x + mh + 7] = rowUp[x + mh + 6] = rowDown[x + mh + 7] = rowDown[x + mh + 6] = samples[srcOff + 3];
                                rowUp[x + mh + 9] = rowUp[x + mh + 8] = rowDown[x + mh + 9] = rowDown[x + mh + 8] = samples[srcOff + 4];
                                rowUp[x + mh + 11] = rowUp[x + mh + 10] = rowDown[x + mh + 11] = rowDown[x + mh + 10] = samples[srcOff + 5];
                                rowUp[x + mh + 13] = rowUp[x + mh + 12] = rowDown[x + mh + 13] = rowDown[x + mh + 12] = samples[srcOff + 6];
                                rowUp[x + mh + 15] = rowUp[x + mh + 14] = rowDown[x + mh + 15] = rowDown[x + mh + 14] = samples[srcOff + 7];
                            }
                        }
                        else {
                            // In the general case, each of the 64 samples fills a blockHeight by
                            // blockWidth patch of pixels.
                            for (int j = 0, rowOffset = 0, d = 0; d < 8; d++, rowOffset += blockHeight) {
                                for (int colOffset = 0, f = 0; f < 8; f++, colOffset += blockWidth) {
                                    int sample = samples[j++];
                                    for (int e = 0; e < blockHeight; e++) {
                                        for (int bx = 0; bx < blockWidth; bx++) {
                                            pixelRows[i][y + rowOffset + e][x + mh + colOffset + bx] = sample;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // handle restarts
            restartCountdown--;
            // convert YCbCr to RGB
            if (colorTransform != 0) {
                if (numComponents == 3) {
                    for (int y = 0; y < mcuHeight; y++) {
                        for (int xx = 0; xx < mcuWidth; xx++) {
                            int yp = pixelRows[0][y][x + xx];
                            int cb = pixelRows[1][y][x + xx] - 128;
                            int cr = pixelRows[2][y][x + xx] - 128;
                            int c = (yp << 16) + crToRed * cr + 32768 >> 16;
                            pixelRows[0][y][x + xx] = rangeLimit[rangeLimitOffset + c];
                            c = (yp << 16) + cbToGreen * cb + crToGreen * cr + 32768 >> 16;
                            pixelRows[1][y][x + xx] = rangeLimit[rangeLimitOffset + c];
                            c = (yp << 16) + cbToBlue * cb + 32768 >> 16;
                            pixelRows[2][y][x + xx] = rangeLimit[rangeLimitOffset + c];
                        }
                    }
                }
                else if (numComponents == 4) {
                    for (int y = 0; y < mcuHeight; y++) {
                        for (int xx = 0; xx < mcuWidth; xx++) {
                            int yp = pixelRows[0][y][x + xx];
                            int cb = pixelRows[1][y][x + xx] - 128;
                            int cr = pixelRows[2][y][x + xx] - 128;
                            int c = (yp << 16) + crToRed * cr + 32768 >> 16;
                            pixelRows[0][y][x + xx] = 255 - rangeLimit[rangeLimitOffset + c];
                            c = (yp << 16) + cbToGreen * cb + crToGreen * cr + 32768 >> 16;
                            pixelRows[1][y][x + xx] = 255 - rangeLimit[rangeLimitOffset + c];
                            c = (yp << 16) + cbToBlue * cb + 32768 >> 16;
                            pixelRows[2][y][x + xx] = 255 - rangeLimit[rangeLimitOffset + c];
                        }
                    }
                }
            }
        }
        return true;
    }
    
    /**
     * Decodes one scan's entropy-coded data into componentPlanes. For each block, it reads the
     * block's coefficients from the plane, decodes into them, and writes them back, so later
     * progressive scans build on earlier ones. A bitstream failure or an unexpected restart marker
     * ends the scan silently, leaving the remaining blocks as they were.
     */
    private void decodeScanIntoPlanes() {
        int[] coefficients = new int[64];
        int div_x, div_y;
        
        // A scan with one component is not interleaved. Each of its MCUs is a single block, so the
        // loops step by the pixel area that one block of that component covers.
        if (this.scan.componentCount == 1) {
            int scanComp;
            for (scanComp = 0; scanComp < this.numComponents; scanComp++) {
                if (this.scan.inScan[scanComp])
                    break;
            }
            
            div_x = this.mcuWidth / this.components[scanComp].horizontalSampling;
            div_y = this.mcuHeight / this.components[scanComp].verticalSampling;
        }
        else {
            div_x = this.mcuWidth;
            div_y = this.mcuHeight;
        }
        
        for (int y = 0; y < this.height; y += div_y) {
            for (int x = 0; x < width; x += div_x) {
                // handle restarts
                if (this.restartInterval > 0 && this.restartCountdown == 0) {
                    if (this.readMarker() != this.expectedRestartMarker)
                        return;
                    this.expectedRestartMarker++;
                    if (this.expectedRestartMarker == 216) {
                        this.expectedRestartMarker = 208;
                    }
                    resetDecoderState();
                }
                
                // decode the MCU
                for (int i = 0; i < this.numComponents; i++) {
                    if (!this.scan.inScan[i])
                        continue;
                    
                    int hs = this.components[i].horizontalSampling;
                    int vs = this.components[i].verticalSampling;
                    // Despite the names, these are the pixel width and height covered by one
                    // block. subBlockHeight is the vertical spacing between the block's stored
                    // coefficient rows.
                    int blockWidth = this.mcuWidth / hs;
                    int blockHeight = this.mcuHeight / vs;
                    int subBlockHeight = blockHeight / 8;
                    for (int i2 = 0; i2 < div_y; i2 += blockHeight) {
                        for (int xx = 0; xx < div_x; xx += blockWidth) {
                            // read the block from the componentPlane
                            int[] plane = componentPlanes[i];
                            int planeIndex = (y + i2) * stride + (x + xx);
                            // A block's 64 coefficients sit at the block's own pixel position: 8
                            // consecutive columns in 8 rows spaced subBlockHeight apart.
                            // renderBlocks reads them back with the same spacing.
                            for (int d = 0, blockIndex = 0; d < 8; d++, planeIndex += stride * subBlockHeight) {
                                coefficients[blockIndex++] = plane[planeIndex + 0];
                                coefficients[blockIndex++] = plane[planeIndex + 1];
                                coefficients[blockIndex++] = plane[planeIndex + 2];
                                coefficients[blockIndex++] = plane[planeIndex + 3];
                                coefficients[blockIndex++] = plane[planeIndex + 4];
                                coefficients[blockIndex++] = plane[planeIndex + 5];
                                coefficients[blockIndex++] = plane[planeIndex + 6];
                                coefficients[blockIndex++] = plane[planeIndex + 7];
                            }
                            
                            // decode block coefficients
                            if (this.progressive) {
                                if (!decodeProgressiveBlock(dcTables[this.scan.dcTableIndex[i]],
                                        acTables[this.scan.acTableIndex[i]], components[i].dcPredictor, coefficients))
                                    return;
                            }
                            else {
                                if (!decodeBaselineBlock(dcTables[this.scan.dcTableIndex[i]],
                                        acTables[this.scan.acTableIndex[i]], components[i].dcPredictor, coefficients))
                                    return;
                            }
                            
                            // write the block back to the componentPlane
                            plane = componentPlanes[i];
                            planeIndex = (y + i2) * stride + (x + xx);
                            for (int d = 0, blockIndex = 0; d < 8; d++, planeIndex += stride * subBlockHeight) {
                                plane[planeIndex + 0] = coefficients[blockIndex++];
                                plane[planeIndex + 1] = coefficients[blockIndex++];
                                plane[planeIndex + 2] = coefficients[blockIndex++];
                                plane[planeIndex + 3] = coefficients[blockIndex++];
                                plane[planeIndex + 4] = coefficients[blockIndex++];
                                plane[planeIndex + 5] = coefficients[blockIndex++];
                                plane[planeIndex + 6] = coefficients[blockIndex++];
                                plane[planeIndex + 7] = coefficients[blockIndex++];
                            }
                        }
                    }
                }
                // handle restarts
                restartCountdown--;
            }
        }
    }
    
    /**
     * Decodes one sequential block into coefficients in natural order. It overwrites all 64
     * entries, adding the DC difference to the component's predictor. For example, a previous DC
     * of 50, DC symbol 3 and bits 010 give 2, which is below 4, so the difference is 2 - 7 = -5
     * and the DC becomes 45. Returns false when the bitstream ends or no code matches.
     */
    private boolean decodeBaselineBlock(HuffmanTable dcTable, HuffmanTable acTable, int[] previousDc, int[] coefficients) {
        // decode DC coefficient
        int symbol = decodeHuffmanSymbol(dcTable);
        if (symbol == 9999)
            return false;
        int extended = 0;
        if (symbol > 0) {
            extended = receiveAndExtend(symbol);
            if (extended == 9999)
                return false;
        }
        previousDc[0] += extended;
        coefficients[0] = previousDc[0];
        
        // decode AC coefficients
        for (int i = 1; i < 64; i++) {
            coefficients[i] = 0;
        }
        // Each AC symbol packs a zero run in its high nibble and a bit length in its low nibble.
        // Symbol 0 ends the block, and 240 skips 16 zeros, with at most three such skips added
        // before the next symbol. For example, symbol 0x23 at index 1 skips two zeros and stores a
        // 3-bit value at zigzag[3], which is 16.
        for (int index = 1; index < 64; index++) {
            symbol = decodeHuffmanSymbol(acTable);
            int fillerBits = 0;
            for (; symbol == 240 && fillerBits < 48; symbol = decodeHuffmanSymbol(acTable))
                fillerBits += 16;
            
            if (symbol == 9999)
                return false;
            if (symbol == 0)
                break;
            index += fillerBits + (symbol >> 4 & 0xF);
            extended = receiveAndExtend(symbol & 0xF);
            if (extended == 9999)
                return false;
            // A run that goes past position 63 still consumes its bits, but the value is dropped.
            if (index < 64)
                coefficients[zigzag[index]] = extended;
        }
        return true;
    }
    
    /**
     * Decodes one block's share of a progressive scan, covering positions spectralStart to
     * spectralEnd at bit position successiveLow. In a first AC pass every coefficient in the band
     * is still zero, so the refinement loops below read no bits and reduce to plain run and size
     * decoding. Refinement scans use the same loops to add one correction bit to each coefficient
     * that is already nonzero.
     */
    private boolean decodeProgressiveBlock(HuffmanTable dcTable, HuffmanTable acTable, int[] previousDc, int[] coefficients) {
        int k = scan.spectralStart;
        // decode DC coefficients
        if (k == 0) {
            // When successiveHigh is 0, this is the first DC pass, which decodes a full
            // difference. Later DC passes read a single bit that sets the next lower bit of the DC
            // value.
            if (scan.successiveHigh == 0) {
                // decode DC coefficient
                int symbol = decodeHuffmanSymbol(dcTable);
                if (symbol == 9999)
                    return false;
                int extended = 0;
                if (symbol > 0) {
                    extended = receiveAndExtend(symbol);
                    if (extended == 9999)
                        return false;
                }
                previousDc[0] += extended;
                coefficients[0] += previousDc[0] << scan.successiveLow;
            }
            else {
                // decode DC coefficient
                int value = readBit();
                if (value < 0)
                    return false;
                coefficients[0] += value << scan.successiveLow;
            }
            k++;
        }
        
        if (scan.spectralEnd == 0)
            return true;
        // The block lies inside an EOB run. It gets no new coefficients, and only its nonzero
        // coefficients in the band read a correction bit.
        if (eobRun > 0) {
            while (k <= scan.spectralEnd) {
                int idx = zigzag[k];
                k++;
                if (coefficients[idx] != 0) {
                    // decode the next bit
                    int value = readBit();
                    if (value == -1)
                        return false;
                    if (value != 0)
                        coefficients[idx] += coefficients[idx] < 0 ? -(1 << scan.successiveLow) : 1 << scan.successiveLow;
                }
            }
            eobRun--;
            return true;
        }
        
        // decode AC coefficients
        while (k <= scan.spectralEnd) {
            // decode AC coefficient
            int symbol = decodeHuffmanSymbol(acTable);
            if (symbol == 9999)
                return false;
            if (symbol == 240) {
                // ZRL: skip 16 zero coefficients
                int zeros = 0;
                while (zeros < 16) {
                    // Taking the position modulo 64 keeps a malformed run inside the zigzag table.
                    int idx = zigzag[k % zigzag.length];
                    k++;
                    if (coefficients[idx] != 0) {
                        // decode the next bit
                        int value = readBit();
                        if (value == -1)
                            return false;
                        if (value != 0)
                            coefficients[idx] += coefficients[idx] < 0 ? -(1 << scan.successiveLow) : 1 << scan.successiveLow;
                    }
                    else {
                        zeros++;
                    }
                }
            }
            else if ((symbol & 0xF) != 0) {
                int runLength = symbol >> 4 & 0xF;
                int extended = receiveAndExtend(symbol & 0xF);
                if (extended == 9999)
                    return false;
                int idx;
                // The do-while runs runLength + 1 times. Each time, it passes over nonzero
                // coefficients, refining them, and stops on the next zero one. The last zero
                // position found receives the new value.
                do {
                    // refine already non-zero coefficients until the next zero one
                    for (idx = zigzag[k++ % zigzag.length]; coefficients[idx] != 0; idx = zigzag[k++ % zigzag.length]) {
                        // decode the next bit
                        int value = readBit();
                        if (value == -1)
                            return false;
                        if (value != 0)
                            coefficients[idx] += coefficients[idx] < 0 ? -(1 << scan.successiveLow) : 1 << scan.successiveLow;
                    }
                }
                while (runLength-- > 0);
                
                coefficients[idx] = extended << scan.successiveLow;
            }
            else {
                // A symbol with a zero low nibble and a high nibble r below 15 starts an EOB run
                // of 2^r plus the r bits that follow. For example, r 2 with bits 11 gives 4 + 3 =
                // 7 blocks, including the current one, so 6 blocks remain after the decrement
                // below.
                int eobRun = symbol >> 4;
                this.eobRun = 0;
                // decode the EOB run length
                for (int bitIndex = 0; bitIndex < eobRun; bitIndex++) {
                    int value = readBit();
                    if (value == -1)
                        return false;
                    this.eobRun = this.eobRun << 1 | value;
                }
                this.eobRun += 1 << eobRun;
                while (k <= scan.spectralEnd) {
                    int idx = zigzag[k++];
                    if (coefficients[idx] != 0) {
                        // decode the next bit
                        int value = readBit();
                        if (value == -1)
                            return false;
                        if (value != 0)
                            coefficients[idx] += coefficients[idx] < 0 ? -(1 << scan.successiveLow) : 1 << scan.successiveLow;
                    }
                }
                this.eobRun--;
                break;
            }
        }
        return true;
    }
    
    /**
     * Turns the coefficients of every block in the padded image into samples in place. For each
     * block, it dequantizes and inverse-transforms, then writes the samples repeated over the
     * block's pixel area. Each block's coefficients lie inside its own area, and areas never
     * overlap, so reading a block completely before overwriting it leaves other blocks untouched.
     */
    private void renderBlocks() {
        int[] coefficients = new int[64];
        int[] samples = new int[64];
        for (int y = 0; y < this.paddedHeight; y += this.mcuHeight) {
            for (int x = 0; x < this.stride; x += this.mcuWidth) {
                for (int i = 0; i < this.numComponents; i++) {
                    short[] quantTable = this.quantTables[this.components[i].quantTableId];
                    int hs = this.components[i].horizontalSampling;
                    int vs = this.components[i].verticalSampling;
                    int div_x = this.mcuWidth / hs;
                    int div_y = this.mcuHeight / vs;
                    int blockWidth = div_x / 8;
                    int blockHeight = div_y / 8;
                    for (int yy = 0; yy < this.mcuHeight; yy += div_y) {
                        for (int xx = 0; xx < this.mcuWidth; xx += div_x) {
                            // read the block from the component plane
                            int[] plane = this.componentPlanes[i];
                            int planeIndex = (y + yy) * this.stride + (x + xx);
                            for (int d = 0, blockIndex = 0; d < 8; d++, planeIndex += this.stride * blockHeight) {
                                coefficients[blockIndex++] = plane[planeIndex + 0];
                                coefficients[blockIndex++] = plane[planeIndex + 1];
                                coefficients[blockIndex++] = plane[planeIndex + 2];
                                coefficients[blockIndex++] = plane[planeIndex + 3];
                                coefficients[blockIndex++] = plane[planeIndex + 4];
                                coefficients[blockIndex++] = plane[planeIndex + 5];
                                coefficients[blockIndex++] = plane[planeIndex + 6];
                                coefficients[blockIndex++] = plane[planeIndex + 7];
                            }
                            inverseDct(quantTable, coefficients, samples);
                            // write the samples back to the component plane
                            plane = this.componentPlanes[i];
                            planeIndex = (y + yy) * this.stride + (x + xx);
                            if (blockWidth == 1 && blockHeight == 1) {
                                int srcOff = 0;
                                for (int n = 0; n < 8; n++, srcOff += 8, planeIndex += this.stride) {
                                    // Masking with 0xFF keeps the plane values in the byte range
                                    // that readPixelBytes expects.
                                    plane[planeIndex + 0] = samples[srcOff] & 0xFF;
                                    plane[planeIndex + 1] = samples[srcOff + 1] & 0xFF;
                                    plane[planeIndex + 2] = samples[srcOff + 2] & 0xFF;
                                    plane[planeIndex + 3] = samples[srcOff + 3] & 0xFF;
                                    plane[planeIndex + 4] = samples[srcOff + 4] & 0xFF;
                                    plane[planeIndex + 5] = samples[srcOff + 5] & 0xFF;
                                    plane[planeIndex + 6] = samples[srcOff + 6] & 0xFF;
                                    plane[planeIndex + 7] = samples[srcOff + 7] & 0xFF;
                                }
                            }
                            else if (blockWidth == 2 && blockHeight == 2) {
                                int srcOff = 0;
                                for (int n = 0; n < 16; n += 2, srcOff += 8, planeIndex += this.stride * 2) {
                                    int w = planeIndex + this.stride;
                                    int t = samples[srcOff] & 0xFF;
                                    plane[w + 1] = t;
                                    plane[w + 0] = t;
                                    plane[planeIndex + 1] = t;
                                    plane[planeIndex + 0] = t;
                                    t = samples[srcOff + 1] & 0xFF;
                                    plane[w + 3] = t;
                                    plane[w + 2] = t;
                                    plane[planeIndex + 3] = t;
                                    plane[planeIndex + 2] = t;
                                    t = samples[srcOff + 2] & 0xFF;
                                    plane[w + 5] = t;
                                    plane[w + 4] = t;
                                    plane[planeIndex + 5] = t;
                                    plane[planeIndex + 4] = t;
                                    t = samples[srcOff + 3] & 0xFF;
                                    plane[w + 7] = t;
                                    plane[w + 6] = t;
                                    plane[planeIndex + 7] = t;
                                    plane[planeIndex + 6] = t;
                                    t = samples[srcOff + 4] & 0xFF;
                                    plane[w + 9] = t;
                                    plane[w + 8] = t;
                                    plane[planeIndex + 9] = t;
                                    plane[planeIndex + 8] = t;
                                    t = samples[srcOff + 5] & 0xFF;
                                    plane[w + 11] = t;
                                    plane[w + 10] = t;
                                    plane[planeIndex + 11] = t;
                                    plane[planeIndex + 10] = t;
                                    t = samples[srcOff + 6] & 0xFF;
                                    plane[w + 13] = t;
                                    plane[w + 12] = t;
                                    plane[planeIndex + 13] = t;
                                    plane[planeIndex + 12] = t;
                                    t = samples[srcOff + 7] & 0xFF;
                                    plane[w + 15] = t;
                                    plane[w + 14] = t;
                                    plane[planeIndex + 15] = t;
                                    plane[planeIndex + 14] = t;
                                }
                            }
                            else {
                                int sampleIndex = 0;
                                int rowOffset = 0;
                                for (int n = 0; n < 8; n++, rowOffset += blockHeight) {
                                    int v = 0;
                                    for (int m = 0; m < 8; m++, v += blockWidth) {
                                        int sample = samples[sampleIndex++] & 0xFF;
                                        int w = planeIndex;
                                        for (int e = 0; e < blockHeight; e++, w += this.stride) {
                                            for (int bx = 0; bx < blockWidth; bx++) {
                                                plane[w + v + bx] = sample;
                                            }
                                        }
                                    }
                                    planeIndex += this.stride * blockHeight;
                                }
                            }
                        }
                    }
                }
                // convert YCbCr to RGB
                if (this.colorTransform != 0) {
                    if (this.numComponents == 3) {
                        for (int j = 0; j < this.mcuHeight; j++) {
                            int idx1 = (y + j) * this.stride + x;
                            int idx2 = (y + j) * this.stride + x;
                            int idx3 = (y + j) * this.stride + x;
                            for (int i = 0; i < this.mcuWidth; i++) {
                                int y3 = this.componentPlanes[0][idx1];
                                int cb = this.componentPlanes[1][idx2] - 128;
                                int cr = this.componentPlanes[2][idx3] - 128;
                                
                                int c = (y3 << 16) + this.crToRed * cr + 32768 >> 16;
                                this.componentPlanes[0][idx1++] = this.rangeLimit[this.rangeLimitOffset + c];
                                c = (y3 << 16) + this.cbToGreen * cb + this.crToGreen * cr + 32768 >> 16;
                                this.componentPlanes[1][idx2++] = this.rangeLimit[this.rangeLimitOffset + c];
                                c = (y3 << 16) + this.cbToBlue * cb + 32768 >> 16;
                                this.componentPlanes[2][idx3++] = this.rangeLimit[this.rangeLimitOffset + c];
                            }
                        }
                    }
                    else if (this.numComponents == 4) {
                        for (int j = 0; j < this.mcuHeight; j++) {
                            int idx1 = (y + j) * this.stride + x;
                            int idx2 = (y + j) * this.stride + x;
                            int idx3 = (y + j) * this.stride + x;
                            for (int i = 0; i < this.mcuWidth; i++) {
                                int y3 = this.componentPlanes[0][idx1];
                                int cb = this.componentPlanes[1][idx2] - 128;
                                int cr = this.componentPlanes[2][idx3] - 128;
                                
                                int c = (y3 << 16) + this.crToRed * cr + 32768 >> 16;
                                this.componentPlanes[0][idx1++] = 255 - this.rangeLimit[this.rangeLimitOffset + c];
                                c = (y3 << 16) + this.cbToGreen * cb + this.crToGreen * cr + 32768 >> 16;
                                this.componentPlanes[1][idx2++] = 255 - this.rangeLimit[this.rangeLimitOffset + c];
                                c = (y3 << 16) + this.cbToBlue * cb + 32768 >> 16;
                                this.componentPlanes[2][idx3++] = 255 - this.rangeLimit[this.rangeLimitOffset + c];
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Works on in in place. It first multiplies by the quantization table, then runs a fixed-point
     * row pass followed by a column pass. Finally it adds the level shift of 128 and clamps
     * through rangeLimit into out. For a DC-only block with dequantized DC 80, the row pass gives
     * (5793*80 + 512) >> 10 = 453, the column pass gives (5793*453 + 8192) >> 14 = 160, and the
     * output is 128 + ((160 + 8) >> 4) = 138.
     */
    private void inverseDct(short[] qt, int[] in, int[] out) {
        
        for (int i = 0; i < 64; i++) {
            in[i] = in[i] * qt[i];
        }
        
        int offset = 0;
        for (int i = 0; i < 8; i++, offset += 8) {
            // A row whose AC terms are all zero turns into one constant value, so the butterfly
            // steps are skipped.
            if (in[offset + 1] == 0 && in[offset + 2] == 0 && in[offset + 3] == 0 && in[offset + 4] == 0 && in[offset + 5] == 0
                    && in[offset + 6] == 0 && in[offset + 7] == 0) {
                int t = this.sqrt2 * in[offset + 0] + 512 >> 10;
                in[offset + 0] = t;
                in[offset + 1] = t;
                in[offset + 2] = t;
                in[offset + 3] = t;
                in[offset + 4] = t;
                in[offset + 5] = t;
                in[offset + 6] = t;
                in[offset + 7] = t;
            }
            else {
                int z1 = this.sqrt2 * in[offset + 0] + 128 >> 8;
                int z2 = this.sqrt2 * in[offset + 4] + 128 >> 8;
                int z3 = in[offset + 2];
                int z4 = in[offset + 6];
                int z5 = this.cos4 * (in[offset + 1] - in[offset + 7]) + 128 >> 8;
                int z6 = this.cos4 * (in[offset + 1] + in[offset + 7]) + 128 >> 8;
                // The odd terms without a cos4 factor are shifted left by 4, to match the 4 extra
                // fraction bits that the >> 8 products keep.
                int z7 = in[offset + 3] << 4;
                int z8 = in[offset + 5] << 4;
                
                int t1 = z1 - z2 + 1 >> 1;
                z1 = z1 + z2 + 1 >> 1;
                z2 = t1;
                t1 = this.cos2 * z3 + this.cos6 * z4 + 128 >> 8;
                z3 = this.cos6 * z3 - this.cos2 * z4 + 128 >> 8;
                z4 = t1;
                t1 = z5 - z8 + 1 >> 1;
                z5 = z5 + z8 + 1 >> 1;
                z8 = t1;
                t1 = z6 + z7 + 1 >> 1;
                z6 = z6 - z7 + 1 >> 1;
                z7 = t1;
                t1 = z1 - z4 + 1 >> 1;
                z1 = z1 + z4 + 1 >> 1;
                z4 = t1;
                t1 = z2 - z3 + 1 >> 1;
                z2 = z2 + z3 + 1 >> 1;
                z3 = t1;
                t1 = this.cos5 * z5 + this.cos3 * z7 + 2048 >> 12;
                z5 = this.cos3 * z5 - this.cos5 * z7 + 2048 >> 12;
                z7 = t1;
                t1 = this.cos7 * z6 + this.cos1 * z8 + 2048 >> 12;
                z6 = this.cos1 * z6 - this.cos7 * z8 + 2048 >> 12;
                z8 = t1;
                in[offset + 0] = z1 + z7;
                in[offset + 7] = z1 - z7;
                in[offset + 1] = z2 + z8;
                in[offset + 6] = z2 - z8;
                in[offset + 2] = z3 + z6;
                in[offset + 5] = z3 - z6;
                in[offset + 3] = z4 + z5;
                in[offset + 4] = z4 - z5;
            }
        }
        offset = 0;
        for (int i = 0; i < 8; i++, offset++) {
            // The column pass takes the same shortcut for columns whose seven lower entries are
            // zero, here with the final 14-bit scaling.
            if (in[offset + 8] == 0 && in[offset + 16] == 0 && in[offset + 24] == 0 && in[offset + 32] == 0 && in[offset + 40] == 0
                    && in[offset + 48] == 0 && in[offset + 56] == 0) {
                int t = this.sqrt2 * in[offset + 0] + 8192 >> 14;
                in[offset + 0] = t;
                in[offset + 8] = t;
                in[offset + 16] = t;
                in[offset + 24] = t;
                in[offset + 32] = t;
                in[offset + 40] = t;
                in[offset + 48] = t;
                in[offset + 56] = t;
            }
            else {
                int z1 = this.sqrt2 * in[offset + 0] + 2048 >> 12;
                int z2 = this.sqrt2 * in[offset + 32] + 2048 >> 12;
                int z3 = in[offset + 16];
                int z4 = in[offset + 48];
                int z5 = this.cos4 * (in[offset + 8] - in[offset + 56]) + 2048 >> 12;
                int z6 = this.cos4 * (in[offset + 8] + in[offset + 56]) + 2048 >> 12;
                int z7 = in[offset + 24];
                int z8 = in[offset + 40];
                
                int t1 = z1 - z2 + 1 >> 1;
                z1 = z1 + z2 + 1 >> 1;
                z2 = t1;
                t1 = this.cos2 * z3 + this.cos6 * z4 + 2048 >> 12;
                z3 = this.cos6 * z3 - this.cos2 * z4 + 2048 >> 12;
                z4 = t1;
                t1 = z5 - z8 + 1 >> 1;
                z5 = z5 + z8 + 1 >> 1;
                z8 = t1;
                t1 = z6 + z7 + 1 >> 1;
                z6 = z6 - z7 + 1 >> 1;
                z7 = t1;
                t1 = z1 - z4 + 1 >> 1;
                z1 = z1 + z4 + 1 >> 1;
                z4 = t1;
                t1 = z2 - z3 + 1 >> 1;
                z2 = z2 + z3 + 1 >> 1;
                z3 = t1;
                t1 = this.cos5 * z5 + this.cos3 * z7 + 2048 >> 12;
                z5 = this.cos3 * z5 - this.cos5 * z7 + 2048 >> 12;
                z7 = t1;
                t1 = this.cos7 * z6 + this.cos1 * z8 + 2048 >> 12;
                z6 = this.cos1 * z6 - this.cos7 * z8 + 2048 >> 12;
                z8 = t1;
                in[offset + 0] = z1 + z7;
                in[offset + 56] = z1 - z7;
                in[offset + 8] = z2 + z8;
                in[offset + 48] = z2 - z8;
                in[offset + 16] = z3 + z6;
                in[offset + 40] = z3 - z6;
                in[offset + 24] = z4 + z5;
                in[offset + 32] = z4 - z5;
            }
        }
        for (int i = 0; i < 64; i++) {
            int idx = 128 + (in[i] + 8 >> 4);
            idx += rangeLimitOffset;
            // The range check keeps extreme values from indexing past the table; such entries of
            // out are simply not written.
            if (idx >= 0 && idx < rangeLimit.length) {
                out[i] = rangeLimit[idx];
            }
        }
    }
    
    /**
     * Decodes a canonical Huffman code one bit at a time. After reading n bits, the code matches
     * when it is at least minCodes[n] and less than minCodes[n] + lengthCounts[n], and the value
     * is then at offsets[n] + (code - minCodes[n]). Returns 9999 when input runs out or no code
     * matches within 16 bits.
     */
    private int decodeHuffmanSymbol(HuffmanTable table) {
        short code = 0;
        short bits = 0;
        do {
            int bit;
            if ((bit = readBit()) == -1)
                return 9999;
            code = (short) ((code << 1) + bit);
            bits++;
            if (code >= table.minCodes[bits] && code - table.minCodes[bits] < table.lengthCounts[bits]) {
                code = (short) (code - table.minCodes[bits]);
                return table.values[table.offsets[bits] + code];
            }
        }
        while (bits < 16);
        return 9999;
    }
    
    /**
     * Reads length bits, most significant first, and makes the value signed. A value below
     * 2^(length-1) is negative and is lowered by 2^length - 1: 3 bits of 010 give 2 - 7 = -5,
     * while 110 gives 6. For length 0, 1 << -1 is Integer.MIN_VALUE in Java, so the result stays
     * 0.
     */
    private int receiveAndExtend(int length) {
        int number = 0;
        for (int i = 0; i < length; i++) {
            int bit;
            if ((bit = readBit()) == -1)
                return 9999;
            number = (number << 1) + bit;
        }
        if (number < 1 << length - 1)
            number -= (1 << length) - 1;
        return number;
    }
    
    /**
     * Returns the next entropy-coded bit, refilling one byte at a time. A 0xFF data byte must be
     * followed by a stuffed 0x00, which is dropped, and repeated 0xFF fill bytes are skipped.
     * Anything else after 0xFF means a marker was reached, and the method returns -1.
     */
    private int readBit() {
        if (bitsLeft == 0) {
            int byte1;
            if ((byte1 = readUint8()) == -1)
                return -1;
            if (byte1 == 255) {
                // skip fill bytes; only a stuffed zero byte may follow
                int next;
                while ((next = readUint8()) == 255)
                    ;
                if (next != 0)
                    return -1;
            }
            bitBuffer = byte1;
            bitsLeft = 8;
        }
        int bit = bitBuffer >> bitsLeft - 1 & 0x1;
        bitsLeft--;
        return bit;
    }
    
    /**
     * Processes marker segments until a scan header has been read, then returns true with the
     * stream at that scan's data. Returns false at the end of input, at the end-of-image marker
     * 217, on any segment that fails to parse, or on an unlisted marker below 224. Unlisted
     * markers from 224 upward are skipped using their length field.
     */
    public boolean readHeaders() {
        int unrecognizedMarker = 0;
        boolean done = false;
        while (!done) {
            int marker = readMarker();
            switch (marker) {
            case -1:
                return false;
            
            case 216:
                break;
            
            case 219:
                if (!readQuantTables()) {
                    return false;
                }
                break;
            
            case 196:
                if (!readHuffmanTables()) {
                    return false;
                }
                break;
            
            // Markers 192 and 193 share the sequential frame reader; 194 selects the progressive
            // reader.
            case 192:
            case 193:
                if (!readBaselineFrame()) {
                    return false;
                }
                break;
            
            case 194:
                if (!readProgressiveFrame()) {
                    return false;
                }
                break;
            
            case 218:
                if (!readScanHeader()) {
                    return false;
                }
                done = true;
                break;
            
            case 238:
                if (!readAdobeSegment()) {
                    return false;
                }
                break;
            
            case 225:
                readExifOrientation();
                break;
            
            case 224:
                if (!readJfif()) {
                    return false;
                }
                break;
            
            case 221:
                if (!readRestartInterval()) {
                    return false;
                }
                break;
            
            case 217:
                return false;
            
            default:
                if (marker >= 224) {
                    int length = readUint16() - 2;
                    for (int i = 0; i < length; i++) {
                        readUint8();
                    }
                }
                else {
                    return false;
                }
                break;
            }
        }
        return true;
    }
    
    /**
     * Skips the segment length and reads precision, height, width and component count. Only 8-bit
     * precision and 1 to 4 components are accepted. Each component's sampling byte holds the
     * horizontal factor in its high nibble and the vertical factor in its low nibble.
     */
    private boolean readBaselineFrame() {
        readUint16();
        int precision = readUint8();
        this.height = readUint16();
        this.width = readUint16();
        this.numComponents = readUint8();
        if (this.numComponents <= 0 || this.numComponents > 4) {
            this.numComponents = 0;
            return false;
        }
        if (precision != 8)
            return false;
        for (int i = 0; i < this.numComponents; i++) {
            this.components[i] = new Component();
            this.components[i].componentId = readUint8();
            int tmp = readUint8();
            this.components[i].horizontalSampling = tmp >> 4 & 0xF;
            this.components[i].verticalSampling = tmp & 0xF;
            this.components[i].quantTableId = readUint8();
            if (!isValidComponent(this.components[i]))
                return false;
        }
        this.progressive = false;
        return true;
    }
    
    private boolean readProgressiveFrame() {
        readUint16();
        int precision = readUint8();
        this.height = readUint16();
        this.width = readUint16();
        this.numComponents = readUint8();
        if (this.numComponents <= 0 || this.numComponents > 4) {
            this.numComponents = 0;
            return false;
        }
        if (precision != 8)
            return false;
        for (int i = 0; i < this.numComponents; i++) {
            this.components[i] = new Component();
            this.components[i].componentId = readUint8();
            int tmp = readUint8();
            this.components[i].horizontalSampling = tmp >> 4 & 0xF;
            this.components[i].verticalSampling = tmp & 0xF;
            this.components[i].quantTableId = readUint8();
            if (!isValidComponent(this.components[i]))
                return false;
        }
        this.progressive = true;
        return true;
    }
    
    /**
     * Limiting factors to 1..4 keeps the MCU at 32 pixels or less, which is what pixelRows can
     * hold. Limiting table ids to 0..3 keeps quantTables indexing in range.
     */
    private boolean isValidComponent(Component component) {
        return component.horizontalSampling >= 1 && component.horizontalSampling <= 4 && component.verticalSampling >= 1
                && component.verticalSampling <= 4 && component.quantTableId >= 0 && component.quantTableId < 4;
    }
    
    /**
     * After the count byte, the segment must hold exactly 2 bytes per component plus 3. For
     * example, three components need a length field of 12: 12 - 2 - 1 = 9 = 2*3 + 3. A scan that
     * lists every frame component is treated as interleaved.
     */
    private boolean readScanHeader() {
        int length = readUint16() - 2;
        this.scan.componentCount = readUint8();
        if (this.scan.componentCount <= 0 || this.scan.componentCount > 4 || this.scan.componentCount > this.numComponents) {
            this.scan.componentCount = 0;
            return false;
        }
        length--;
        if (length != 2 * this.scan.componentCount + 3)
            return false;
        this.interleaved = this.scan.componentCount == this.numComponents;
        for (int i = 0; i < this.numComponents; i++) {
            this.scan.inScan[i] = false;
        }
        for (int i = 0; i < this.scan.componentCount; i++) {
            int id = readUint8();
            int componentIndex;
            // Scans usually list components in frame order, so the same index is tried first
            // before searching by id.
            if (id == this.components[i].componentId) {
                componentIndex = i;
            }
            else {
                for (componentIndex = 0; componentIndex < this.numComponents; componentIndex++) {
                    if (this.components[componentIndex].componentId == id)
                        break;
                }
                if (componentIndex == this.numComponents)
                    return false;
            }
            this.scan.inScan[componentIndex] = true;
            int tmp = readUint8();
            if ((tmp >> 4 & 0xF) >= 4 || (tmp & 0xF) >= 4)
                return false;
            this.scan.dcTableIndex[componentIndex] = tmp >> 4 & 0xF;
            this.scan.acTableIndex[componentIndex] = tmp & 0xF;
        }
        // spectralStart and spectralEnd bound the coefficient band. successiveHigh and
        // successiveLow, taken from the high and low nibbles, give the bit positions used by
        // progressive passes.
        this.scan.spectralStart = readUint8();
        this.scan.spectralEnd = readUint8();
        int tmp = readUint8();
        this.scan.successiveHigh = tmp >> 4 & 0xF;
        this.scan.successiveLow = tmp & 0xF;
        return true;
    }
    
    /**
     * A segment can hold several tables. Each has a class and id byte, where bit 0x10 selects AC,
     * then 16 code counts, then the symbol values. Each pass subtracts 1 + 16 bytes and then
     * offset, the number of values read.
     */
    private boolean readHuffmanTables() {
        int length = readUint16() - 2;
        for (int offset = 0; length > 0; length -= offset) {
            int tableClassAndId = readUint8();
            length--;
            if ((tableClassAndId & 0xF) >= 4)
                return false;
            HuffmanTable table;
            if ((tableClassAndId & 0x10) != 0) {
                if ((tableClassAndId & 0xF) >= this.acTableCount) {
                    this.acTableCount = (tableClassAndId & 0xF) + 1;
                }
                table = this.acTables[tableClassAndId & 0xF];
            }
            else {
                if ((tableClassAndId & 0xF) >= this.dcTableCount) {
                    this.dcTableCount = (tableClassAndId & 0xF) + 1;
                }
                table = this.dcTables[tableClassAndId & 0xF];
            }
            offset = 0;
            int code = 0;
            // Builds the canonical code ranges. For counts 0, 2, 1 at lengths 1 to 3, the length-2
            // codes start at 0 (00 and 01) and the length-3 code starts at 4 (100).
            for (int i = 1; i <= 16; i++) {
                int codeLength = readUint8();
                table.offsets[i] = offset;
                table.minCodes[i] = (short) code;
                table.lengthCounts[i] = (short) codeLength;
                offset += codeLength;
                code += codeLength;
                code <<= 1;
            }
            length -= 16;
            if (offset > table.values.length)
                return false;
            for (int i = 0; i < offset; i++) {
                table.values[i] = readUint8();
            }
        }
        return true;
    }
    
    /**
     * A segment can hold several tables. In each table byte, the high nibble chooses 8-bit (0) or
     * 16-bit (1) entries, so a table uses 65 or 129 bytes. Entries arrive in zigzag order and are
     * stored in natural order.
     */
    private boolean readQuantTables() {
        int length = readUint16() - 2;
        while (length > 0) {
            int tmp = readUint8();
            int tableIndex = tmp >> 4 & 0xF;
            int tableId = tmp & 0xF;
            if (tableIndex > 1 || tableId >= 4)
                return false;
            if (tableId == this.quantTableCount) {
                this.quantTableCount = tableId + 1;
            }
            for (int i = 0; i < 64; i++) {
                if (tableIndex != 0) {
                    this.quantTables[tableId][zigzag[i]] = (short) readUint16();
                }
                else {
                    this.quantTables[tableId][zigzag[i]] = (short) readUint8();
                }
            }
            if (tableIndex != 0) {
                length -= 129;
            }
            else {
                length -= 65;
            }
        }
        return true;
    }
    
    /**
     * The segment must be exactly 4 bytes: the 2-byte length followed by the 2-byte interval.
     */
    private boolean readRestartInterval() {
        int length = readUint16();
        if (length != 4)
            return false;
        this.restartInterval = readUint16();
        return true;
    }
    
    /**
     * Sets jfif when the payload starts with the five bytes J, F, I, F, 0, then skips the rest of
     * the segment. Shorter payloads are skipped without a check.
     */
    private boolean readJfif() {
        char[] identifier = new char[5];
        
        int length = readUint16();
        length -= 2;
        if (length >= 5) {
            for (int i = 0; i < 5; i++) {
                int tmp = readUint8();
                if (tmp == -1)
                    return false;
                identifier[i] = (char) tmp;
            }
            length -= 5;
            if (identifier[0] == 'J' && identifier[1] == 'F' && identifier[2] == 'I' && identifier[3] == 'F' && identifier[4] == 0) {
                this.jfif = true;
            }
        }
        while (length > 0) {
            if (readUint8() == -1)
                return false;
            length--;
        }
        return true;
    }
    
    /**
     * Reads the first 12 payload bytes. If they contain the text Adobe, the twelfth byte becomes
     * colorTransform; otherwise the choice returns to automatic. adobe is set in both cases, and
     * the loop from 14 skips the rest, because the length field counts its own 2 bytes.
     */
    private boolean readAdobeSegment() {
        char[] identifier = new char[12];
        int length = readUint16();
        if (length < 14)
            return false;
        for (int i = 0; i < 12; i++) {
            int tmp = readUint8();
            if (tmp == -1)
                return false;
            identifier[i] = (char) tmp;
        }
        String identifierString = new String(identifier);
        if (identifierString.contains("Adobe"))
            this.colorTransform = identifier[11];
        else
            this.colorTransform = -1;
        this.adobe = true;
        for (int i = 14; i < length; i++) {
            if (readUint8() == -1)
                return false;
        }
        return true;
    }
    
    /**
     * Reads the whole APP1 payload into memory before inspecting it, so the input stays aligned at
     * the next marker whatever the content. Only a payload that starts with Exif and two zero
     * bytes is passed to TiffReader, and the orientation tag of its first image is kept. Any
     * exception leaves orientation unchanged.
     */
    private void readExifOrientation() {
        byte[] exifheader = new byte[64];
        input.read(exifheader, 0, 2);
        
        // Math.max keeps the array size at 0 when the length field is below 2.
        byte[] exifData = new byte[Math.max(0, ((exifheader[0] & 0xff) << 8) + (exifheader[1] & 0xff) - 2)];
        input.read(exifData, 0, exifData.length);
        
        MemoryStream exifstream = new MemoryStream(exifData);
        exifstream.read(exifheader, 0, 4);
        if (exifheader[0] == 'E' && exifheader[1] == 'x' && exifheader[2] == 'i' && exifheader[3] == 'f') {
            exifstream.read(exifheader, 0, 2);
            if (((exifheader[0] & 0xff) << 8) + (exifheader[1] & 0xff) != 0)// '\0\0'
                return;
            try {
                long pos = exifstream.getPosition();
                TiffReader tiffReader = new TiffReader();
                tiffReader.read(exifstream, pos, false, false);
                
                TiffImage image = tiffReader.getImages().get(0);
                IfdEntry entry = image.getTags().get(TiffTag.ORIENTATION);
                if (entry != null) {
                    this.orientation = (int) entry.getLongValue();
                }
            }
            catch (Exception e) {
                return;
            }
        }
    }
    
    /**
     * Consumes the next marker and reports whether it is the end-of-image marker 217.
     */
    private boolean checkEoi() {
        if (readMarker() != 217)
            return false;
        return true;
    }
    
    /**
     * Skips ahead to a 0xFF byte, passes over repeated 0xFF fill bytes, and returns the byte that
     * follows. A following 0 is stuffed data, so the search continues. A -1 from readUint8 ends
     * the first scan and falls through to be returned.
     */
    private int readMarker() {
        while (true) {
            int value;
            while ((value = readUint8()) != 255 && value != -1)
                ;
            while ((value = readUint8()) == 255)
                ;
            if (value != 0)
                return value;
        }
    }
    
    /**
     * Big-endian: the first byte is the high byte. Returns -1 if either byte is missing.
     */
    private int readUint16() {
        int h;
        int l;
        if ((h = readUint8()) == -1)
            return -1;
        if ((l = readUint8()) == -1)
            return -1;
        return (h << 8) + l;
    }
    
    /**
     * Every reader relies on -1 here to signal that the input has ended.
     */
    private int readUint8() {
        return this.input.readByte();
    }
}
