/*
 * Decodes and encodes PDF stream data with the run-length, ASCII hex, ASCII base-85, Flate and LZW
 * filters, the TIFF and PNG predictors, and Adam7 de-interlacing of PNG rows. Most decoders come
 * in two forms: one writes into a caller's stream, and the other wraps it, writes into a new
 * PDFBlockStream and rewinds it. prepareFiltersListForDecoding builds parallel Filter and
 * DecodeParms arrays from a stream dictionary and moves Flate or LZW parameters onto a separate
 * /Prediction step. decodeGenericStream then runs the filters in order, each one reading the
 * previous result. decodeImageStream runs all but the last filter that way and sends the last
 * one's output into a PDFImageStream.
 */
package com.evnotor.pdf4java.core.filters;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNull;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.exceptions.PDFException;
import com.evnotor.pdf4java.core.filters.internal.jbig2.LowLevelJBIG2Decoder;
import com.evnotor.pdf4java.core.filters.internal.jpx.JPXDecoder;
import com.evnotor.pdf4java.core.filters.internal.LZWDecoder;
import com.evnotor.pdf4java.core.filters.internal.LZWEncoder;
import com.evnotor.pdf4java.core.filters.internal.CCITTFaxDecoder;
import com.evnotor.pdf4java.core.filters.internal.DCTDecoder;
import com.evnotor.pdf4java.core.internal.text.HexUtils;
import com.evnotor.pdf4java.core.internal.utility.Utils;
import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.core.io.internal.PDFImageStream;
import com.evnotor.pdf4java.core.io.internal.PDFStream;
import com.evnotor.pdf4java.graphics.images.exceptions.PngDecodeException;

import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * All members are static and the class keeps no state, so each call works only on the streams
 * passed to it.
 */
public class PDFFilter {

	/**
	 * Decodes into a new block stream; the two-argument form rewinds it to position 0 before this
	 * returns it.
	 */
	public static PDFBlockStream runLengthDecode(Stream input) {
		PDFBlockStream output = new PDFBlockStream();
		
		runLengthDecode(input, output);
		
		return output;
	}

	/**
	 * 
	 * @param input
	 * @param output
	 */
	public static void runLengthDecode(Stream input, PDFStream output) {
		// A literal run has a length byte of 0 to 127 and carries length + 1 bytes, so 128 bytes
		// always hold one whole run and offset stays 0.
		byte[] buffer = new byte[128];
		int length = 0;
		int offset = 0;
		// -1 means no cap. An image stream caps literal runs at its preset length, so they stop at
		// that length instead of going past it.
		long outputLength = -1;
		int limited = 0;

		PDFImageStream outputImageStream = null;

		if (output instanceof PDFImageStream) {
			outputImageStream = (PDFImageStream) output;
			outputLength = outputImageStream.getLength();
		}

		do {
			// The code treats this value as a length byte of 0 to 255, with -1 marking the end of
			// input.
			length = input.readByte();

			// 128 is the end-of-data marker; both it and end of input end decoding without an
			// error.
			if (length == 128 || length == -1) {
				break; // RLE end or end of input
			}

			if (length < 128) // copy substring
			{
				// Example: the output length is 100, the position is 95 and length is 9. The run
				// wants 10 bytes, but only 5 remain, so length becomes 4, 5 bytes are copied, and
				// limited ends the loop after the write.
				if (outputLength != -1 && length + 1 > outputLength - output.getPosition()) {
					length = (int) (outputLength - output.getPosition() - 1);
					limited = 1;
				}

				// read may return fewer bytes than asked for; only what was read is written, and a
				// short read ends decoding.
				int read = input.read(buffer, offset, length + 1);
				output.write(buffer, offset, read);

				if (read < length + 1 || limited == 1)
					break;
			} else // repeat 257 - length times
			{
				// A length byte of 129 to 255 repeats the next byte 257 - length times; for
				// example, 255 gives 2 copies and 129 gives 128.
				int value = input.readByte();

				if(value == -1)
					break;				
				
				for (int i = 0; i < 257 - length; i++) {
					output.writeByte((byte) value);
				}
			}

		} while (true);

		// Rewinds so the caller reads the decoded data from its start.
		output.setPosition(0);
	}

	/**
	 * ASCIIHexDecode filter
	 * 
	 * @param input
	 * @return
	 */
	public static PDFBlockStream asciiHexDecode(Stream input) {
		PDFBlockStream output = new PDFBlockStream();
		asciiHexDecode(input, output);
		return output;
	}

	/**
	 * ASCIIHexDecode filter
	 * 
	 * @param input
	 * @param output
	 */
	public static void asciiHexDecode(Stream input, PDFStream output) {
		// Two hex digits make one byte, with the first digit as the high nibble: "4A" gives 0x4A.
		// Whitespace between digits is skipped, so "4 A" decodes the same way.
		int value = 0;
		int bufferByte = 0;
		int xr;
		boolean bufferFilled = false;

		for (;;) {
			int c = input.readByte();

			if (c < 0) {
				break;
			}

			if (HexUtils.isHexDigit(c)) {
				if (!bufferFilled) {
					bufferByte = HexUtils.hexValue(c);
					bufferFilled = true;
				} else {
					value = HexUtils.hexValue(c);

					xr = (bufferByte << 4) | value;

					output.writeByte((byte) xr);

					bufferFilled = false;
				}
			}

			// end of data; a pending digit is padded with zero
			else if (c == (byte) '>') {
				if (bufferFilled) {
					// A lone trailing digit becomes the high nibble: for example, "7>" gives 0x70.
					xr = (bufferByte << 4);
					output.writeByte((byte) xr);
				}

				break;
			}

			// stop if not a whitespace character
			else if (!Utils.isWhiteSpace(c)) {
				// Any other character ends decoding quietly, and the bytes decoded so far are
				// kept.
				break;
			}
		}

		output.setPosition(0);
	}

	/**
	 * ASCII85Decode filter
	 * 
	 * @param input
	 * @return
	 */
	public static PDFBlockStream ascii85Decode(Stream input) {
		PDFBlockStream output = new PDFBlockStream();
		ascii85Decode(input, output);
		return output;		
	}

