/*
 * Configures the shared EAN renderer for eight-digit data with no separate leading digit: four
 * left digits from one pattern set, the centre guard, then the remaining characters.
 */
package com.evnotor.pdf4java.graphics.barcodes.unidimensional;

public class PDFEan8Barcode extends PDFEanBarcode {
	public PDFEan8Barcode() {}
	
	public PDFEan8Barcode(String data) {
		super(data);
	}
	
	@Override
	protected void initialize() {
		super.initialize();
		
		checksumRendered = false;
		hasCentreGuard = true;
		symbolWidths = new int[] { 7 };
		groupSymbolCount = 4;
		leftGroupLength = 4;
	}
	
	@Override
	protected String getFirstDigit() {
		return "";
	}
	
	@Override
	protected String getDataToEncode(String data) {
		StringBuilder builder = new StringBuilder();
		
		// Subtracting 0x30 alone selects keys 0x00 to 0x09; data needs at least four characters.
		for(int i=0; i < 4; i++)
			builder.append((char)(data.charAt(i) - 0x30));
		
		builder.append(centreGuardChar);
		builder.append(data.substring(4));
		
		return builder.toString();
	}
}
