/*
 * Turns one TIFF frame into PDF image objects. Tag values come from the IFD map. Out-of-line
 * arrays (strip and tile offsets, bits per sample, extra samples, colour map) are fetched by
 * seeking the shared reader. createPdfStream builds the image dictionary with its filter, colour
 * space and, when alpha is present, an SMask. In immediate mode it decodes the strips loaded by
 * readImageData, splits off alpha and recompresses the data into the stream at once. In on-demand
 * mode it builds only the dictionaries, and saveStream later reads strips from the source and
 * writes image or alpha bytes straight to the output. Call loadBitsPerSample and loadExtraSamples
 * before loading strips and before createPdfStream, and call createPdfStream before saveStream,
 * because each step reads fields the earlier ones set.
 */
package com.evnotor.pdf4java.internal.imaging.tiff;

import com.evnotor.pdf4java.core.cos.OnDemandStream;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosBoolean;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosOnDemandStream;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.filters.PDFFilter;
import com.evnotor.pdf4java.core.filters.internal.CcittEncoder;
import com.evnotor.pdf4java.core.filters.internal.CCITTFaxDecoder;
import com.evnotor.pdf4java.core.filters.internal.FlateEncoder;
import com.evnotor.pdf4java.core.filters.internal.FlateWriter;
import com.evnotor.pdf4java.core.filters.internal.LZWDecoder;
import com.evnotor.pdf4java.core.internal.CosOutputWriter;
import com.evnotor.pdf4java.core.io.MemoryStream;
import com.evnotor.pdf4java.core.io.SeekOrigin;
import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.core.io.internal.BinaryReader;
import com.evnotor.pdf4java.core.io.internal.LittleEndianBinaryReader;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.core.io.internal.SubStream;
import com.evnotor.pdf4java.graphics.images.exceptions.TiffDecodeException;
import com.evnotor.pdf4java.imaging.TiffCompression;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Represents TIFF image frame. A TIFF document (file or stream) can contain 1 or many
 * frames.
 */
public class TiffImage implements OnDemandStream {
	/**
	 * Source of all out-of-line tag data and strip bytes; every load method seeks its stream to an
	 * absolute offset first, so its position after any call carries no meaning.
	 */
	private BinaryReader reader;
	/**
	 * IFD entries of this frame keyed by tag; package-visible and filled from outside this class,
	 * and every getter and loader only looks values up here.
	 */
	HashMap<TiffTag, IfdEntry> tags;
	/**
	 * Raw strip bytes in file order, filled by loadStrips; strips of uncompressed frames have
	 * already had 16-bit samples swapped when added.
	 */
	private ArrayList<byte[]> strips;
	private ArrayList<byte[]> tiles;
	private byte[] colorMap;
	/**
	 * Bit depth of each sample; null until loadBitsPerSample finds the tag, and index 0 becomes
	 * BitsPerComponent of the image and of the SMask.
	 */
	private long[] bitsPerSample;
	/**
	 * Non-null turns on alpha handling everywhere: alpha splitting in immediate mode and an SMask
	 * plus alpha dropping in on-demand mode.
	 */
	private long[] extraSamples;
	/**
	 * When true, createPdfStream only builds dictionaries and the pixel data is produced later
	 * through saveStream.
	 */
	private boolean onDemand;
	/**
	 * Set by createPdfStream and read again by writeImage and writeAlpha, which is why
	 * createPdfStream has to run first.
	 */
	private TiffCompression compression;
	private PhotometricInterpretation photometric;
	/**
	 * TIFF predictor value; 1 means none and only 2 (horizontal differencing) changes how data is
	 * decoded.
	 */
	private int predictor;
	/**
	 * Strip table filled by loadStripTable; stripOffsets is set to null when its length differs
	 * from stripByteCounts, and every user checks for null before indexing.
	 */
	private long[] stripOffsets;
	private long[] stripByteCounts;

	/**
	 * Only stores the reader and mode; tags start empty, so getters return their defaults until
	 * the map is filled.
	 */
	public TiffImage(BinaryReader reader, boolean onDemand) {
		this.reader = reader;
		this.onDemand = onDemand;
		tags = new HashMap<TiffTag, IfdEntry>();
		strips = new ArrayList<byte[]>();
		tiles = new ArrayList<byte[]>();
	}

	/**
	 * Gets collection of tags describing this frame structure.
	 */
	public HashMap<TiffTag, IfdEntry> getTags() {
		return this.tags;
	}

	/**
	 * Gets collection of strips that contain image data.
	 */
	public ArrayList<byte[]> getStrips() {
		return this.strips;
	}

	/**
	 * Gets collection of tiles that contain image data.
	 */
	public ArrayList<byte[]> getTiles() {
		return this.tiles;
	}

	/**
	 * Gets indexed color table, matching index values to RGB values.
	 */
	public byte[] getColorMap() {
		return this.colorMap;
	}

	/**
	 * Sets indexed color table, used to create Index PDF color space.
	 */
	public void setColorMap(byte[] colorMap) {
		this.colorMap = colorMap;
	}

	/**
	 * Gets BPC for each channel.
	 */
	public long[] getBitsPerSample() {
		return this.bitsPerSample;
	}

	/**
	 * Sets BPC for each channel. Value from BitsPerSample tag is used by default.
	 */
	public void setBitsPerSample(long[] bitsPerSample) {
		this.bitsPerSample = bitsPerSample;
	}

	/**
	 * Gets the values of the ExtraSamples TIFF tag.
	 */
	public long[] getExtraSamples() {
		return this.extraSamples;
	}

	public void setExtraSamples(long[] extraSamples) {
		this.extraSamples = extraSamples;
	}

	/**
	 * Gets frame width (in pixels).
	 */
	public int getImageWidth() {
		// Returns -1 when the tag is absent; createStream passes that value unchanged into the
		// Width entry.
		int val = -1;
		if (tags.containsKey(TiffTag.IMAGEWIDTH))
			val = (int) tags.get(TiffTag.IMAGEWIDTH).getValue();

		return val;
	}

	/**
	 * Gets frame height (in pixels).
	 */
	public int getImageHeight() {
		int val = -1;
		if (tags.containsKey(TiffTag.IMAGEHEIGHT))
			val = (int) tags.get(TiffTag.IMAGEHEIGHT).getValue();

		return val;
	}

	/**
	 * Gets horizontal scanner resolution (dpi) specified in TIFF document. This value
	 * is only informational and may not be used.
	 */
	public double getXResolution() {
		// 0.0 stands for an absent tag, so callers cannot tell a missing resolution from a zero
		// one.
		double val = 0.0;
		if (tags.containsKey(TiffTag.XRESOLUTION))
			val = tags.get(TiffTag.XRESOLUTION).getDoubleValue();

		return val;
	}

	/**
	 * Gets vertical scanner resolution (dpi) specified in TIFF document. This value
	 * is only informational and may not be used.
	 */
	public double getYResolution() {
		double val = 0.0;
		if (tags.containsKey(TiffTag.YRESOLUTION))
			val = tags.get(TiffTag.YRESOLUTION).getDoubleValue();

		return val;
	}

	/**
	 * Gets tile width (in pixels). -1 is returned if tag is absent.
	 */
	public int getTileWidth() {
		int val = -1;
		if (tags.containsKey(TiffTag.TILEWIDTH))
			val = (int) tags.get(TiffTag.TILEWIDTH).getValue();

		return val;
	}

	/**
	 * Gets tile height (in pixels). -1 is returned if tag is absent.
	 */
	public int getTileHeight() {
		int val = -1;
		if (tags.containsKey(TiffTag.TILEHEIGHT))
			val = (int) tags.get(TiffTag.TILEHEIGHT).getValue();

		return val;
	}