	/**
	 * ASCII85Decode filter
	 * 
	 * @param input
	 * @param output
	 */
	public static void ascii85Decode(Stream input, PDFStream output) {
		// val accumulates base-85 digits ('!' is 0 and 'u' is 84), and count holds how many digits
		// of the current five-digit group have been seen.
		int val, count;

		val = count = 0;

		for (;;) {
			int c = input.readByte();

			if (c < 0) {
				break;
			} else if (c >= '!' && c <= 'u') {
				if (count == 4) {
					// The fifth digit completes a group, which is written as four big-endian
					// bytes; for example, "!!!!#" gives val 2 and the bytes 0, 0, 0, 2.
					val = val * 85 + (c - 33);

					// int multiplication wraps modulo 2^32, so a group whose value is above
					// Integer.MAX_VALUE still gives its four bytes through these shifts and masks.
					int b1 = (val >> 24) & 255;
					int b2 = (val >> 16) & 255;
					int b3 = (val >> 8) & 255;
					int b4 = val & 255;

					output.writeByte((byte) b1);
					output.writeByte((byte) b2);
					output.writeByte((byte) b3);
					output.writeByte((byte) b4);

					val = count = 0;
				} else {
					val = val * 85 + (c - 33);
					count++;
				}
			} else if (c == 'z' && count == 0) {
				output.writeByte((byte) 0);
				output.writeByte((byte) 0);
				output.writeByte((byte) 0);
				output.writeByte((byte) 0);
			} else if (c == '~') {
				int value, v2, v3, v4;

				if (input.readByte() != (byte) '>') {
					// Assume unexpected EOD and do nothing
				}

				// A partial group is scaled to a full group, and the low bytes are filled with
				// 0xFF so that the truncation lands on the encoded bytes. For example, "!!" gives
				// val 0, value 0xFFFFFF and the byte 0. A single leftover digit (count 1) matches
				// no case and writes nothing.
				switch (count) {
				case 0:
					break;
				case 2:
					// two digits left: one output byte
					value = val * 614125 + 0xFFFFFF;
					v2 = (value >> 24) & 255;
					output.writeByte((byte) v2);
					break;

				case 3:
					// three digits left: two output bytes
					value = val * 7225 + 0xFFFF;
					v2 = (value >> 24) & 255;
					v3 = (value >> 16) & 255;

					output.writeByte((byte) v2);
					output.writeByte((byte) v3);
					break;

				case 4:

					// four digits left: three output bytes
					value = val * 85 + 0xFF;
					v2 = (value >> 24) & 255;
					v3 = (value >> 16) & 255;
					v4 = (value >> 8) & 255;

					output.writeByte((byte) v2);
					output.writeByte((byte) v3);
					output.writeByte((byte) v4);
				}

				break;
			} else if (!Utils.isWhiteSpace(c)) {
				// stop if not a whitespace character
				break;
			}
		}

		// Rewinds the output for the caller.
		output.setPosition(0);
	}

	/** Flate/zip encoder */
	public static PDFBlockStream flateEncode(Stream input)
	{
		// flateEncode compresses the whole input from position 0; this form then rewinds the new
		// output stream.
		PDFBlockStream output = new PDFBlockStream();
		flateEncode(input, output);
		output.setPosition(0);
		return output;
	}

	/**
	 * All the work is done by LZWEncoder.encode; neither stream is rewound here.
	 */
	public static void lzwEncode(Stream input, Stream output)
	{
		LZWEncoder filter = new LZWEncoder(null, "");
		filter.encode(input, output);
	}

	/** Flate/zip encoder */
	public static long flateEncode(Stream input, Stream output)
	{
		// The input is rewound first, so the whole stream is compressed, whatever its position
		// was.
		input.setPosition(0);
		int outputLen, bytesRead;
		byte[] rawData = new byte[65536];
		byte[] decodeData = new byte[65536];

		Deflater deflater = new Deflater();

		bytesRead = input.read(rawData, 0, rawData.length);

		// Each chunk of up to 64 KiB is handed to the Deflater, and the inner loop drains
		// compressed output until the Deflater asks for more input.
		while (bytesRead > 0) 
		{
			deflater.setInput(rawData, 0, bytesRead);

			while (true)
			{
				outputLen = deflater.deflate(decodeData);
				output.write(decodeData, 0, outputLen);

				if(deflater.needsInput())
					break;
			}

			bytesRead = input.read(rawData, 0, rawData.length);
		}

		// finish() flushes the buffered data and the zlib trailer; the loop keeps draining until
		// all of it has been written.
		deflater.finish();
		while (!deflater.finished())
		{
			outputLen = deflater.deflate(decodeData);
			output.write(decodeData, 0, outputLen);
		}

		// Releases the Deflater's native zlib memory, which would otherwise stay held until
		// garbage collection.
		deflater.end();

		// Returns the output's full length, which includes any bytes it held before this call.
		return output.getLength();
	}

	
	/** Flate/zip decoder */
	public static PDFBlockStream flateDecode(Stream input)
	{
		PDFBlockStream output = new PDFBlockStream();
		flateDecode(input, output);
		output.setPosition(0);
		return output;
	}

	
	/** Flate/zip decoder */
	public static long flateDecode(Stream input, Stream output  )
	{
		// Reading starts at the input's current position, without a rewind. Decoding stops once
		// the Inflater reports the end of the deflate data, even if more input follows.
		byte[] rawData = new byte[65536];
		byte[] decodeData = new byte[65536];

		Inflater inflater = new Inflater();

		boolean finished = false;

		try
		{

			for (int bytesRead = input.read(rawData, 0, rawData.length); bytesRead > 0 && !finished; ) 
			{
				inflater.setInput(rawData, 0, bytesRead);

				while(true)
				{
					int written;
					written = inflater.inflate(decodeData);
					output.write(decodeData, 0, written);
					// The buffer is cleared after each write, so the error path below can find the
					// end of the bytes left by a failed inflate by scanning for trailing zeros.
					Arrays.fill(decodeData, (byte)0);

					if(inflater.finished())
					{
						finished = true;
						break;
					}

					if(inflater.needsInput())
						break; 
				}

				bytesRead = input.read(rawData, 0, rawData.length);
			}
		}
		catch(DataFormatException ex)
		{
			// On corrupt data, a message is printed instead of an exception being thrown, and
			// whatever was decoded stays in the output.
			System.out.println("Error during stream decompression.\r\n" + ex.getMessage());

			// write the buffer up to its trailing zero bytes
			int i = decodeData.length - 1;
			while(i>0 && decodeData[i] == 0)
				i--;

			output.write(decodeData, 0, i);
		}
		finally
		{
			// The Inflater is ended on both the normal path and the error path, which releases its
			// native memory.
			inflater.end();
		}

		return output.getLength();
	}

	/**
	 * The inline form leaves the input positioned right after the deflate data, so the caller can
	 * go on reading what follows it.
	 */
	public static PDFBlockStream flateDecodeInlineImage(Stream input)
	{
		PDFBlockStream output = new PDFBlockStream();
		flateDecodeInlineImage(input,  output);
		output.setPosition(0);
		return output;
	}

