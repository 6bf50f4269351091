/*
 * Sets up a digits-only Code 2 of 5 variant with a wide-to-narrow ratio of 2 and one nine-width
 * pattern per digit, framed by a start key 0xFE and a stop key 0xFF. The pattern map is filled
 * directly, without calling the parent's initialize.
 */
package com.evnotor.pdf4java.graphics.barcodes.unidimensional;

public class PDFIata25Barcode extends PDFCode25Barcode {
	public PDFIata25Barcode() {}
	
	public PDFIata25Barcode(String data) {
		super(data);
	}
	
	@Override
	protected void initialize() {
		startCharacter = (char)0xFE;
		stopCharacter = (char)0xFF;
		validCharacters = "0123456789";
		wideToNarrowRatio = 2d;
		// Odd positions are always 1 and exactly two of the five even positions are 2, so each
		// digit totals 11 units.
		patterns.put('0', new BarPattern('0', 0, new byte[] { 1, 1, 1, 1, 2, 1, 2, 1, 1 }));
		patterns.put('1', new BarPattern('1', 1, new byte[] { 2, 1, 1, 1, 1, 1, 1, 1, 2 }));
		patterns.put('2', new BarPattern('2', 2, new byte[] { 1, 1, 2, 1, 1, 1, 1, 1, 2 }));
		patterns.put('3', new BarPattern('3', 3, new byte[] { 2, 1, 2, 1, 1, 1, 1, 1, 1 }));
		patterns.put('4', new BarPattern('4', 4, new byte[] { 1, 1, 1, 1, 2, 1, 1, 1, 2 }));
		patterns.put('5', new BarPattern('5', 5, new byte[] { 2, 1, 1, 1, 2, 1, 1, 1, 1 }));
		patterns.put('6', new BarPattern('6', 6, new byte[] { 1, 1, 2, 1, 2, 1, 1, 1, 1 }));
		patterns.put('7', new BarPattern('7', 7, new byte[] { 1, 1, 1, 1, 1, 1, 2, 1, 2 }));
		patterns.put('8', new BarPattern('8', 8, new byte[] { 2, 1, 1, 1, 1, 1, 2, 1, 1 }));
		patterns.put('9', new BarPattern('9', 9, new byte[] { 1, 1, 2, 1, 1, 1, 2, 1, 1 }));
		
		// The start pattern is all width 1; the stop pattern opens with a width of 2.
		patterns.put((char)0xFE, new BarPattern((char)0xFE, 0, new byte[] { 1, 1, 1 }));
		patterns.put((char)0xFF, new BarPattern((char)0xFF, 0, new byte[] { 2, 1, 1 }));
	}
}