	/**
	 * Reads frame image data (either strips or tiles).
	 */
	public void readImageData() {
		// Tiles win when both layouts are tagged; strips load only when a tile tag is missing, and
		// nothing loads unless one offsets/byte-counts pair is complete.
		if (tags.containsKey(TiffTag.TILEOFFSETS)
				&& tags.containsKey(TiffTag.TILEBYTECOUNTS))
			loadTiles();
		else if (tags.containsKey(TiffTag.STRIPOFFSETS)
				&& tags.containsKey(TiffTag.STRIPBYTECOUNTS))
			loadStrips();
	}

	/**
	 * Loads (image data) tiles collection.
	 */
	public void loadTiles() {
		if (tags.containsKey(TiffTag.TILEOFFSETS)
				&& tags.containsKey(TiffTag.TILEBYTECOUNTS)) {
			// A negative count would make the array allocation below throw, so such frames are
			// left without tiles.
			if (tags.get(TiffTag.TILEOFFSETS).getCount() < 0
					|| tags.get(TiffTag.TILEBYTECOUNTS).getCount() < 0)
				return;

			// Read tile offsets
			IfdEntry entry = tags.get(TiffTag.TILEOFFSETS);
			// A count of 1 means the entry's value field holds the offset itself; a larger count
			// means the value is the file offset of an array of LONG entries or, for any other
			// field type, 16-bit entries.
			long[] tileOffsets = new long[entry.getCount()];
			if (tileOffsets.length == 1)
				tileOffsets[0] = entry.getValue();
			else {
				reader.getStream().seek(entry.getValue(), SeekOrigin.BEGIN);
				for (int i = 0; i < tileOffsets.length; i++)
					if (entry.getFieldType() == FieldType.LONG)
						tileOffsets[i] = reader.readUInt32();
					else
						// WORD
						tileOffsets[i] = reader.readUInt16();
			}

			// Read tile byte counts
			entry = tags.get(TiffTag.TILEBYTECOUNTS);
			long[] tileLengths = new long[entry.getCount()];
			if (tileLengths.length == 1)
				tileLengths[0] = entry.getValue();
			else {
				reader.getStream().seek(entry.getValue(), SeekOrigin.BEGIN);
				for (int i = 0; i < tileLengths.length; i++)
					if (entry.getFieldType() == FieldType.LONG)
						tileLengths[i] = reader.readUInt32();
					else
						// WORD
						tileLengths[i] = reader.readUInt16();
			}

			// Read tiles
			if (tileLengths.length != tileOffsets.length)
				return; // exit here

			// Mismatched table lengths leave tiles empty; otherwise each tile is read whole at its
			// offset, and the first one that cannot be read stops the loop, keeping only the tiles
			// before it.
			for (int i = 0; i < tileOffsets.length; i++) {
				reader.getStream().seek(tileOffsets[i], SeekOrigin.BEGIN);
				byte[] strip = readBlock(reader.getStream(), tileLengths[i]);
				if (strip == null)
					break;

				tiles.add(strip);
			}
		}
	}

	/**
	 * Same table layout as the tile tables, but the result is kept in fields so loadStrips,
	 * writeImage and writeAlpha all share it.
	 */
	private void loadStripTable() {
		if (tags.containsKey(TiffTag.STRIPOFFSETS)
				&& tags.containsKey(TiffTag.STRIPBYTECOUNTS)) {
			if (tags.get(TiffTag.STRIPOFFSETS).getCount() < 0
					|| tags.get(TiffTag.STRIPBYTECOUNTS).getCount() < 0)
				return;

			// Read strip offsets
			IfdEntry entry = tags.get(TiffTag.STRIPOFFSETS);
			// Replaces any earlier table, so calling this again rereads both arrays from the
			// source.
			stripOffsets = new long[entry.getCount()];
			if (stripOffsets.length == 1)
				stripOffsets[0] = entry.getValue();
			else {
				reader.getStream().seek(entry.getValue(), SeekOrigin.BEGIN);
				for (int i = 0; i < stripOffsets.length; i++)
					if (entry.getFieldType() == FieldType.LONG)
						stripOffsets[i] = reader.readUInt32();
					else
						// WORD
						stripOffsets[i] = reader.readUInt16();
			}

			// Read strip byte counts
			entry = tags.get(TiffTag.STRIPBYTECOUNTS);
			stripByteCounts = new long[entry.getCount()];
			if (stripByteCounts.length == 1)
				stripByteCounts[0] = entry.getValue();
			else {
				reader.getStream().seek(entry.getValue(), SeekOrigin.BEGIN);
				for (int i = 0; i < stripByteCounts.length; i++)
					if (entry.getFieldType() == FieldType.LONG)
						stripByteCounts[i] = reader.readUInt32();
					else
						// WORD
						stripByteCounts[i] = reader.readUInt16();
			}

			// Tables of different length are unusable
			if (stripByteCounts.length != stripOffsets.length)
				stripOffsets = null;
		}
	}

	/**
	 * Loads (image data) strips collection.
	 */
	private void loadStrips() {
		// Load strip table used for constructing strip streams separately
		loadStripTable();
		// Null here when the tags were absent, a count was negative or the two tables differed in
		// length; in each case no strips are added.
		if (stripOffsets != null) {
			// Read strips
			for (int i = 0; i < stripOffsets.length; i++) {
				// Each strip is read whole at its own offset; the first strip that cannot be read
				// ends the loop and the strips before it stay in the list.
				reader.getStream().seek(stripOffsets[i], SeekOrigin.BEGIN);
				byte[] strip = readBlock(reader.getStream(), stripByteCounts[i]);
				if (strip == null)
					break;

				// Compressed strips are swapped once decoded.
				if (!tags.containsKey(TiffTag.COMPRESSION) || TiffCompression.fromValue((int) tags
						.get(TiffTag.COMPRESSION).getValue()) == TiffCompression.UNCOMPRESSED)
					swapBytes16(strip);

				strips.add(strip);
			}
		}
	}

	/**
	 * Special processing here if data is 16 bits per sample: swap byte order. Returns the data.
	 */
	private byte[] swapBytes16(byte[] strip) {
		// Only 16-bit samples from a little-endian reader are swapped, giving high byte first as
		// PDF sample data expects; e.g. bytes 0x34 0x12 become 0x12 0x34. It works in place, and
		// an odd final byte is left as it is.
		if (bitsPerSample != null && bitsPerSample[0] == 16 && reader instanceof LittleEndianBinaryReader) {
			int uh = strip.length / 2;
			byte b;
			for (int j = 0; j < uh; j++) {
				b = strip[j * 2];
				strip[j * 2] = strip[j * 2 + 1];
				strip[j * 2 + 1] = b;
			}
		}
		return strip;
	}