	/** Inflate until the end of the deflate data and move the input back 
	 * to the first byte after it; returns the output length 
	 **/
	public static long flateDecodeInlineImage(Stream input, Stream output)
	{
		// Inline image data is followed by more content in the same stream, so the input must end
		// up exactly after the compressed bytes, not after the last chunk that was read.
		byte[] rawData = new byte[65536];
		byte[] decodeData = new byte[65536];

		Inflater inflater = new Inflater();

		boolean finished = false;

		try
		{
			for (int bytesRead = input.read(rawData, 0, rawData.length); bytesRead > 0 && !finished; ) 
			{
				inflater.setInput(rawData, 0, bytesRead);

				while(true)
				{
					int written;
					written = inflater.inflate(decodeData);
					output.write(decodeData, 0, written);

					if(inflater.finished())
					{
						// Example: a 5000-byte read leaves the input at 5000, and the Inflater has
						// 120 unused bytes, so the input goes back to 4880, the first byte after
						// the deflate data.
						long position = input.getPosition();

						int remaining = inflater.getRemaining();

						//save the position in stream
						long newPosition = position - remaining;
						input.setPosition(newPosition);

						finished = true;
						break;
					}

					if(inflater.needsInput())
						break; 
				}

				// No further read happens once decoding has finished, so the position just set is
				// kept.
				if(!finished)
					bytesRead = input.read(rawData, 0, rawData.length);
			}
		}
		catch(DataFormatException asciiEx) 
		{
			
		}
		finally
		{
			inflater.end();
		}

		return output.getLength();
	}

	
	/** Remove Prediction or return stream as is */
	public static PDFStream removePrediction(Stream input, PDFCosDictionary parms)
	{
		// Passes true, so the new output comes back rewound.
		PDFBlockStream output = new PDFBlockStream();
		removePrediction(input, parms, output, true);
		return output;
	}

		/**
		 * Apply reverse algorithm TIFF Predictor 2 or PNG predictors 10 to 15
		 * 
		 * @param input
		 * @param parms
		 * @param output
		 */
    public static void removePrediction(Stream input, PDFCosDictionary parms, PDFStream output, boolean resetOutputStreamPosition)    
    {						 					 		
   	    // The defaults are Predictor 0, 8 bits per component, 1 color and 1 column. Predictor 0
   	    // requires the input to be a PDFBlockStream, because it is cast for writeTo. With any
   	    // other Stream, the cast throws ClassCastException.
   	    int predictorAlgorithm = (int)parms.getAsNumber(PDFCosNames.Predictor, 0.0);
		int bpc = (int)parms.getAsNumber(PDFCosNames.BitsPerComponent, 8.0);
		int colors = (int)parms.getAsNumber(PDFCosNames.Colors, 1.0);
		int columns = (int)parms.getAsNumber(PDFCosNames.Columns, 1.0);
	
		// Bytes per row and bytes per pixel, each rounded up. Example: bpc 8, 3 colors and 100
		// columns give bpr 300 and bpp 3; bpc 1, 1 color and 10 columns give bpr 2 and bpp 1, so
		// the smallest bpp is 1.
		int bpr = (bpc * colors * columns + 7) / 8;
		int bpp = (bpc * colors + 7) / 8;
	
					//no decoding
			if(predictorAlgorithm == 0) 
			{
				((PDFBlockStream)input).writeTo(output);												
			}					
			else if(predictorAlgorithm == 1) 
			{
				// Predictor 1 means no prediction; the remaining input is copied in chunks of up
				// to 64 KiB.
				int bufferSize = 65536;
				byte[] buffer = new byte[bufferSize];
				
				while(true)
				{
					int br = input.read(buffer, 0, buffer.length);
					
					if(br > 0)
						output.write(buffer, 0, br);
					else break;
				}
			}	  
			else if(predictorAlgorithm >= 10 && predictorAlgorithm <= 15)
			{ 						
				// Predictors 10 to 15 are decoded the same way, because each PNG row carries its
				// own filter-type byte.
				checkRowLayout(bpc, colors, columns);
				removePngPrediction(input,  bpr,  bpp, output);
			}
			else if(predictorAlgorithm == 2) 
			{ // TIFF Predictor 2
				checkRowLayout(bpc, colors, columns);
				removeTiffPrediction(input, bpr, columns, colors, bpc, output);
			}  
			
			// Predictors 3 to 9 and above 15 write nothing. decodeImageStream passes false so that
			// the output position still marks the end of the written data, which it uses for
			// padding.
			if(resetOutputStreamPosition)
				output.setPosition(0);
	}

		/**
		 * Rejects non-positive values and layouts whose bit or byte count per row would overflow
		 * an int. Example: bpc 16, 4 colors and 2^26 columns make 2^32 bits per row, so this
		 * throws IllegalArgumentException.
		 */
		private static void checkRowLayout(int bpc, int colors, int columns) {
			if (bpc <= 0 || colors <= 0 || columns <= 0)
				throw new IllegalArgumentException("Invalid predictor parameters");
			long bitsPerPixel = (long) bpc * colors;
			if (bitsPerPixel > Integer.MAX_VALUE || (bitsPerPixel * columns + 7) / 8 > Integer.MAX_VALUE - 7
					|| bitsPerPixel * columns > Integer.MAX_VALUE - 7)
				throw new IllegalArgumentException("Invalid predictor parameters");
		}

		/**
		 * Each sample is stored as its difference from the sample of the same color to its left.
		 * This adds a running sum per color, modulo 2^bpc, and rebuilds each row in upper.
		 */
		private static void removeTiffPrediction(Stream input, int bpr,
				int columns, int colors, int bpc, PDFStream output) {
			
			byte[] line = new byte[bpr];
			byte[] upper = new byte[bpr];

		    int bytesRead = 0;
		    int[] left = new int[Math.max(colors, 16)];
		    		    
		    for (int i = 0; i < colors; i++)
		    	left[i] = 0;
		    
		    bytesRead = input.read(line, 0, line.length);
		    		    
		    // Only whole rows of bpr bytes are decoded; a shorter trailing row is dropped.
		    while(bytesRead >= line.length)
			{			  
				// bits are ORed in, so start each row from a clean buffer
				Arrays.fill(upper, (byte) 0);

				for(int i2 = 0; i2 < columns; i2++) 
				{
					for(int i3 = 0; i3 < colors; i3++) 
					{
						int idx = i2 * colors + i3;
						int v = 0;

						switch(bpc)
						{		   
						// Samples are packed with the most significant bit first. For bpc 2 and
						// idx 5, the sample is in byte 1, shifted by (3 - 1) << 1 = 2 bits.
						case 1: v = (line[idx >> 3] >> (7 - (idx & 0x7))) & 1; break;
						case 2: v = (line[idx >> 2] >> ((3 - (idx & 0x3)) << 1)) & 3; break;
						case 4: v = (line[idx >> 1] >> ((1 - (idx & 0x1)) << 2)) & 15; break;
						case 8: v = line[idx]; break;
						case 16: v = ((line[idx * 2] & 0xff) << 8) | (line[idx * 2 + 1] & 0xff); break;
						default: break;		    
						}				

						// Example with bpc 4: a delta of 9 plus a left value of 10 gives 19 % 16 =
						// 3.
						int vPredicted = (v + left[i3]) % (1 << bpc);
						left[i3] = vPredicted;

						switch(bpc)
						{		  
						case 1: upper[idx >> 3] |= (byte)(vPredicted << (7 - (idx & 0x7))); break;
						case 2: upper[idx >> 2] |= (byte)(vPredicted << ((3 - (idx & 0x3)) << 1)); break;
						case 4: upper[idx >> 1] |= (byte)(vPredicted << ((1 - (idx & 0x1)) << 2)); break;
						case 8: upper[idx] = (byte)vPredicted; break;
						case 16: upper[idx * 2] = (byte)(vPredicted >> 8); upper[idx * 2 + 1] = (byte)vPredicted; break;
						default: break;		    
						}				
					}
				}		  

				output.write(upper, 0, upper.length);
				
				// Each row starts with a left value of 0 for every color.
				for(int i3 = 0; i3 < colors; i3++) 
					left[i3] = 0;
				
				bytesRead = input.read(line, 0, line.length);
			}
		}

		/**
		 * Rc holds the raw filtered row and Rp the rebuilt row. Rcprevious holds the previous
		 * rebuilt row, which is zero before the first row, so Up, Average and Paeth see a zero row
		 * above it.
		 */
		private static void removePngPrediction(Stream input, int bpr, int bpp,
				PDFStream output) {
	    	 					 					 					 					 				
				byte[] Rc = new byte[bpr];
				byte[] Rcprevious = new byte[bpr];
				byte[] Rp = new byte[bpr];

				// The input is rewound, so decoding always starts at the first row tag.
				input.setPosition(0);
				
				int recon;
				boolean decoding = true;
				
				while(decoding)
				{
					// Each row begins with a PNG filter-type byte from 0 to 4. Any other value,
					// including -1 at end of input, stops decoding and writes nothing for that
					// row.
					int predictor = input.readByte();
														
					int bytesRead = input.read(Rc, 0, Rc.length);
					
					switch (predictor) 
					{
						case 0:
						// PNG none on all rows
						System.arraycopy(Rc, 0, Rp, 0, bpr);
						System.arraycopy(Rp, 0, Rcprevious, 0, bpr);
							break;

						case 1:
						// PNG sub on all rows
						for (int i = 0; i < bpp; i++) {
							// The first bpp bytes have no left neighbor, so Sub leaves them
							// unchanged.
							Rp[i] = Rc[i];
						}
						for (int i = bpp; i < bpr; i++) {
							{
								// The byte cast keeps the sum modulo 256: 200 + 100 = 300 gives
								// 44.
								recon = (Rc[i] & 0xff) + (Rp[i - bpp] & 0xff);
								Rp[i] = (byte) recon;
							}
						}
						System.arraycopy(Rp, 0, Rcprevious, 0, bpr);
							break;

						case 2:
						// PNG up on all rows
						for (int i = 0; i < bpr; i++) {
							recon = (Rc[i] & 0xff) + (Rcprevious[i] & 0xff);
							Rp[i] = (byte) recon;
						}
						System.arraycopy(Rp, 0, Rcprevious, 0, bpr);
							break;

						case 3:
						// PNG avg on all rows
						for (int i = 0; i < bpp; i++) {
							// Average with a left neighbor of 0: Rc 10 and an above value of 50
							// give 10 + 25 = 35.
							recon = (Rc[i] & 0xff) + (Rcprevious[i] & 0xff) / 2;
							Rp[i] = (byte) recon;
						}
						for (int i = bpp; i < bpr; i++) {
							recon = (Rc[i] & 0xff) + ((Rp[i - bpp] & 0xff) + (Rcprevious[i] & 0xff)) / 2;
							Rp[i] = (byte) recon;
						}
						System.arraycopy(Rp, 0, Rcprevious, 0, bpr);
							break;

						case 4:
						// PNG paeth on all rows
						for (int i = 0; i < bpp; i++) {
							// With a and c both 0, the Paeth predictor returns the byte above (or
							// 0 when that is 0), so these bytes behave like Up.
							recon = (Rc[i] & 0xff) + paethPredictor(0, (Rcprevious[i] & 0xff), 0);
							Rp[i] = (byte) recon;

						}
						for (int i = bpp; i < bpr; i++) {
							recon = (Rc[i] & 0xff)
									+ paethPredictor((Rp[i - bpp] & 0xff), (Rcprevious[i] & 0xff),
											(Rcprevious[i - bpp] & 0xff));
							Rp[i] = (byte) recon;
						}
						System.arraycopy(Rp, 0, Rcprevious, 0, bpr);
						break;

					default:
						decoding = false;
						break;
					}
	
			        // no row after the end of the data; a short last row keeps only the bytes read
			        if(decoding)
			        	output.write(Rp, 0, Math.max(bytesRead, 0));
            
			        // A short row has been written partly above and ends decoding.
			        if(bytesRead < bpr)
			        	decoding = false;
				}
			}