	/**
	 * Reads the given number of bytes from the current stream position. Returns null
	 * if the length is invalid or the stream ends before all bytes are read.
	 */
	private byte[] readBlock(Stream stream, long length) {
		// Negative lengths and lengths that cannot fit a Java array give null instead of a failed
		// allocation.
		if (length < 0 || length > Integer.MAX_VALUE)
			return null;

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads in chunks of at most 64 KiB; e.g. a length of 150000 is read as 65536, 65536 and
		// 18928 bytes. A length of 0 makes an empty chunk, skips the loop and returns an empty
		// array.
		byte[] chunk = new byte[(int) Math.min(length, 64 * 1024)];
		long remaining = length;
		while (remaining > 0) {
			int n = stream.read(chunk, 0, (int) Math.min(remaining, chunk.length));
			// A read that yields nothing before the length is reached means the stream ended
			// early, so the partial data is dropped.
			if (n <= 0)
				return null;
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Loads ColorMap tag value.
	 */
	public void loadColorMap() {
		if (tags.containsKey(TiffTag.COLORMAP)) {
			IfdEntry entry = tags.get(TiffTag.COLORMAP);
			// The entry count is the number of 16-bit values, three per colour, so it equals the
			// byte size of the interleaved RGB table.
			colorMap = new byte[entry.getCount()];
			int intVal;
			byte[] intBuf;
			int numColors = entry.getCount() / 3;
			// The colour map is always read from the offset in the value field.
			reader.getStream().seek(entry.getValue(), SeekOrigin.BEGIN);
			intBuf = new byte[2];
			// TIFF stores all red values, then all green, then all blue; the three passes
			// interleave them into RGB triples at 3*i, 3*i+1 and 3*i+2.
			for (int i = 0; i < numColors; i++) {
				intVal = reader.readUInt16();
				// Values above 255 are scaled from 16 bits and rounded: 32768 gives
				// 255*32768/65535+0.5, about 128.0, so 128, and 65535 gives 255. Values up to 255
				// are copied unchanged, so a map holding 8-bit values survives as is.
				if (intVal > 255)
					colorMap[3 * i] = (byte) (255 * intVal / 65535.0d + 0.5d);
				else
					colorMap[3 * i] = (byte) intVal;
			}

			for (int i = 0; i < numColors; i++) {
				intVal = reader.readUInt16();
				if (intVal > 255)
					colorMap[3 * i + 1] = (byte) (255 * intVal / 65535.0d + 0.5d);
				else
					colorMap[3 * i + 1] = (byte) intVal;
			}

			for (int i = 0; i < numColors; i++) {
				intVal = reader.readUInt16();
				if (intVal > 255)
					colorMap[3 * i + 2] = (byte) (255 * intVal / 65535.0d + 0.5d);
				else
					colorMap[3 * i + 2] = (byte) intVal;
			}
		}
	}

	/**
	 * Loads BitsPerSample tag value.
	 */
	public void loadBitsPerSample() {
		if (tags.containsKey(TiffTag.BITSPERSAMPLES)) {
			IfdEntry entry = tags.get(TiffTag.BITSPERSAMPLES);
			// A count of 1 is stored inline in the value field; otherwise the value points to an
			// array of SHORT entries or, for any other field type, 32-bit entries.
			if (entry.getCount() == 1) {
				bitsPerSample = new long[1];
				bitsPerSample[0] = entry.getValue();
			} else {
				this.reader.getStream().seek(entry.getValue(), SeekOrigin.BEGIN);
				bitsPerSample = new long[entry.getCount()];
				for (int i = 0; i < entry.getCount(); i++)
					if (entry.getFieldType() == FieldType.SHORT)
						bitsPerSample[i] = reader.readUInt16();
					else
						// LONG
						bitsPerSample[i] = reader.readUInt32();
			}
		}
	}

	/**
	 * Loads ExtraSamples tag value.
	 */
	public void loadExtraSamples() {
		if (tags.containsKey(TiffTag.EXTRASAMPLES)) {
			IfdEntry entry = tags.get(TiffTag.EXTRASAMPLES);
			// Same inline-or-array layout as bits per sample; a non-null result switches on alpha
			// handling in createStream and the writers.
			if (entry.getCount() == 1) {
				extraSamples = new long[1];
				extraSamples[0] = entry.getValue();
			} else {
				this.reader.getStream().seek(entry.getValue(), SeekOrigin.BEGIN);
				extraSamples = new long[entry.getCount()];
				for (int i = 0; i < entry.getCount(); i++)
					if (entry.getFieldType() == FieldType.SHORT)
						extraSamples[i] = reader.readUInt16();
					else
						// LONG
						extraSamples[i] = reader.readUInt32();
			}
		}
	}

	/**
	 * Creates a PDF stream from TIFF frame.
	 */
	public PDFCosStream createPdfStream(boolean isRgb) throws TiffDecodeException {
		PDFCosStream imageStream = null;

		// The default is never used: a frame without the tag throws, so only frames that name
		// their colour model are converted.
		this.photometric = PhotometricInterpretation.WHITEISZERO;
		if (tags.containsKey(TiffTag.PHOTOMETRICINTERPRETATION))
			this.photometric = PhotometricInterpretation.fromValue((int) tags
					.get(TiffTag.PHOTOMETRICINTERPRETATION).getValue());
		else
			throw new TiffDecodeException("Invalid TIFF frame, unknown colorspace.");

		// A missing Compression tag means uncompressed data.
		this.compression = TiffCompression.UNCOMPRESSED;
		if (tags.containsKey(TiffTag.COMPRESSION))
			this.compression = TiffCompression.fromValue((int) tags.get(
					TiffTag.COMPRESSION).getValue());

		this.predictor = 1;
		if (tags.containsKey(TiffTag.PREDICTOR))
			this.predictor = (int) tags.get(TiffTag.PREDICTOR).getValue();

		// Builds the data stream and filter first; only the ColorSpace entry is added below.
		imageStream = createStream(this.compression, this.predictor, this.photometric,
				isRgb);

		// Photometric values without a case here leave the stream without a ColorSpace entry.
		switch (this.photometric) {
		case WHITEISZERO:
		case BLACKISZERO:
			imageStream.put(PDFCosNames.ColorSpace, PDFCosNames.DeviceGray);
			break;

		case RGB:
			imageStream.put(PDFCosNames.ColorSpace, PDFCosNames.DeviceRGB);
			break;

		case RGBPALETTE:
			// A palette becomes an Indexed space over DeviceRGB whose lookup table is a
			// Flate-compressed stream; hival is entries minus one, e.g. 256 colours give 768 bytes
			// and hival 255. Without a loaded colour map the frame falls back to DeviceGray.
			if (colorMap != null) {
				PDFCosStream index = new PDFCosStream();
				index.put(PDFCosNames.Filter, PDFCosNames.FlateDecode);
				index.setInternalStream(PDFFilter.flateEncode(new MemoryStream(colorMap)));

				PDFCosArray colorspace = new PDFCosArray();
				colorspace.add(PDFCosNames.Indexed);
				colorspace.add(PDFCosNames.DeviceRGB);
				colorspace.add(new PDFCosNumber(colorMap.length / 3 - 1));
				colorspace.add(index);

				imageStream.put(PDFCosNames.ColorSpace, colorspace);
			} else
				imageStream.put(PDFCosNames.ColorSpace, PDFCosNames.DeviceGray);

			break;

		case CMYK:
			imageStream.put(PDFCosNames.ColorSpace, PDFCosNames.DeviceCMYK);
			break;
		}

		return imageStream;
	}

	/**
	 * Creates the image dictionary, picks the PDF filter for the TIFF compression and, unless on
	 * demand, fills the stream with converted strip data; alpha collected along the way becomes an
	 * SMask.
	 */
	private PDFCosStream createStream(TiffCompression compression, int predictor,
			PhotometricInterpretation photometric, boolean isRgb)
			throws TiffDecodeException {
		PDFCosStream imageStream = null;
		// separate alpha channel into SMask if we have extra samples.
		PDFBlockStream alphaBuffer = null;
		boolean[] hasTransparency = null;
		boolean createAlphaChannel = false;

		if (!onDemand)
			imageStream = new PDFCosStream();
		else {
			// The on-demand stream gets stream id 1, which saveStream routes to writeImage. isRgb
			// is passed only when there are no extra samples; with extra samples it gets false.
			PDFCosOnDemandStream imageStreamOnDemand = new PDFCosOnDemandStream(
					reader.getStream(), (extraSamples == null) ? isRgb : false);
			imageStreamOnDemand.setOnDemandStream(this, 1);
			imageStream = imageStreamOnDemand;
		}
		imageStream.put(PDFCosNames.Subtype, PDFCosNames.Image);
		imageStream.put(PDFCosNames.Width, new PDFCosNumber(getImageWidth()));
		imageStream.put(PDFCosNames.Height, new PDFCosNumber(getImageHeight()));

		int width, height;
		PDFBlockStream stripData;

		// Without a BitsPerSample tag only fax compression can go on, with 1 bit per component;
		// every other compression throws.
		if (bitsPerSample != null)
			imageStream.put(PDFCosNames.BitsPerComponent, new PDFCosNumber(
					bitsPerSample[0]));
		else {
			switch (compression) {
			case GROUP3FAX:
			case GROUP4FAX:
				imageStream.put(PDFCosNames.BitsPerComponent, new PDFCosNumber(1.0));
				break;

			default:
				throw new TiffDecodeException(
						"BitsPerComponent cannot be determined for TIFF image.");
			}
		}

		// Alpha bytes are gathered in alphaBuffer; hasTransparency is a one-element array so
		// separateAlpha can report back through it.
		if (extraSamples != null) {
			alphaBuffer = new PDFBlockStream();
			hasTransparency = new boolean[] { false };
		}

		// Append strip data to image stream
		width = this.getImageWidth();
		height = this.getImageHeight();
		stripData = new PDFBlockStream();
		switch (compression) {
		case GROUP3FAX:
		case GROUP4FAX:
		case CCITT1D: {
			PDFCosDictionary ccittParms = new PDFCosDictionary();
			// Columns, K and BlackIs1 first drive the decoder used for Group 3 strips below; the
			// entries are then changed to describe the re-encoded output.
			ccittParms.put(PDFCosNames.Columns, new PDFCosNumber(width));

			// Check encoding scheme
			int k = -1; // Pure 2D
			// K is 1 for CCITT1D, -1 for Group 4, and taken from T4Options (0 or 1) for Group 3,
			// which may also set EncodedByteAlign.
			if (compression == TiffCompression.CCITT1D)
				k = 1;
			else if (compression == TiffCompression.GROUP3FAX)
				k = applyT4Options(ccittParms);
			ccittParms.put(PDFCosNames.K, new PDFCosNumber(k));

			// BlackIs1 is true only for WhiteIsZero frames.
			if (photometric == PhotometricInterpretation.WHITEISZERO)
				ccittParms.put(PDFCosNames.BlackIs1, new PDFCosBoolean(true));
			else
				ccittParms.put(PDFCosNames.BlackIs1, new PDFCosBoolean(false));

			// In case of streaming mode strips are not loaded i.e. raw data is not
			// processed here.
			if (!onDemand) {
				// Group 4 and CCITT1D strips are merged by FaxStripBuilder using RowsPerStrip (0
				// when absent) and FillOrder (1 when absent), with the whole image height.
				if (compression == TiffCompression.GROUP4FAX
						|| compression == TiffCompression.CCITT1D) {
					// Merge strips into a single CCITTFaxDecode data stream.
					int rowsPerStripTemp = 0;
					int fillOrder = 1;
					if (tags.containsKey(TiffTag.ROWSPERSTRIP))
						rowsPerStripTemp = (int) tags.get(TiffTag.ROWSPERSTRIP).getValue();
					if (tags.containsKey(TiffTag.FILLORDER))
						fillOrder = (int) tags.get(TiffTag.FILLORDER).getValue();

					stripData = new FaxStripBuilder(compression, width, height,
							rowsPerStripTemp, strips, fillOrder).build();
				} else {
					// Group 3 strips are decoded one at a time with RowsPerStrip as Rows; the
					// decoder is reset between strips so no state carries over, and Rows is
					// removed afterwards.
					if (tags.containsKey(TiffTag.ROWSPERSTRIP))
						ccittParms.put(PDFCosNames.Rows,
								new PDFCosNumber(tags.get(TiffTag.ROWSPERSTRIP).getValue()));

					CCITTFaxDecoder decoder = new CCITTFaxDecoder(ccittParms);

					for (int i = 0; i < strips.size(); i++) {
						PDFBlockStream fragment = new PDFBlockStream();
						decoder.decode(new MemoryStream(strips.get(i)), fragment);
						fragment.writeTo(stripData);

						decoder.reset();
					}
					ccittParms.put(PDFCosNames.Rows, null);
				}
				// The merged data is rewound and re-encoded as one image by CcittEncoder, which is
				// why the final parameters below no longer depend on the source scheme.
				stripData.setPosition(0);
				imageStream.setInternalStream(new CcittEncoder(width, height, stripData,
						false).encode());
			}

			// The output is described as pure 2D coding without byte alignment, so K becomes -1
			// and EncodedByteAlign is removed even when T4Options set it.
			imageStream.put(PDFCosNames.Filter, PDFCosNames.CCITTFaxDecode);
			// Pure 2D
			ccittParms.put(PDFCosNames.K, new PDFCosNumber(-1.0));
			ccittParms.put(PDFCosNames.getMatchingName("/EncodedByteAlign"), null);
			imageStream.put(PDFCosNames.DecodeParms, ccittParms);
			break;
		}

		case PACKBITS:
			// PackBits is PDF's run-length coding: unpack the strips, then as uncompressed
			for (int i = 0; i < strips.size(); i++)
				strips.set(i, swapBytes16(PDFFilter.runLengthDecode(new MemoryStream(strips.get(i))).toArray()));
		// PackBits falls through to here after each strip has been run-length decoded and
		// byte-swapped above, so from now on it is handled like uncompressed data.
		case UNCOMPRESSED:
			imageStream.put(PDFCosNames.Filter, PDFCosNames.FlateDecode);

			// In case of streaming mode strips are not loaded i.e. raw data is not
			// processed here.
			if (!onDemand) {
				// The transparency flag is reset per strip and OR-ed into createAlphaChannel, so a
				// single strip with a non-opaque alpha value is enough to add an SMask.
				if (extraSamples != null) {
					// Separate RGB data from Alpha.
					for (int i = 0; i < strips.size(); i++) {
						hasTransparency[0] = false;
						PDFBlockStream fragment = separateAlpha(new MemoryStream(
								strips.get(i)), photometric, alphaBuffer, hasTransparency);
						createAlphaChannel |= hasTransparency[0];
						fragment.writeTo(stripData);
					}
				} else {
					// No alpha data, copy stream.
					for (int i = 0; i < strips.size(); i++)
						stripData.write(strips.get(i), 0, strips.get(i).length);
				}

				stripData.setPosition(0);
				// 1-bit data is re-encoded as CCITT Group 4 (K -1, BlackIs1 false), and
				// CcittEncoder is told whether the frame is WhiteIsZero; deeper data is
				// Flate-compressed instead.
				if (bitsPerSample[0] == 1) {
					imageStream.setInternalStream(new CcittEncoder(width, height, stripData,
							photometric == PhotometricInterpretation.WHITEISZERO)
							.encode());

					PDFCosDictionary ccittParms = new PDFCosDictionary();
					ccittParms.put(PDFCosNames.Columns, new PDFCosNumber(width));
					ccittParms.put(PDFCosNames.K, new PDFCosNumber(-1.0));
					ccittParms.put(PDFCosNames.BlackIs1, new PDFCosBoolean(false));
					imageStream.put(PDFCosNames.Filter, PDFCosNames.CCITTFaxDecode);
					imageStream.put(PDFCosNames.DecodeParms, ccittParms);
				} else
					imageStream.setInternalStream(PDFFilter.flateEncode(stripData));
			}
			break;

		case ZIP:
		case ADOBEDEFLATE:
			if (!onDemand) {
				// Predictor parameters count every sample, alpha included, because the differences
				// were computed on the full pixel before alpha is split off.
				PDFCosDictionary parms = horizontalPredictorParms(imageStream);
				// Merge all strips into one
				for (int i = 0; i < strips.size(); i++) {
					MemoryStream mem = new MemoryStream(strips.get(i));
					// Each strip is inflated on its own and swapped after decoding; uncompressed
					// strips were swapped when loaded.
					PDFBlockStream fragment = new PDFBlockStream(swapBytes16(PDFFilter.flateDecode(mem).toArray()));
					// Prediction is undone per strip and before the alpha split, since every strip
					// holds whole rows and the differences run across all samples of a pixel.
					if (predictor == 2) {
						PDFBlockStream predictedStripData = new PDFBlockStream();
						PDFFilter.removePrediction(fragment, parms, predictedStripData, true);
						fragment = predictedStripData;
					}

					if (extraSamples != null) {
						// Separate RGB data from Alpha.
						hasTransparency[0] = false;
						fragment = separateAlpha(fragment, photometric, alphaBuffer,
								hasTransparency);
						createAlphaChannel |= hasTransparency[0];
					}

					fragment.writeTo(stripData);
				}

				stripData.setPosition(0);
				imageStream.setInternalStream(PDFFilter.flateEncode(stripData));
			}
			imageStream.put(PDFCosNames.Filter, PDFCosNames.FlateDecode);
			// In on-demand mode the reader decodes the data, so DecodeParms carries the predictor;
			// Colors excludes extra samples, e.g. 4 samples with 1 extra give 3.
			if (onDemand && predictor == 2) {
				PDFCosDictionary parms = horizontalPredictorParms(imageStream);
				if (extraSamples != null)
					parms.put(PDFCosNames.Colors,
							new PDFCosNumber(bitsPerSample.length - extraSamples.length));
				imageStream.put(PDFCosNames.DecodeParms, parms);
			}
			break;

		case LZW:
			imageStream.put(PDFCosNames.Filter, PDFCosNames.FlateDecode);

			if (!this.onDemand) {
				// Prepare for apply PDF prediction
				PDFCosDictionary parms = horizontalPredictorParms(imageStream);
				// reinit per strip gives each strip a fresh LZW code table, since every strip is
				// coded on its own.
				LZWDecoder lzwDecoder = new LZWDecoder(null);

				// Merge all strips into one
				for (int i = 0; i < strips.size(); i++) {
					lzwDecoder.reinit(null, false);
					PDFBlockStream fragment = new PDFBlockStream(swapBytes16(lzwDecoder.decode(
							new MemoryStream(strips.get(i))).toArray()));
					// If predictor is used, then we've not apply reverse prediction, thus
					// do it here.
					if (predictor == 2) {
						PDFBlockStream predictedStripData = new PDFBlockStream();
						PDFFilter.removePrediction(fragment, parms, predictedStripData,
								true);
						fragment = predictedStripData;
					}

					if (extraSamples != null) {
						// if we are done with removing prediction we need to
						// remove the alpha channel.
						hasTransparency[0] = false;
						fragment = separateAlpha(fragment, photometric, alphaBuffer,
								hasTransparency);
						createAlphaChannel |= hasTransparency[0];
					}

					fragment.writeTo(stripData);
				}

				// After merging, 1-bit images are rewritten as CCITT Group 4 like the uncompressed
				// path, and all others are Flate-compressed; the Filter is FlateDecode unless
				// replaced here.
				stripData.setPosition(0);

				// 1bpp data
				if (bitsPerSample[0] == 1) {
					// Imitate 1bpp using CCITT Fax
					CcittEncoder ccittEnc = new CcittEncoder(width, height, stripData,
							photometric == PhotometricInterpretation.WHITEISZERO);
					imageStream.setInternalStream(ccittEnc.encode());

					PDFCosDictionary ccittParms = new PDFCosDictionary();
					ccittParms.put(PDFCosNames.Columns, new PDFCosNumber(width));
					ccittParms.put(PDFCosNames.K, new PDFCosNumber(-1.0));
					ccittParms.put(PDFCosNames.BlackIs1, new PDFCosBoolean(false));
					imageStream.put(PDFCosNames.Filter, PDFCosNames.CCITTFaxDecode);
					imageStream.put(PDFCosNames.DecodeParms, ccittParms);
				} else
					imageStream.setInternalStream(PDFFilter.flateEncode(stripData));
			}
			break;
		}

		// Check if having alpha data
		if (createAlphaChannel || (onDemand && extraSamples != null)) {
			// Create alpha data sample reference
			PDFCosStream alpha = null;

			// In on-demand mode the SMask is always added when extra samples exist, since the data
			// is not inspected; stream id 2 routes its writing to writeAlpha.
			if (onDemand) {
				PDFCosOnDemandStream imageStreamOnDemand = new PDFCosOnDemandStream(
						this.reader.getStream(), isRgb);
				imageStreamOnDemand.setOnDemandStream(this, 2);
				alpha = imageStreamOnDemand;
			} else
				alpha = new PDFCosStream();

			// The SMask reuses the image size and bit depth and is a DeviceGray image.
			alpha.put(PDFCosNames.Width, new PDFCosNumber(width));
			alpha.put(PDFCosNames.Height, new PDFCosNumber(height));
			alpha.put(PDFCosNames.BitsPerComponent, new PDFCosNumber(bitsPerSample[0]));
			alpha.put(PDFCosNames.Subtype, PDFCosNames.Image);
			alpha.put(PDFCosNames.ColorSpace, PDFCosNames.DeviceGray);
			alpha.put(PDFCosNames.Filter, PDFCosNames.FlateDecode);
			// Only on-demand ZIP or Deflate alpha gets predictor parameters, with a single colour
			// per pixel.
			if (onDemand && predictor == 2 && (compression == TiffCompression.ZIP
					|| compression == TiffCompression.ADOBEDEFLATE)) {
				PDFCosDictionary alphaParms = horizontalPredictorParms(alpha);
				alphaParms.put(PDFCosNames.Colors, new PDFCosNumber(1.0));
				alpha.put(PDFCosNames.DecodeParms, alphaParms);
			}
			if (!onDemand) {
				// alphaBuffer holds the alpha bytes collected by separateAlpha across all strips.
				alpha.setInternalStream(PDFFilter.flateEncode(alphaBuffer));
			}
			imageStream.put(PDFCosNames.SMask, alpha);
		}

		return imageStream;
	}

	/**
	 * Gets the parameters that undo TIFF's horizontal differencing (Predictor 2) on the rows of
	 * the image stream.
	 */
	private PDFCosDictionary horizontalPredictorParms(PDFCosStream imageStream) {
		// Colors counts every sample and Columns copies the Width entry, so the image dictionary
		// must already have Width; bitsPerSample must be non-null.
		PDFCosDictionary parms = new PDFCosDictionary();
		parms.put(PDFCosNames.Colors, new PDFCosNumber(bitsPerSample.length));
		parms.put(PDFCosNames.BitsPerComponent,
				new PDFCosNumber(bitsPerSample[0]));
		parms.put(PDFCosNames.Columns, imageStream.get(PDFCosNames.Width));
		parms.put(PDFCosNames.Predictor, new PDFCosNumber(2.0));
		return parms;
	}

	/**
	 * Gets K for Group 3 strips from the T4Options tag: 1 when rows may be 2-D coded, else 0;
	 * its fill bit sets EncodedByteAlign.
	 */
	private int applyT4Options(PDFCosDictionary ccittParms) {
		// With no T4Options tag both bits are 0. Bit 0 (2-D coding) gives K 1, and bit 2 (fill
		// bits) sets EncodedByteAlign; e.g. options 5 yield K 1 with byte alignment.
		long options = tags.containsKey(TiffTag.T4OPTIONS) ? tags.get(TiffTag.T4OPTIONS).getValue() : 0;
		if ((options & 4) != 0)
			ccittParms.put(PDFCosNames.getMatchingName("/EncodedByteAlign"), new PDFCosBoolean(true));
		return (int) (options & 1);
	}

	/**
	 * Method used to remove alpha channel from RGB/RGBA channels. Doesn't do anything if
	 * image is not RGB.
	 */
	private PDFBlockStream separateAlpha(Stream stripData,
			PhotometricInterpretation photometric, Stream alphaData, boolean[] hasAlpha) {
		// Splits interleaved pixels one row at a time: the colour bytes of each pixel go to the
		// returned stream and its alpha byte goes to alphaData.
		PDFBlockStream output = new PDFBlockStream();
		int rowLen = 0;
		int outLen = 0;
		int bpp = 2;
		int outBpp = 1;
		int alphaBpp = 1;
		int width = this.getImageWidth();

		hasAlpha[0] = false;

		if (photometric == PhotometricInterpretation.RGB) {
			// With at least four samples the sizes come from the real depths; e.g. 8,8,8,8 gives
			// bpp 4, outBpp 3 and a row of 4*width bytes.
			if (bitsPerSample.length >= 4) {
				// Bits per sample can differ from 8
				int totalBits = 0;
				for (int i = 0; i < bitsPerSample.length; ++i) {
					totalBits += bitsPerSample[i];
				}
				bpp = totalBits / 8;
				outBpp = ((int) (bitsPerSample[0] + bitsPerSample[1] + bitsPerSample[2]) / 8);
				alphaBpp = 1;
			} else {
				// Bits per pixel are assumed to be of 8 bits size
				bpp = 4;
				outBpp = 3;
				alphaBpp = 1;
			}
			rowLen = bpp * width;
			outLen = outBpp * width;
		} else {
			// Gray or CMYK with alpha: the colour samples, then one alpha byte
			int totalBits = 0;
			// Gray or CMYK keep everything but one trailing alpha byte; e.g. 8,8 gives bpp 2 and
			// outBpp 1, and 8,8,8,8,8 gives 5 and 4.
			for (int i = 0; i < bitsPerSample.length; ++i)
				totalBits += bitsPerSample[i];
			bpp = totalBits / 8;
			outBpp = bpp - alphaBpp;
			rowLen = bpp * width;
			outLen = outBpp * width;
		}

		byte[] buffer = new byte[rowLen];
		byte[] outBuf = new byte[outLen];

		// Each read is meant to return exactly one row of rowLen bytes; the loop ends when the
		// source yields nothing more.
		while (stripData.read(buffer, 0, buffer.length) > 0) {
			for (int i = 0; i < width; i++)
				System.arraycopy(buffer, bpp * i, outBuf, outBpp * i, outBpp);

			// Handle alpha
			if (alphaData != null) {
				// Any alpha byte other than 0xFF (-1 as a signed byte) marks the frame as having
				// real transparency.
				for (int i = 0; i < width; i++) {
					// Write alpha data to separate alpha image stream
					alphaData.write(buffer, bpp * i + outBpp, alphaBpp);

					// Check whether current alpha value is transparent
					for (int j = 0; j < alphaBpp; j++)
						if (buffer[bpp * i + outBpp + j] != -1)
							hasAlpha[0] = true;
				}
			}

			output.write(outBuf, 0, outBuf.length);
		}

		return output;
	}

	@Override
	public void saveStream(Stream imageStream, CosOutputWriter writer, long index,
			int streamId) {
		// Dispatches on the ids given when the on-demand streams were created: 1 is the image, 2
		// its alpha; other ids write nothing.
		if (streamId == 1)
			this.writeImage(imageStream, writer, index);
		else if (streamId == 2)
			this.writeAlpha(imageStream, writer, index);
	}

	/**
	 * Writes the image data of this frame to the output.
	 */
	private void writeImage(Stream imageStream, CosOutputWriter writer, long index) {
		// Rereads the strip table every time, then reads the strip bytes from imageStream rather
		// than from the reader.
		loadStripTable();

		if (stripOffsets == null)
			return;

		int rowLen = 0;

		int width = this.getImageWidth();
		int height = this.getImageHeight();

		// Two 1 MiB work buffers plus a 5 MiB block that holds the compressed output of one chunk
		// before it is encrypted and written.
		byte[] buffer1 = new byte[1024 * 1024];
		byte[] buffer2 = new byte[1024 * 1024];
		byte[] blockBuf = new byte[1024 * 1024 * 5];
		MemoryStream blockStream = new MemoryStream(blockBuf);

		int c = 0, blockLen = 0;

		// FlateWriter output lands in blockStream; the position is reset before each write so
		// blockBuf[0..blockLen] is exactly the new compressed bytes for that chunk.
		FlateWriter flate = new FlateWriter(blockStream);
		switch (compression) {
		case GROUP3FAX:
		case GROUP4FAX:
		case CCITT1D: {
			PDFCosDictionary ccittParms = new PDFCosDictionary();
			ccittParms.put(PDFCosNames.Columns, new PDFCosNumber(width));

			// Check encoding scheme
			int k = -1; // Pure 2D
			if (compression == TiffCompression.CCITT1D)
				k = 1;
			else if (compression == TiffCompression.GROUP3FAX)
				k = applyT4Options(ccittParms);
			ccittParms.put(PDFCosNames.K, new PDFCosNumber(k));

			if (photometric == PhotometricInterpretation.WHITEISZERO)
				ccittParms.put(PDFCosNames.BlackIs1, new PDFCosBoolean(true));
			else
				ccittParms.put(PDFCosNames.BlackIs1, new PDFCosBoolean(false));

			// RowsPerStrip of 0 (tag absent) means each strip is built with the full image height.
			int rowsPerStrip = 0;
			int fillOrder = 1;
			if (tags.containsKey(TiffTag.ROWSPERSTRIP))
				rowsPerStrip = (int) tags.get(TiffTag.ROWSPERSTRIP).getValue();
			if (tags.containsKey(TiffTag.FILLORDER))
				fillOrder = (int) tags.get(TiffTag.FILLORDER).getValue();

			PDFBlockStream faxData = new PDFBlockStream();
			// Group 3 strips are decoded one after another into faxData, with a decoder reset
			// between strips.
			if (compression != TiffCompression.GROUP4FAX
					&& compression != TiffCompression.CCITT1D) {
				if (rowsPerStrip != 0)
					ccittParms.put(PDFCosNames.Rows, new PDFCosNumber(rowsPerStrip));

				CCITTFaxDecoder decoder = new CCITTFaxDecoder(ccittParms);
				for (int i = 0; i < stripOffsets.length; i++) {
					imageStream.seek(stripOffsets[i], SeekOrigin.BEGIN);
					SubStream stripStream = new SubStream(imageStream, stripByteCounts[i]);
					PDFBlockStream fragment = new PDFBlockStream();
					decoder.decode(stripStream, fragment);
					fragment.writeTo(faxData);
					decoder.reset();
				}
				ccittParms.put(PDFCosNames.Rows, null);
			} else {
				// Convert each strip on its own; the last strip may hold fewer rows.
				ArrayList<byte[]> singleStrip = new ArrayList<byte[]>();
				// Each Group 4 or CCITT1D strip is converted on its own with its own row count;
				// e.g. height 100 and RowsPerStrip 32 give 32, 32, 32 and 4 rows.
				int remainingRows = height;
				int stripRows = height;
				for (int i = 0; i < stripOffsets.length; i++) {
					imageStream.seek(stripOffsets[i], SeekOrigin.BEGIN);
					byte[] strip = readBlock(imageStream, stripByteCounts[i]);
					if (strip == null)
						break;
					singleStrip.clear();
					singleStrip.add(strip);
					if (rowsPerStrip != 0)
						stripRows = Math.min(remainingRows, rowsPerStrip);
					new FaxStripBuilder(compression, width, stripRows, rowsPerStrip,
							singleStrip, fillOrder).build().writeTo(faxData);
					remainingRows -= rowsPerStrip;
				}
			}
			faxData.setPosition(0);
			// The whole image is re-encoded at once, then encrypted with the object number and
			// generation 0 and written in one piece.
			PDFBlockStream encoded = (PDFBlockStream) new CcittEncoder(width, height,
					faxData, false).encode();
			((PDFBlockStream) writer.getStreamWriter().wrapEncryptStream(encoded, (int) index, 0))
					.writeTo(writer.getOutput());
			break;
		}

		case PACKBITS:
		case UNCOMPRESSED:
			// The object key has to be set up before any writeEncryptedBytes call for this stream.
			writer.getStreamWriter().setupObjectKey((int) index, 0);
			for (int i = 0; i < stripOffsets.length; i++) {
				Stream stripStream = openStrip(imageStream, i);
				if (stripStream == null)
					break;
				c = stripStream.read(buffer1, 0, buffer1.length);
				while (c > 0) {
					if (extraSamples != null) {
						// Keep RGB, drop the alpha sample
						int index2 = 0;
						// Pixels are taken as 4 bytes with alpha last; e.g. c = 8 keeps bytes 0-2
						// and 4-6, giving 6 bytes.
						for (int j = 0; j < c; j += 4) {
							buffer2[index2++] = buffer1[j];
							buffer2[index2++] = buffer1[j + 1];
							buffer2[index2++] = buffer1[j + 2];
						}
						c = index2;
						blockStream.setPosition(0);
						flate.write(buffer2, 0, c);
						blockLen = (int) blockStream.getPosition();
						writer.getStreamWriter().writeEncryptedBytes(blockBuf, 0, blockLen,
								writer.getOutput());
					} else {
						blockStream.setPosition(0);
						flate.write(buffer1, 0, c);
						blockLen = (int) blockStream.getPosition();
						writer.getStreamWriter().writeEncryptedBytes(blockBuf, 0, blockLen,
								writer.getOutput());
					}

					c = stripStream.read(buffer1, 0, buffer1.length);
				}
			}
			// finish flushes what Flate still buffers; then finishStream closes the encrypted
			// stream.
			blockStream.setPosition(0);
			flate.finish();
			blockLen = (int) blockStream.getPosition();
			writer.getStreamWriter().writeEncryptedBytes(blockBuf, 0, blockLen,
					writer.getOutput());
			writer.getStreamWriter().finishStream(writer.getOutput());
			break;

		case ADOBEDEFLATE:
		case ZIP:
			// temp receives flateEnc's output for one chunk, and its position afterwards gives the
			// number of bytes produced.
			MemoryStream temp = new MemoryStream(1024 * 1024 * 8);
			FlateEncoder flateEnc = new FlateEncoder(temp);

			writer.getStreamWriter().setupObjectKey((int) index, 0);
			for (int i = 0; i < stripOffsets.length; i++) {
				imageStream.seek(stripOffsets[i], SeekOrigin.BEGIN);
				SubStream stripStream = new SubStream(imageStream, stripByteCounts[i]);
				c = stripStream.read(buffer1, 0, buffer1.length);
				while (c > 0) {
					temp.setPosition(0);
					flateEnc.write(buffer1, 0, c);

					rowLen = (int) temp.getPosition();
					if (extraSamples != null) {
						int index2 = 0;
						// Keeps the first three bytes of every four, checking bounds so a short
						// final group copies only the bytes it has.
						for (int j = 0; j < rowLen; j += 4) {
							buffer2[index2++] = temp.getBuffer()[j];
							if (j + 1 < rowLen) {
								buffer2[index2++] = temp.getBuffer()[j + 1];
							}
							if (j + 2 < rowLen) {
								buffer2[index2++] = temp.getBuffer()[j + 2];
							}

						}
						blockStream.setPosition(0);
						flate.write(buffer2, 0, index2);
						blockLen = (int) blockStream.getPosition();
						writer.getStreamWriter().writeEncryptedBytes(blockBuf, 0, blockLen,
								writer.getOutput());
					} else {
						blockStream.setPosition(0);
						flate.write(temp.getBuffer(), 0, rowLen);
						blockLen = (int) blockStream.getPosition();
						writer.getStreamWriter().writeEncryptedBytes(blockBuf, 0, blockLen,
								writer.getOutput());
					}
					c = stripStream.read(buffer1, 0, buffer1.length);
				}
				// The encoder is reset after each strip.
				flateEnc.reset();
			}

			blockStream.setPosition(0);
			flate.finish();
			blockLen = (int) blockStream.getPosition();
			writer.getStreamWriter().writeEncryptedBytes(blockBuf, 0, blockLen,
					writer.getOutput());
			writer.getStreamWriter().finishStream(writer.getOutput());
			break;

		case LZW:
			MemoryStream block = new MemoryStream(buffer1);
			temp = new MemoryStream(1024 * 1024 * 8);
			LZWDecoder lzwEnc = new LZWDecoder(null, true);

			// Horizontal prediction is undone on the decoded data.
			int x = 0;
			int x2 = width;
			// Channel count for undoing the predictor: 1 for gray and palette, 3 for RGB, 4 for
			// CMYK, plus one when there are extra samples.
			int chans = 1;
			switch (photometric) {
			case RGB:
				chans = 3;
				break;

			case CMYK:
				chans = 4;
				break;
			}
			if (extraSamples != null)
				chans += 1;

			int[] prev = new int[4];
			int y = 0, colorIndex = 0;

			writer.getStreamWriter().setupObjectKey((int) index, 0);
			for (int i = 0; i < stripOffsets.length; i++) {
				// Predictor and LZW state start fresh for every strip, since strips are coded
				// independently.
				prev[3] = 0;
				prev[2] = 0;
				prev[1] = 0;
				prev[0] = 0;
				x = 0;
				colorIndex = 0;
				y = 0;
				lzwEnc.reinit(null, true);
				lzwEnc.clearTable();
				imageStream.seek(stripOffsets[i], SeekOrigin.BEGIN);

				SubStream stripStream = new SubStream(imageStream, stripByteCounts[i]);
				c = stripStream.read(buffer1, 0, buffer1.length);
				while (c > 0) {
					block.setPosition(0);
					temp.setPosition(0);
					// Only the c bytes actually read are passed to the decoder, and the decoded
					// output starts at position 0 of temp.
					lzwEnc.decodeTo(new MemoryStream(java.util.Arrays.copyOf(buffer1, c)), temp);

					rowLen = (int) temp.getPosition();

					int ii = 0;
					// Each byte adds the previous byte of the same channel; x counts bytes in the
					// row and wraps at width*chans. E.g. width 2 RGB rows are 6 bytes, and after
					// the sixth byte prev is cleared.
					if (predictor == 2) {
						for (int j = 0; j < rowLen; j++) {
							ii = j % chans;
							temp.getBuffer()[j] = (byte) (temp
									.getBuffer()[j] + prev[ii]);
							prev[ii] = temp.getBuffer()[j];
							++x;
							x %= x2 * chans;
							// Start of a new row
							if (x == 0)
							{
								prev[3] = 0;
								prev[2] = 0;
								prev[1] = 0;
								prev[0] = 0;
								x = 0;
								y = 0;
								colorIndex = 0;
							}
						}
					}
					int index2 = 0;
					if (extraSamples != null) {
						index2 = 0;
						// Same 3-of-4 byte selection as the Deflate path, dropping the alpha byte.
						for (int j = 0; j < rowLen; j += 4) {
							buffer2[index2++] = temp.getBuffer()[j];
							if (j + 1 < rowLen) {
								buffer2[index2++] = temp.getBuffer()[j + 1];
							}
							if (j + 2 < rowLen) {
								buffer2[index2++] = temp.getBuffer()[j + 2];
							}

						}
						blockStream.setPosition(0);
						flate.write(buffer2, 0, index2);
						blockLen = (int) blockStream.getPosition();
						writer.getStreamWriter().writeEncryptedBytes(blockBuf, 0, blockLen,
								writer.getOutput());
					} else {
						blockStream.setPosition(0);
						flate.write(temp.getBuffer(), 0, rowLen);
						blockLen = (int) blockStream.getPosition();
						writer.getStreamWriter().writeEncryptedBytes(blockBuf, 0, blockLen,
								writer.getOutput());
					}
					c = stripStream.read(buffer1, 0, buffer1.length);
				}
			}
			blockStream.setPosition(0);
			flate.finish();
			blockLen = (int) blockStream.getPosition();
			writer.getStreamWriter().writeEncryptedBytes(blockBuf, 0, blockLen,
					writer.getOutput());
			writer.getStreamWriter().finishStream(writer.getOutput());
			break;
		}
	}

	/**
	 * Opens strip i of the file: its bytes as stored, unpacked for PackBits. Null when a PackBits
	 * strip can't be read whole.
	 */
	private Stream openStrip(Stream imageStream, int i) {
		// A PackBits strip is read whole and decoded in memory, because run-length data cannot be
		// cut at arbitrary chunk boundaries; other strips are a window over imageStream.
		imageStream.seek(stripOffsets[i], SeekOrigin.BEGIN);
		if (compression != TiffCompression.PACKBITS)
			return new SubStream(imageStream, stripByteCounts[i]);
		byte[] packed = readBlock(imageStream, stripByteCounts[i]);
		return packed == null ? null : new MemoryStream(PDFFilter.runLengthDecode(new MemoryStream(packed)).toArray());
	}

	/**
	 * Writes the alpha channel of this frame to the output.
	 */
	private void writeAlpha(Stream imageStream, CosOutputWriter writer, long index) {
		// Unlike writeImage, the table is reused when already loaded, e.g. by an earlier
		// writeImage call.
		if (stripOffsets == null)
			loadStripTable();

		if (stripOffsets == null)
			return;

		int rowLen = 0;

		int width = this.getImageWidth();

		byte[] buffer1 = new byte[1024 * 1024];
		byte[] buffer2 = new byte[1024 * 1024];
		byte[] blockBuf = new byte[1024 * 1024 * 5];
		MemoryStream blockStream = new MemoryStream(blockBuf);

		int c = 0, blockLen = 0;

		FlateWriter buckD = new FlateWriter(blockStream);
		switch (compression) {
		case PACKBITS:
		case UNCOMPRESSED:

			writer.getStreamWriter().setupObjectKey((int) index, 0);
			for (int i = 0; i < stripOffsets.length; i++) {
				Stream stripStream = openStrip(imageStream, i);
				if (stripStream == null)
					break;
				c = stripStream.read(buffer1, 0, buffer1.length);
				while (c > 0) {
					int index2 = 0;
					// Alpha is taken as byte 3 of every 4-byte pixel; e.g. c = 8 keeps buffer1[3]
					// and buffer1[7].
					for (int j = 0; j < c; j += 4) {
						buffer2[index2++] = buffer1[j + 3];
					}
					blockStream.setPosition(0);
					buckD.write(buffer2, 0, index2);
					blockLen = (int) blockStream.getPosition();
					writer.getStreamWriter().writeEncryptedBytes(blockBuf, 0, blockLen,
							writer.getOutput());

					c = stripStream.read(buffer1, 0, buffer1.length);
				}
			}
			blockStream.setPosition(0);
			buckD.finish();
			blockLen = (int) blockStream.getPosition();
			writer.getStreamWriter().writeEncryptedBytes(blockBuf, 0, blockLen,
					writer.getOutput());
			writer.getStreamWriter().finishStream(writer.getOutput());
			break;

		case ADOBEDEFLATE:
		case ZIP:
			MemoryStream temp = new MemoryStream(1024 * 1024 * 8);
			FlateEncoder flateEnc = new FlateEncoder(temp);

			writer.getStreamWriter().setupObjectKey((int) index, 0);
			for (int i = 0; i < stripOffsets.length; i++) {
				imageStream.seek(stripOffsets[i], SeekOrigin.BEGIN);
				SubStream stripStream = new SubStream(imageStream, stripByteCounts[i]);
				c = stripStream.read(buffer1, 0, buffer1.length);
				while (c > 0) {
					temp.setPosition(0);
					flateEnc.write(buffer1, 0, c);

					rowLen = (int) temp.getPosition();

					int index2 = 0;
					// Only complete 4-byte groups give an alpha byte; a shorter final group is
					// skipped.
					for (int j = 0; j < rowLen; j += 4) {
						if (j + 3 < rowLen) {
							buffer2[index2++] = temp.getBuffer()[j + 3];
						}

					}
					blockStream.setPosition(0);
					buckD.write(buffer2, 0, index2);
					blockLen = (int) blockStream.getPosition();
					writer.getStreamWriter().writeEncryptedBytes(blockBuf, 0, blockLen,
							writer.getOutput());

					c = stripStream.read(buffer1, 0, buffer1.length);
				}

			}

			blockStream.setPosition(0);
			buckD.finish();
			blockLen = (int) blockStream.getPosition();
			writer.getStreamWriter().writeEncryptedBytes(blockBuf, 0, blockLen,
					writer.getOutput());
			writer.getStreamWriter().finishStream(writer.getOutput());
			break;

		case LZW:
			MemoryStream block = new MemoryStream(buffer1);
			temp = new MemoryStream(1024 * 1024 * 8);
			LZWDecoder lzwEnc = new LZWDecoder(null, true);

			// Horizontal prediction is undone on the decoded data.
			int x = 0;
			int x2 = width;
			// Starts from three colour channels whatever the photometric value, plus one for the
			// extra sample.
			int chans = 3;
			if (extraSamples != null)
				chans += 1;

			int[] prev = new int[4];
			int y = 0, colorIndex = 0;

			writer.getStreamWriter().setupObjectKey((int) index, 0);
			for (int i = 0; i < stripOffsets.length; i++) {
				prev[3] = 0;
				prev[2] = 0;
				prev[1] = 0;
				prev[0] = 0;
				x = 0;
				colorIndex = 0;
				y = 0;
				lzwEnc.reinit(null, true);
				lzwEnc.clearTable();

				imageStream.seek(stripOffsets[i], SeekOrigin.BEGIN);
				SubStream stripStream = new SubStream(imageStream, stripByteCounts[i]);
				c = stripStream.read(buffer1, 0, buffer1.length);
				while (c > 0) {
					block.setPosition(0);
					temp.setPosition(0);
					lzwEnc.decodeTo(new MemoryStream(java.util.Arrays.copyOf(buffer1, c)), temp);

					rowLen = (int) temp.getPosition();
					int ii = 0;
					if (predictor == 2) {
						for (int j = 0; j < rowLen; j++) {
							ii = j % chans;
							temp.getBuffer()[j] = (byte) (temp
									.getBuffer()[j] + prev[ii]);
							prev[ii] = temp.getBuffer()[j];
							++x;
							x %= x2 * chans;
							// Start of a new row
							if (x == 0)
							{
								prev[3] = 0;
								prev[2] = 0;
								prev[1] = 0;
								prev[0] = 0;
								x = 0;
								y = 0;
								colorIndex = 0;
							}
						}
					}
					int index2 = 0;
					for (int j = 0; j < rowLen; j += 4) {
						if (j + 3 < rowLen) {
							buffer2[index2++] = temp.getBuffer()[j + 3];
						}
					}
					blockStream.setPosition(0);
					buckD.write(buffer2, 0, index2);
					blockLen = (int) blockStream.getPosition();
					writer.getStreamWriter().writeEncryptedBytes(blockBuf, 0, blockLen,
							writer.getOutput());

					c = stripStream.read(buffer1, 0, buffer1.length);
				}
			}
			blockStream.setPosition(0);
			buckD.finish();
			blockLen = (int) blockStream.getPosition();
			writer.getStreamWriter().writeEncryptedBytes(blockBuf, 0, blockLen,
					writer.getOutput());
			writer.getStreamWriter().finishStream(writer.getOutput());
			break;
		}
	}

}