	/**
	 * Converts interlanced image to non-interlaced stream and removes prediction 
	 * @param input
	 * @param iw width of interlanced image
	 * @param ih height of interlanced image
	 * @param bpc number of bits per color component
	 * @param bpp bytes per pixel
	 * @param output where to store results
	 * @return
	 */
	public static PDFBlockStream deinterlaceAndRemovePngPrediction(Stream input, int iw, int ih, int bpc, int bpp, PDFBlockStream output) 
	 {
	    	 					 					 					 					 				
		// pass1w holds the columns and pass2w the rows of each Adam7 pass. Example: iw 10 gives
		// widths 2, 1, 3, 2, 5, 5 and 10, and ih 10 gives heights 2, 2, 1, 3, 2, 5 and 5.
		int[] pass1w = new int[7];
		int[] pass2w = new int[7];
		
		pass1w[0] = (iw + 7) / 8;
		pass1w[1] = (iw + 3) / 8;
		pass1w[2] = (iw + 3) / 4;
		pass1w[3] = (iw + 1) / 4;
		pass1w[4] = (iw + 1) / 2;
		pass1w[5] = iw / 2;
		pass1w[6] = iw;

		pass2w[0] = (ih + 7) / 8;
		pass2w[1] = (ih + 7) / 8;
		pass2w[2] = (ih + 3) / 8;
		pass2w[3] = (ih + 3) / 4;
		pass2w[4] = (ih + 1) / 4;
		pass2w[5] = (ih + 1) / 2;
		pass2w[6] = ih / 2;

		//TODO: handle 16 bits per pixel per component
		PDFBlockStream deinterlancedData = new PDFBlockStream();
		
		// Each pass is unfiltered into deinterlancedData, one pass after another. bpc 8 uses bpp
		// bytes per pixel, bpc 1 packs 8 pixels per byte, and any other bpc throws
		// PngDecodeException.
		int bpr;
		
		for(int pass = 0; pass < 7; pass++)  
		{
			switch (bpc) 
			{
				case 8:
					bpr = pass1w[pass] * bpp;
					break;
				case 1:
					bpr = (pass1w[pass] + 7) / 8;
					break;
				default:
					throw new PngDecodeException("Cannot decode PNG image: unsupported interlanced bpc " + bpc);
			}

			// The buffers are new for each pass, so the first row of every pass is unfiltered
			// against a zero row above.
			byte[] Rc = new byte[bpr];
			byte[] Rcprevious = new byte[bpr];			
			byte[] Rp = new byte[bpr];			
			
			int y = 0;
			
			// A pass with no columns is skipped entirely and no filter bytes are read for it.
			while(pass1w[pass] > 0 && y < pass2w[pass])
			{  

				int predictor = input.readByte();								
				input.read(Rc, 0, Rc.length);
	
				y++;

				int recon;
				
				switch (predictor) 
				{
					case 0:
					// PNG none on all rows
					System.arraycopy(Rc, 0, Rp, 0, bpr);
					System.arraycopy(Rp, 0, Rcprevious, 0, bpr);
						break;

					case 1:
					// PNG sub on all rows
					for (int i = 0; i < bpp; i++) {
						Rp[i] = Rc[i];
					}
					for (int i = bpp; i < bpr; i++) {
						{
							recon = (Rc[i] & 0xff) + (Rp[i - bpp] & 0xff);
							Rp[i] = (byte) recon;
						}
					}
					System.arraycopy(Rp, 0, Rcprevious, 0, bpr);
						break;

					case 2:
					// PNG up on all rows
					for (int i = 0; i < bpr; i++) {
						recon = (Rc[i] & 0xff) + (Rcprevious[i] & 0xff);
						Rp[i] = (byte) recon;
					}
					System.arraycopy(Rp, 0, Rcprevious, 0, bpr);
						break;

					case 3:
					// PNG avg on all rows
					for (int i = 0; i < bpp; i++) {
						recon = (Rc[i] & 0xff) + (Rcprevious[i] & 0xff) / 2;
						Rp[i] = (byte) recon;
					}
					for (int i = bpp; i < bpr; i++) {
						recon = (Rc[i] & 0xff) + ((Rp[i - bpp] & 0xff) + (Rcprevious[i] & 0xff)) / 2;
						Rp[i] = (byte) recon;
					}
					System.arraycopy(Rp, 0, Rcprevious, 0, bpr);
						break;

					case 4:
					// PNG paeth on all rows
					for (int i = 0; i < bpp; i++) {
						recon = (Rc[i] & 0xff) + paethPredictor(0, (Rcprevious[i] & 0xff), 0);
						Rp[i] = (byte) recon;

					}
					for (int i = bpp; i < bpr; i++) {
						recon = (Rc[i] & 0xff)
								+ paethPredictor((Rp[i - bpp] & 0xff), (Rcprevious[i] & 0xff),
										(Rcprevious[i - bpp] & 0xff));
						Rp[i] = (byte) recon;
					}
					System.arraycopy(Rp, 0, Rcprevious, 0, bpr);
					break;

				// An unknown filter type leaves Rp as it was, so the previous row of the pass is
				// written again.
				default:
					break;
				}
				
				deinterlancedData.write(Rp, 0, bpr);	            			    
			}	
		}

		// Rewinds the unfiltered pass data, because the placement below reads it from the start in
		// the same pass order.
		deinterlancedData.setPosition(0);

	    switch (bpc) 
	    {
		    case 8:
		    {
		    	// Each pixel goes to byte (y * iw + x) * bpp. Example: in pass index 3, with xx 1
		    	// and yy 2, the pixel goes to x 6, y 8.
		    	output.setLength(iw * ih * bpp);
		    	
			    byte[] buffer = new byte[bpp];
			    int x = 0;
			    int y = 0;
			    for (int pass = 0; pass < 7; ++pass) {
				    for (int yy = 0; yy < pass2w[pass]; ++yy) {
					    for (int xx = 0; xx < pass1w[pass]; ++xx) {
						    deinterlancedData.read(buffer, 0, buffer.length);
						    switch (pass) {
						    case 0:
							    x = 8 * xx;
							    y = 8 * yy;
							    break;
						    case 1:
							    x = 8 * xx + 4;
							    y = 8 * yy;
							    break;
						    case 2:
							    x = 4 * xx;
							    y = 8 * yy + 4;
							    break;
						    case 3:
							    x = 4 * xx + 2;
							    y = 4 * yy;
							    break;
						    case 4:
							    x = 2 * xx;
							    y = 4 * yy + 2;
							    break;
						    case 5:
							    x = 2 * xx + 1;
							    y = 2 * yy;
							    break;
						    case 6:
							    x = xx;
							    y = 2 * yy + 1;
							    break;
						    }

						    output.setPosition((y * iw + x) * bpp);
						    output.write(buffer, 0, buffer.length);
					    }
				    }
			    }
			    
			    break;
		    }
		    case 1:
		    {
		    	// At one bit per pixel, several passes share each output byte. The helpers OR
		    	// their bits into the bytes already in the output, so the passes must run in order
		    	// 1 to 7 over the shared deinterlancedData.
		    	bpr = (iw + 7) / 8;
		    	
		    	output.setLength(bpr * ih);
		    	
			    placeAdam7Pass1(output, deinterlancedData, pass2w[0], pass1w[0], bpr);
			    placeAdam7Pass2(output, deinterlancedData, pass2w[1], pass1w[1], bpr);
			    placeAdam7Pass3(output, deinterlancedData, pass2w[2], pass1w[2], bpr);
			    placeAdam7Pass4(output, deinterlancedData, pass2w[3], pass1w[3], bpr);
			    placeAdam7Pass5(output, deinterlancedData, pass2w[4], pass1w[4], bpr);
			    placeAdam7Pass6(output, deinterlancedData, pass2w[5], pass1w[5], bpr);
			    placeAdam7Pass7(output, deinterlancedData, pass2w[6], pass1w[6], bpr);

			    break;
		    }
		    default:
			    break;
	    }
	    
	    return output;
    }
	
	/**
	 * Returns whichever of the left, above and upper-left values is closest to left + above -
	 * upper-left, preferring left and then above on ties. Example: 10, 20 and 15 give p 15 and
	 * distances 5, 5 and 0, so the result is 15.
	 */
	private static int paethPredictor(int a, int b, int c) {
	    // a = left, b = above, c = upper left
	    int p = a + b - c;
	    int pa = (p - a) < 0 ? -(p - a) : (p - a); // distances to a, b, c
	    int pb = (p - b) < 0 ? -(p - b) : (p - b);
	    int pc = (p - c) < 0 ? -(p - c) : (p - c);	    
	    return pa <= pb && pa <= pc ? a : pb <= pc ? b : c;
	  }

	 // pass 1: one bit per pixel goes to bit 7 of each output byte, every 8th row
	 private static void placeAdam7Pass1(PDFStream output, PDFStream deinterlancedData, int height, int width, int bpr) {
		    for (int yy = 0; yy < height; ++yy) {
			    int y = 8 * yy;
			    // Each source byte carries up to 8 pass pixels, most significant bit first. Pass 1
			    // pixel xx sits at column 8 * xx, which is byte xx of the row, and the last byte
			    // of a row may carry fewer than 8.
			    for (int xx = 0; xx < width; xx += 8) {
				    int value = deinterlancedData.readByte();
				    int bitsToWrite = Math.min(8, width - xx);
				    int x = xx;
				    for (; bitsToWrite > 0; bitsToWrite--) {
					    int bit = (value & 0x80);
					    output.setPosition(y * bpr + x);						    
					    // The byte at this position is combined with the new bit and written back,
					    // so bits that other passes put there are kept.
					    output.writeByte((byte)(output.peek() | bit));
					    x++;
					    value <<= 1;
				    }
			    }
		    }
	    }

	    // pass 2: one bit per pixel goes to bit 3 of each output byte, every 8th row
	    private static void placeAdam7Pass2(PDFStream output, PDFStream deinterlancedData, int height, int width, int bpr) {
		    for (int yy = 0; yy < height; ++yy) {
			    int y = 8 * yy;
			    for (int xx = 0; xx < width; xx += 8) {
				    int value = deinterlancedData.readByte();
				    int bitsToWrite = Math.min(8, width - xx);
				    int x = xx;
				    for (; bitsToWrite > 0; bitsToWrite--) 
				    {
					    // Pass 2 pixel xx sits at column 8 * xx + 4, which is bit 3 of byte xx.
					    int bit = (value & 0x80) >> 4;
					    output.setPosition(y * bpr + x);					    					    
					    output.writeByte((byte)(output.peek() | bit));					    					    
					    x++;
					    value <<= 1;
				    }
			    }
		    }
	    }

	    /**
	     * Pass 3 pixels sit at column 4 * xx of rows 8 * yy + 4, so each output byte takes two of
	     * them, at bits 7 and 3. An odd pixel left in a source byte goes to bit 7 of the next
	     * output byte.
	     */
	    private static void placeAdam7Pass3(PDFStream output, PDFStream deinterlancedData, int height, int width, int bpr) {

		    int yStart = 4;
		    for (int yy = 0; yy < height; ++yy) {
			    int y = yStart + 8 * yy;
			    int x = 0;
			    for (int xx = 0; xx < width; xx += 8) {
				    int w = Math.min(8, width - xx);
				    int value = deinterlancedData.readByte();
				    
				    int wd2 = w / 2;
				    for (int i = 0; i < wd2; ++i) {
					    output.setPosition(y * bpr + x);   
					    int bits = output.peek() | (value & 0x80);
					    value <<= 1;
					    bits |= (value & 0x80) >> 4;
					    value <<= 1;
					    output.writeByte((byte)bits);
					    x++;
				    }
				    
				    if(w - wd2*2 > 0)
				    {
				    	int bit = (value & 0x80);
				    	output.setPosition(y * bpr + x); 
					    output.writeByte((byte)(output.peek() | bit));					    	
				    }
			    }
		    }
	    }

	    /**
	     * Pass 4 pixels sit at column 4 * xx + 2 of rows 4 * yy, so each output byte takes two of
	     * them, at bits 5 and 1; an odd leftover goes to bit 5.
	     */
	    private static void placeAdam7Pass4(PDFStream output, PDFStream deinterlancedData, int height, int width, int bpr) {

		    for (int yy = 0; yy < height; ++yy) {
			    int x = 0;
			    int y = 4 * yy;
			    for (int xx = 0; xx < width; xx += 8) {
				    int w = Math.min(8, width - xx);
				    
				    int value = deinterlancedData.readByte();
				    
					int wd2 = w / 2;
					
				    for (int i = 0; i < wd2; ++i) {
					    output.setPosition(y * bpr + x);   
					    int bits = output.peek() | (value & 0x80) >> 2;
					    value <<= 1;
					    bits |= (value & 0x80) >> 6;
					    value <<= 1;
					    output.writeByte((byte)bits);
					    x++;
				    }
				    
				    if(w - wd2*2 > 0)
				    {
				    	int bit = (value & 0x80) >> 2;
				    	output.setPosition(y * bpr + x); 
					    output.writeByte((byte)(output.peek() | bit));					    	
				    }
			    }
		    }
	    }

	    /**
	     * Pass 5 pixels sit at even columns of rows 4 * yy + 2, so four of them fill bits 7, 5, 3
	     * and 1. mul shifts the leftovers into bits 7, 5 and 3. Example: a width of 6 gives one
	     * full byte and two leftover bits, which go to bits 7 and 5 of the next byte.
	     */
	    private static void placeAdam7Pass5(PDFStream output, PDFStream deinterlancedData, int height, int width, int bpr) {

		    int yStart = 2;
		    final int[] mul = { 0, 2, 4 };
		    for (int yy = 0; yy < height; ++yy) {
			    int x = 0;
			    int y = yStart + 4 * yy;
			    int restIndex = 0;
			    for (int xx = 0; xx < width; xx += 8) {
				    int w = Math.min(8, width - xx);
				    int value = deinterlancedData.readByte();
				    int wd4 = w / 4;
				    for (int i = 0; i < wd4; ++i) {
					    output.setPosition(y * bpr + x);										    
					    int bits = output.peek() | (value & 0x80);
					    value <<= 1;
					    bits |= (value & 0x80) >> 2;
					    value <<= 1;
					    bits |= (value & 0x80) >> 4;
					    value <<= 1;
					    bits |= (value & 0x80) >> 6;
					    value <<= 1;
					    output.writeByte((byte)bits);
					    x++;
				    }
				    
				    int rest = w - wd4*4;
				    output.setPosition(y * bpr + x);
				    int last = output.peek();
				    for (; rest > 0; rest--) {					    						    
				    	last |= (value & 0x80) >> mul[restIndex];
				    	value <<= 1;
				    	restIndex++;
				    }
				    output.writeByte((byte)last);
			    }
		    }
	    }

	    /**
	     * Pass 6 pixels sit at odd columns of rows 2 * yy, filling bits 6, 4, 2 and 0; mul places
	     * the leftovers at bits 6, 4 and 2.
	     */
	    private static void placeAdam7Pass6(PDFStream output, PDFStream deinterlancedData, int height, int width, int bpr) {

		    int yStart = 0;
		    final int[] mul = { 1, 3, 5 };
		    for (int yy = 0; yy < height; ++yy) {
			    int x = 0;
			    int y = yStart + 2 * yy;
			    int restIndex = 0;
			    for (int xx = 0; xx < width; xx += 8) {
				    int w = Math.min(8, width - xx);
				    int value = deinterlancedData.readByte();
				    int wd4 = w / 4;
				    for (int i = 0; i < wd4; ++i) {
					    output.setPosition(y * bpr + x);										    
					    int bits = output.peek() | (value & 0x80) >> 1;
					    value <<= 1;
					    bits |= (value & 0x80) >> 3;
					    value <<= 1;
					    bits |= (value & 0x80) >> 5;
					    value <<= 1;
					    bits |= (value & 0x80) >> 7;
					    value <<= 1;
					    output.writeByte((byte)bits);
					    x++;
				    }
				    
				    int rest = w - wd4*4;
				    output.setPosition(y * bpr + x);
				    int last = output.peek();
				    for (; rest > 0; rest--) {					    						    
				    	last |= (value & 0x80) >> mul[restIndex];
				    	value <<= 1;
				    	restIndex++;
				    }
				    output.writeByte((byte)last);
			    }
		    }
	    }

	    /**
	     * Pass 7 covers every column of the odd rows, so each of its rows is already a full packed
	     * row of bpr bytes and is copied whole.
	     */
	    private static void placeAdam7Pass7(PDFStream output, PDFStream deinterlancedData, int height, int width, int bpr) {
		    byte[] buf = new byte[bpr];
		    int yStart = 1;
		    for (int yy = 0; yy < height; ++yy) {
			    int y = yStart + 2 * yy;
			    deinterlancedData.read(buf, 0, buf.length);					
				output.setPosition(y * bpr);						
				output.write(buf, 0, buf.length);					
		    }
	    }

		/**
		 * Filter and DecodeParms may each be a single entry or an array, and both are appended to
		 * the arrays the caller supplies. One NULL is then appended per filter, so the parameter
		 * array is at least as long as the filter array.
		 */
		public static void prepareFiltersListForDecoding(PDFCosStream image, PDFCosArray newFiltersList, PDFCosArray newDecoderParms) 
		{	
			//Filter key or copy new array or new entry from array.
			PDFCosArray imageFilters = image.getAsCosArray(PDFCosNames.Filter, null);

			if(imageFilters == null)
			{
				PDFCosName filter = image.getAsCosName(PDFCosNames.Filter, null);
				if(filter != null)
				{
					newFiltersList.add(filter);				
				}
			}
			else
			{
				newFiltersList.addRange(imageFilters);			
			}

			//DecoderParms key or copy new array or new entry from array.
			PDFCosArray imageDecoderParms = image.getAsCosArray(PDFCosNames.DecodeParms, null);	
			
			if(imageDecoderParms == null)
			{
				PDFCosDictionary dict = image.getAsCosDictionary(PDFCosNames.DecodeParms, null);
				if(dict != null)
				{
					newDecoderParms.add(dict);				
				}
			}
			else
			{
				newDecoderParms.addRange(imageDecoderParms);			
			}
			
			//First, make sure DecodeParms list is at least as long 
			//as the Filter list,
			//including cases when Filter are defined 
			//without parameter e.g. /Filter /FlateDecode
			for(int i = 0; i < newFiltersList.length(); i++)
				newDecoderParms.add(PDFCosNull.NULL);

			//Find image decoders and inject image dictionary 
			//as decoder parameter(Height, Width, ...)
			for(int i=0; i < newFiltersList.length(); i++)
			{
				// Every filter entry must be a name; otherwise getAsCosName returns null and this
				// line throws NullPointerException.
				String currentFilter = newFiltersList.getAsCosName(i, null).getValue();

				if(currentFilter.equals("/DCTDecode") || currentFilter.equals("/DCT"))
				{
					// The DCT decoder gets the whole image dictionary as its parameters.
					newDecoderParms.set(i, image);
				}
				else if(currentFilter.equals("/CCITTFaxDecode") || currentFilter.equals("/CCF"))
				{
					//Copy the image's "Height" key 
					//into the decoder parameters
					PDFCosDictionary currentDecoderParams = newDecoderParms.getAsCosDictionary(i, null);

					if(currentDecoderParams != null)
					{							    	
						// Height is copied only when the CCITT filter already has a parameter
						// dictionary.
						currentDecoderParams.put(PDFCosNames.Height, image.get(PDFCosNames.Height));
					}
				}
				else if(currentFilter.equals("/FlateDecode") || currentFilter.equals("/Fl") || 
					    currentFilter.equals("/LZWDecode") || currentFilter.equals("/LZW"))
				{
					//Arrange filter and prediction. 
					PDFCosDictionary currentDecoderParams = newDecoderParms.getAsCosDictionary(i, null);
					
					// Example: [/FlateDecode] with parameters <</Predictor 12>> becomes the
					// filters [/FlateDecode /Prediction] and the parameters [null, dict, null], so
					// the predictor runs right after decompression.
					if(currentDecoderParams != null)
					{							    	
						newDecoderParms.set(i, PDFCosNull.NULL);
						newFiltersList.insert(i+1, new PDFCosName("/Prediction"));								
						newDecoderParms.insert(i+1, currentDecoderParams);							
					}
				}
			}		
		}

		/**
		 * Each filter reads the previous filter's result, and names that are not listed pass the
		 * data through unchanged.
		 */
		public static PDFStream decodeGenericStream(PDFStream input, PDFCosArray filtersList,  PDFCosArray decoderParms, boolean inline)
		{
			PDFStream temp = input;
			
			for(int i=0; i < filtersList.length(); i++)
			{
				// The names are matched in their string form, including the leading slash.
				String filter = filtersList.getAsString(i);
								
				switch(filter)
				{
					case "/ASCIIHexDecode":
					case "/AHx": 
					{ 
						temp = asciiHexDecode(temp);
						break; 
					}
			    	case "/ASCII85Decode": 
			    	case "/A85": 
			        { 
			        	temp = ascii85Decode(temp); 
			        	break; 
			        }
			    	case "/RunLengthDecode":
			    	case "/RL":
			        { 
			        	temp = runLengthDecode(temp); 
			        	break; 
			        }
			    	case "/FlateDecode": 
			    	case "/Fl":
			        { 
			        	// Inline data uses the variant that moves the input back to the end of the
			        	// deflate data.
			        	if(inline)
			        		temp = flateDecodeInlineImage(temp);
			        	else
			        		temp = flateDecode(temp); 
			        	break; 
			        }
			    	case "/Prediction": 
			        { 
			          PDFCosDictionary parms = decoderParms.getAsCosDictionary(i, null);
			          if(parms != null)
			          	temp = removePrediction(temp, parms);
			          				          			        
			          break;
			        }
			    	case "/CCITTFaxDecode": 
			    	case "/CCF":
			        {
			        	PDFCosDictionary parms = decoderParms.getAsCosDictionary(i, null);
			            CCITTFaxDecoder kf = new CCITTFaxDecoder(parms);
			            temp = kf.decode(temp);
			        	
			        	break;
			        }
			        	
			        case "/JBIG2Decode": 
			        case "/JBIG2":
				    	try
				    	{
				    	   	PDFCosDictionary parms = decoderParms.getAsCosDictionary(i, null);
				        	LowLevelJBIG2Decoder decoder = new LowLevelJBIG2Decoder(parms);
							
							temp = decoder.decode(temp);	
						}
				    	catch(Exception ex)
				    	{
				    		//Ignore the picture
				    		temp.setLength(0);  
				    	}	
				    	
				    	break;
				    	
			        case "/DCTDecode": 
			        case "/DCT": 
			        { 
			        	PDFCosDictionary parms = decoderParms.getAsCosDictionary(i, null);
			        	DCTDecoder jpegDecoder = new DCTDecoder(parms);
			        	jpegDecoder.setInline(inline);

			        	temp = jpegDecoder.decode(temp, false);
			        		        	  
			        	break;
			        }
					case "/JPXDecode":
					case "/JPX":
					{
						// the same array receives both results
						int[] bitsPerComponent = new int[1];

						JPXDecoder jpxDecoder = new JPXDecoder();

						temp = jpxDecoder.decode(temp, bitsPerComponent, bitsPerComponent);
						
						break;
					}
				    case "/LZWDecode": 				    		
				    case "/LZW":
				    { 			                
				    	PDFCosDictionary parms = decoderParms.getAsCosDictionary(i, null);
		                
				    	LZWDecoder lzwFilter = new LZWDecoder(parms);
				    	
				        try 
						{
							temp = lzwFilter.decode(temp);
						} 
						catch (Exception e1) 
						{				
							// A failed LZW decode replaces the data with an empty stream.
							temp = new PDFBlockStream();
						}
				        
				        break; 
				    }
				    	
				        default: 
				        {				        	
				        	break;
				        }
		         }
			}

			// The result is rewound only when at least one filter was listed; with no filters, the
			// input is returned as it was.
			if(temp != null && filtersList.length() > 0)
				temp.setPosition(0);
			
			return temp;						
		}
		
		public static PDFImageStream decodeImageStream(PDFStream stack, PDFCosArray filtersList, PDFCosArray decoderParms, boolean inline, boolean deep, boolean parseJpxHeaders, int bpp, int bitsPerComponent[], int xres[])
		{
			// The last filter is removed from the caller's filtersList and run separately.
			// decoderParms is left unchanged, so the indices of the earlier filters still match
			// their parameters.
			int lastFilterIdx = filtersList.length() - 1;
			
			PDFCosName lastFilter = new PDFCosName("/None");
			PDFCosDictionary lastFilterParms = null;
												
			if(lastFilterIdx >= 0)
			{
				lastFilter = filtersList.getAsCosName(lastFilterIdx, lastFilter);
				lastFilterParms = decoderParms.getAsCosDictionary(lastFilterIdx, null);				
				filtersList.removeAt(lastFilterIdx);
			}
										        	
        	// deep is passed as the inline flag for the earlier filters.
        	PDFStream temp = decodeGenericStream(stack, filtersList, decoderParms, deep);
		
			PDFImageStream output = null;
        	
        	//Run final filter
			
		    String currentFilter_string = lastFilter.toString();

		    //Unless decoding is requested, JPEG and JPEG 2000 data is copied as is
		    if(currentFilter_string .equals("/DCTDecode") || currentFilter_string.equals("/DCT") || 
		       currentFilter_string .equals("/JPXDecode") || currentFilter_string.equals("/JPX")) 
		    {			    	
		    	// When the data is not inline, DCT and JPX data is copied still compressed into an
		    	// image stream built from temp's length, and no decoding happens.
		    	if(!inline)
		    	{
		    		output = new PDFImageStream((int)temp.getLength(), 1);
		    		
		    		for(int i=0; i < output.getStrips().length;i++) 
		    			temp.read(output.getStrips()[i], 0, output.getStrips()[i].length);	    		
		    	}
		    }
		    
		    if(output == null)
		    {
	        	// Inline DCT or JPX data, and every other last filter, is decoded into an image
	        	// stream made here; for JPX that stream is created empty.
	        	if(currentFilter_string.equals("/JPXDecode") || currentFilter_string.equals("/JPX"))
	        		output = new PDFImageStream(0, 0);
	        	else 
	        		output = new PDFImageStream(bpp, xres[0]);
		    	
		    	switch(currentFilter_string)
			    {
				    case "/None":
				    {
				    	for(int i=0; i < output.getStrips().length;i++) 
			    			temp.read(output.getStrips()[i], 0, output.getStrips()[i].length);	
				    	
					  	break;
				    }
			    	case "/ASCIIHexDecode":
			    	case "/AHx": 
			        { 
			        	asciiHexDecode(temp, output);
			        	break; 
			        }
			    	case "/ASCII85Decode": 
			    	case "/A85":
			        { 
			        	ascii85Decode(temp, output);
			        	break; 
			        }
			    	case "/RunLengthDecode":
			    	case "/RL":
			        { 
			        	runLengthDecode(temp, output);
			        	break; 
			        }
			    	case "/FlateDecode": 
			    	case "/Fl":
			        { 
			        	// With deep set, Flate uses the inline variant, which repositions the
			        	// input after the deflate data.
			        	if(deep)
			        		flateDecodeInlineImage(temp, output);
			        	else
			        		flateDecode(temp, output);
			        	break; 
			        }
			    	case "/Prediction":
			        {
			        	// Passing false keeps the output position at the end of the written data,
			        	// which the padding check below needs.
			        	if(lastFilterParms != null)
			        		removePrediction(temp, lastFilterParms, output, false);			        					        				        	
			        	
			        	break;
			        }
			    	case "/CCITTFaxDecode": 
			    	case "/CCF":
			        {
			            CCITTFaxDecoder kf = new CCITTFaxDecoder(lastFilterParms);
			            kf.decode(temp, output);
			            			        	
			            break;
			        }
			    	
	                case "/JBIG2Decode": 
	                case "/JBIG2": 
					{
						try
						{
							LowLevelJBIG2Decoder jbig2Decoder = new LowLevelJBIG2Decoder(lastFilterParms);
							
							jbig2Decoder.decode(temp, output);
						}
						catch(PDFException ex)
						{
						}

						break;
					}				
				    		
			        case "/DCTDecode": 
			        case "/DCT":
			        {
			        	DCTDecoder jpegDecoder = new DCTDecoder(lastFilterParms);

			        	jpegDecoder.setInline(deep);
			        	
			        	jpegDecoder.decode(temp, output, false);
			        		        	
			        	break;
			        }
			    	
			       
			    	case "/JPXDecode": 
			    	case "/JPX": {
						JPXDecoder jpxDecoder = new JPXDecoder();

						jpxDecoder.decode(temp, output, bitsPerComponent, xres);
						break;
					}				    		
				    case "/LZWDecode": 				    		
				    case "/LZW":
				    { 			                
				    	PDFCosDictionary parms = lastFilterParms;
		                
				    	LZWDecoder lzwFilter = new LZWDecoder(parms);
				    	// initialize runs before decode in this path; the generic path calls
				    	// decode without it.
				    	lzwFilter.initialize();
				    
				        try 
						{
							lzwFilter.decode(temp, output);
						} 
						catch (Exception e1) 
						{				
						}
				        	
				        break; 
				    }
					default: {
						    	
			        	break;
					}
		        		
			    }		    	
		    }
        	
        	//pad rest of the image with FF
        	if(output.getPosition() > 0 && output.getPosition() < output.getLength())
				output.padToEnd((byte) 0xFF);
        	
        	// Padding with 0xFF happens only when a decoder stopped partway, at a position after
        	// the start but before the image length; the stream is then rewound for the caller.
        	output.setPosition(0);
        	
        	return output;
		}    
}
