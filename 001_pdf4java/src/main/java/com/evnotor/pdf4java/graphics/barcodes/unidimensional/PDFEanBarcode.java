/*
 * Draws EAN-family bar codes and an optional 2- or 5-digit add-on through a PDF renderer.
 * initialize fills the pattern map and parity tables, which subclasses then adjust; getBarcodeText
 * joins prefix, data and check digit, getDataToEncode turns that text into pattern keys, and
 * getBarcodeSymbols wraps them in start and stop keys. render walks those keys through
 * renderSymbol, places the readable digits around the shortened bars, and finishes with
 * renderSupplement. getActualWidth and getSupplementWidth reserve the room that render later
 * fills, so a layout change on one side needs the matching change on the other.
 */
package com.evnotor.pdf4java.graphics.barcodes.unidimensional;

import com.evnotor.pdf4java.graphics.PDFStringHorizontalAlign;
import com.evnotor.pdf4java.graphics.PDFStringVerticalAlign;

public abstract class PDFEanBarcode extends PDF1DBarcode {
	/**
	 * In embedded text modes, true draws the leading digit over the full bar height; false moves
	 * it down half a font size and shrinks its box by a full size.
	 */
	private boolean firstDigitOnSameBaseline = false;
	
	public boolean getFirstDigitOnSameBaseline() {
		return firstDigitOnSameBaseline;
	}
	
	public void setFirstDigitOnSameBaseline(boolean value) {
		firstDigitOnSameBaseline = value;
	}
	
	protected String supplement;
	
	public String getSupplement() {
		return supplement;
	}
	
	/**
	 * Null or empty clears the add-on. Otherwise characters are checked against validCharacters
	 * before the length, so an invalid string of any length fails on its characters first.
	 */
	public void setSupplement(String value) {
		if(value != null && value.length() > 0) {
			for(int i=0; i < value.length(); i++)
				if(validCharacters.indexOf(value.charAt(i)) == -1)
					throw new IllegalArgumentException("Invalid characters in data supplement");
			
			if(value.length() != 2 && value.length() != 5)
				throw new IllegalArgumentException("Supplement allows only 2 or 5 digits.");
		}
		
		supplement = value;
	}
	
	/**
	 * TOP and TOP_EMBEDDED put the add-on digits above its bars; any other value except NONE puts
	 * them below.
	 */
	protected PDFBarcodeTextPosition supplementTextPosition;
	
	public PDFBarcodeTextPosition getSupplementTextPosition() {
		return supplementTextPosition;
	}
	
	public void setSupplementTextPosition(PDFBarcodeTextPosition value) {
		supplementTextPosition = value;
	}
	
	protected double supplementYDimension;
	
	public double getSupplementYDimension() {
		return supplementYDimension;
	}
	
	public void setSupplementYDimension(double value) {
		if(value <= 0)
			throw new IllegalArgumentException("Supplement YDimension can not be less than or equal to zero.");
		
		supplementYDimension = value;
	}
	
	/**
	 * Per-digit width correction used by renderSymbol; at its value of 0.0 the shift cases there
	 * change nothing.
	 */
	private double barShift = 0.0;
	
	/**
	 * Symbols in each half, used to size the text box under each half when hasCentreGuard is set.
	 */
	protected int groupSymbolCount;
	/**
	 * Count of text digits placed under the left half, counted after any separately drawn leading
	 * digit.
	 */
	protected int leftGroupLength;
	/**
	 * Modules per data symbol; it converts a symbol count into a width for the text boxes.
	 */
	private int modulesPerSymbol;
	
	/**
	 * When set, the check digit is drawn to the right of the bars, removed from the text under
	 * them and given room in getActualWidth.
	 */
	protected boolean checksumRendered;
	/**
	 * When set, text is split around the centre guard and the middle symbol of the symbol string
	 * keeps full height.
	 */
	protected boolean hasCentreGuard;
	protected char centreGuardChar;
	
	/**
	 * Per leading digit, an offset of 0 or 16 for each left-half position; adding 16 moves a digit
	 * value from key 0x0n to 0x1n, the second left-half pattern set.
	 */
	private byte[][] leftParityTable;
	/**
	 * The add-on tables give per-digit offsets of 0 or 16 in the same way, indexed by
	 * getSupplementParityIndex.
	 */
	private byte[][] supplement2Parities;
	private byte[][] supplement5Parities;
	
	public PDFEanBarcode() {}
	
	public PDFEanBarcode(String data) {
		super(data);
	}
	
	@Override
	protected void initialize() {
		modulesPerSymbol = 7;
		supplementGap = 10;
		// The font size must be set before supplementYDimension is derived from it below.
		font.setSize(8);
		
		// Start, centre guard and stop keys sit at 0xFD to 0xFF, apart from the digit keys 0x00 to
		// 0x19 and '0' to '9' and the add-on keys 0xF0 and 0xF1, so one map holds them all.
		startCharacter = (char)0xFD;
		centreGuardChar = (char)0xFE;
		stopCharacter = (char)0xFF;
		validCharacters = "0123456789";
		barcodeMargin = 0;
		// the patterns hold their own spaces; the supplement reaches from its text down to the main text
		interCharacterSpacing = 0;
		// With size 8 this is baseHeight - 4.
		supplementYDimension = baseHeight - font.getSize() / 2;
		checksumEnabled = true;
		showBarcodeText = true;
		textPosition = PDFBarcodeTextPosition.BOTTOM_EMBEDDED;
		supplementTextPosition = PDFBarcodeTextPosition.TOP;
		
		// first digit encoding table for first six EAN-13 digits
		leftParityTable = new byte[10][];
		leftParityTable[0] = new byte[] {  0,  0,  0 ,  0,  0,  0 };
		leftParityTable[1] = new byte[] {  0,  0, 16 ,  0, 16, 16 };
		leftParityTable[2] = new byte[] {  0,  0, 16 , 16,  0, 16 };
		leftParityTable[3] = new byte[] {  0,  0, 16 , 16, 16,  0 };
		leftParityTable[4] = new byte[] {  0, 16,  0 ,  0, 16, 16 };
		leftParityTable[5] = new byte[] {  0, 16, 16 ,  0,  0, 16 };
		leftParityTable[6] = new byte[] {  0, 16, 16 , 16,  0,  0 };
		leftParityTable[7] = new byte[] {  0, 16,  0 , 16,  0, 16 };
		leftParityTable[8] = new byte[] {  0, 16,  0 , 16, 16,  0 };
		leftParityTable[9] = new byte[] {  0, 16, 16 ,  0, 16,  0 };
		
		// encoding for 2 digit supplement [n mod 4]
		supplement2Parities = new byte[4][];
		supplement2Parities[0] = new byte[] { 0, 0 };
		supplement2Parities[1] = new byte[] { 0, 16 };
		supplement2Parities[2] = new byte[] { 16, 0 };
		supplement2Parities[3] = new byte[] { 16, 16 };
		
		// encoding for 5 digit supplement [weighted digit sum mod 10]
		supplement5Parities = new byte[10][];
		supplement5Parities[0] = new byte[] { 16, 16, 0, 0, 0 };
		supplement5Parities[1] = new byte[] { 16, 0, 16, 0, 0 };
		supplement5Parities[2] = new byte[] { 16, 0, 0, 16, 0 };
		supplement5Parities[3] = new byte[] { 16, 0, 0, 0, 16 };
		supplement5Parities[4] = new byte[] { 0, 16, 16, 0, 0 };
		supplement5Parities[5] = new byte[] { 0, 0, 16, 16, 0 };
		supplement5Parities[6] = new byte[] { 0, 0, 0, 16, 16 };
		supplement5Parities[7] = new byte[] { 0, 16, 0, 16, 0 };
		supplement5Parities[8] = new byte[] { 0, 16, 0, 0, 16 };
		supplement5Parities[9] = new byte[] { 0, 0, 16, 0, 16 };
		
		// First left-half set. Each pattern starts with a zero width that renderSymbol neither
		// draws nor advances past, so the first real width lands on an odd index and is drawn as a
		// space.
		patterns.put((char)0x00, new BarPattern((char)0x00, 0, new byte[] { 0, 3, 2, 1, 1 }));
		patterns.put((char)0x01, new BarPattern((char)0x01, 1, new byte[] { 0, 2, 2, 2, 1 }));
		patterns.put((char)0x02, new BarPattern((char)0x02, 2, new byte[] { 0, 2, 1, 2, 2 }));
		patterns.put((char)0x03, new BarPattern((char)0x03, 3, new byte[] { 0, 1, 4, 1, 1 }));
		patterns.put((char)0x04, new BarPattern((char)0x04, 4, new byte[] { 0, 1, 1, 3, 2 }));
		patterns.put((char)0x05, new BarPattern((char)0x05, 5, new byte[] { 0, 1, 2, 3, 1 }));
		patterns.put((char)0x06, new BarPattern((char)0x06, 6, new byte[] { 0, 1, 1, 1, 4 }));
		patterns.put((char)0x07, new BarPattern((char)0x07, 7, new byte[] { 0, 1, 3, 1, 2 }));
		patterns.put((char)0x08, new BarPattern((char)0x08, 8, new byte[] { 0, 1, 2, 1, 3 }));
		patterns.put((char)0x09, new BarPattern((char)0x09, 9, new byte[] { 0, 3, 1, 1, 2 }));
		
		// Second left-half set, reached by adding 16 to the digit value; same leading zero and
		// seven modules per digit.
		patterns.put((char)0x10, new BarPattern((char)0x10, 0, new byte[] { 0, 1, 1, 2, 3 }));
		patterns.put((char)0x11, new BarPattern((char)0x11, 1, new byte[] { 0, 1, 2, 2, 2 }));
		patterns.put((char)0x12, new BarPattern((char)0x12, 2, new byte[] { 0, 2, 2, 1, 2 }));
		patterns.put((char)0x13, new BarPattern((char)0x13, 3, new byte[] { 0, 1, 1, 4, 1 }));
		patterns.put((char)0x14, new BarPattern((char)0x14, 4, new byte[] { 0, 2, 3, 1, 1 }));
		patterns.put((char)0x15, new BarPattern((char)0x15, 5, new byte[] { 0, 1, 3, 2, 1 }));
		patterns.put((char)0x16, new BarPattern((char)0x16, 6, new byte[] { 0, 4, 1, 1, 1 }));
		patterns.put((char)0x17, new BarPattern((char)0x17, 7, new byte[] { 0, 2, 1, 3, 1 }));
		patterns.put((char)0x18, new BarPattern((char)0x18, 8, new byte[] { 0, 3, 1, 2, 1 }));
		patterns.put((char)0x19, new BarPattern((char)0x19, 9, new byte[] { 0, 2, 1, 1, 3 }));
		
		// Right-half digits keep their character keys, since getDataToEncode copies the right half
		// unchanged; with no leading zero they begin with a bar.
		patterns.put('0', new BarPattern('0', 0, new byte[] { 3, 2, 1, 1 }));
		patterns.put('1', new BarPattern('1', 1, new byte[] { 2, 2, 2, 1 }));
		patterns.put('2', new BarPattern('2', 2, new byte[] { 2, 1, 2, 2 }));
		patterns.put('3', new BarPattern('3', 3, new byte[] { 1, 4, 1, 1 }));
		patterns.put('4', new BarPattern('4', 4, new byte[] { 1, 1, 3, 2 }));
		patterns.put('5', new BarPattern('5', 5, new byte[] { 1, 2, 3, 1 }));
		patterns.put('6', new BarPattern('6', 6, new byte[] { 1, 1, 1, 4 }));
		patterns.put('7', new BarPattern('7', 7, new byte[] { 1, 3, 1, 2 }));
		patterns.put('8', new BarPattern('8', 8, new byte[] { 1, 2, 1, 3 }));
		patterns.put('9', new BarPattern('9', 9, new byte[] { 3, 1, 1, 2 }));
		
		// Add-on start is bar, space, double bar; the separator between add-on digits is, through
		// its leading zero, space then bar.
		patterns.put((char)0xF0, new BarPattern((char)0xF0, 0, new byte[] { 1, 1, 2 }));
		patterns.put((char)0xF1, new BarPattern((char)0xF1, 1, new byte[] { 0, 1, 1 }));
		
		// Outer guards are bar, space, bar; the centre guard, through its leading zero, is space,
		// bar, space, bar, space.
		patterns.put((char)0xFD, new BarPattern((char)0xFD, 0, new byte[] { 1, 1, 1 }));
		patterns.put((char)0xFE, new BarPattern((char)0xFE, 0, new byte[] { 0, 1, 1, 1, 1, 1 }));
		patterns.put((char)0xFF, new BarPattern((char)0xFF, 0, new byte[] { 1, 1, 1 }));
	}
	
	/**
	 * Leading character of the full text, drawn beside the bars rather than encoded; an override
	 * returning "" removes it from layout and width.
	 */
	protected String getFirstDigit() {
		return getBarcodeText().substring(0, 1);
	}
	
	@Override
	protected double getActualWidth() {
		double actualWidth = super.getActualWidth();
		
		if(textPosition == PDFBarcodeTextPosition.TOP_EMBEDDED || textPosition == PDFBarcodeTextPosition.BOTTOM_EMBEDDED) {
			String firstDigit = getFirstDigit();
			if(firstDigit.length() > 0)
				actualWidth += font.measureString(firstDigit);
			
			if(checksumRendered) {
				char[] checkSumSymbols = getCheckSumSymbols();
				actualWidth += font.measureString(new String(checkSumSymbols));
			} else if(firstDigit.length() > 0) {
				actualWidth += font.measureString(firstDigit);
			}
		}
		
		actualWidth += getSupplementWidth();
		
		return actualWidth;
	}
	
	@Override
	protected double getActualHeight() {
		double height = baseHeight + (margins.getTop() + margins.getBottom()) * scale;
		
		if(textPosition != PDFBarcodeTextPosition.NONE) {
			double size = font.getSize();
			
			if(textPosition == PDFBarcodeTextPosition.TOP || textPosition == PDFBarcodeTextPosition.BOTTOM)
				height += size;
			
			if(textPosition == PDFBarcodeTextPosition.TOP_EMBEDDED || textPosition == PDFBarcodeTextPosition.BOTTOM_EMBEDDED)
				height += size / 2;
		}
		
		return height;
	}
	
	@Override
	public char[] getCheckSumSymbols() {
		return getCheckSumSymbols(data);
	}
	
	/**
	 * Weights alternate 3, 1, 3 from the rightmost character of prefix plus data, and the digit
	 * brings the sum to a multiple of 10. For "9638507": 21+0+15+8+9+6+27 = 86, so the digit is 10
	 * - 6 = 4; a sum of 60 gives '0'. Characters are not checked to be digits here.
	 */
	protected char[] getCheckSumSymbols(String data) {
		char[] checkSymbols = new char[1];
		
		int sum = 0;
		boolean odd = true;
		
		String paddedData = getDataPrefix() + data;
		
		for(int i = paddedData.length() - 1; i >= 0; i--) {
			int multi = (odd) ? 3 : 1;
			int charValue = (paddedData.charAt(i) - 0x30);
			sum += charValue * multi;
			odd = !odd;
		}
		
		if(sum % 10 == 0)
			checkSymbols[0] = '0';
		else
			checkSymbols[0] = (char)(0x30 + (10 - (sum % 10)));
		
		return checkSymbols;
	}
	
	/**
	 * This is the prefix, the data and the check digit. When checksumEnabled is false, nothing is
	 * appended after the data.
	 */
	@Override
	protected String getBarcodeText() {
		String checksumText = null;
		
		if(checksumEnabled) {
			checksumText = "";
			
			char[] checkSumSymbols = getCheckSumSymbols();
			for(int i=0; i < checkSumSymbols.length; i++)
				checksumText = checksumText + checkSumSymbols[i];
		} else {
			checksumText = "";
		}
		
		return getDataPrefix() + data + checksumText;
	}
	
	/**
	 * Prefix shared by the displayed text and the check digit input; empty here.
	 */
	protected String getDataPrefix() {
		return "";
	}
	
	@Override
	protected String getBarcodeSymbols() {
		String start = "";
		String stop = "";
		
		if(startCharacter != 0x00 && includeStartStop)
			start = String.valueOf(startCharacter);
		if(stopCharacter != 0x00 && includeStartStop)
			stop = String.valueOf(stopCharacter);
		
		String barcodeText = getBarcodeText();
		
		return start + getDataToEncode(barcodeText) + stop;
	}
	
	@Override
	protected String getDataToEncode(String data) {
		StringBuilder builder = new StringBuilder();
		
		int firstDigit = data.charAt(0) - 0x30;
		
		byte[] parity = leftParityTable[firstDigit];
		int middle = (data.length() - 1) / 2;
		
		for(int i=1; i <= middle; i++)
			builder.append((char)(data.charAt(i) - 0x30 + parity[i - 1]));
		
		builder.append(centreGuardChar);
		builder.append(data.substring(middle + 1));
		
		return builder.toString();
	}
	
	/**
	 * For 2 digits the value mod 4, so "34" gives 2. For 5 digits 3 × (d1+d3+d5) + 9 × (d2+d4) mod
	 * 10, so "52495" gives 3×14 + 9×11 = 141, index 1. Other lengths keep 0.
	 */
	private int getSupplementParityIndex() {
		int index = 0;
		
		if(supplement.length() == 2)
			index = Integer.parseInt(supplement) % 4;
		
		if(supplement.length() == 5) {
			int d1 = supplement.charAt(0) - 0x30;
			int d2 = supplement.charAt(1) - 0x30;
			int d3 = supplement.charAt(2) - 0x30;
			int d4 = supplement.charAt(3) - 0x30;
			int d5 = supplement.charAt(4) - 0x30;
			
			int v1 = d1 + d3 + d5;
			int v2 = d2 + d4;
			v1 *= 3;
			v2 *= 9;
			index = (v1 + v2) % 10;
		}
		
		return index;
	}
	
	/**
	 * Gap between the main symbol and the add-on, scaled when used; getSupplementWidth counts it
	 * and renderSupplement takes it off again when placing the add-on.
	 */
	private double supplementGap;
	
	/**
	 * Start key, then each digit plus its parity offset, with a separator between digits but not
	 * after the last; "34" with row {16, 0} yields 0xF0, 0x13, 0xF1, 0x04.
	 */
	private String buildSupplementText() {
		StringBuilder builder = new StringBuilder();
		
		builder.append((char)0xF0);
		
		int parityIndex = getSupplementParityIndex();
		byte[] parity = (supplement.length() == 2) ? supplement2Parities[parityIndex] : supplement5Parities[parityIndex];
		for(int i=0; i < supplement.length(); i++) {
			builder.append((char)(supplement.charAt(i) - 0x30 + parity[i]));
			if(i != supplement.length() - 1)
				builder.append((char)0xF1);
		}
		
		return builder.toString();
	}
	
	/**
	 * Scaled widths of all add-on symbols plus the gap and the right margin, or 0 with no add-on;
	 * each key from buildSupplementText must be in the pattern map.
	 */
	private double getSupplementWidth() {
		double width = 0;
		
		if(supplement != null && supplement.length() > 0) {
			String supplementText = buildSupplementText();
			
			for(int i = 0; i < supplementText.length(); i++)
				width += (patterns.get(supplementText.charAt(i))).getTotalWidth() * scale;
			
			width += (supplementGap * scale) + (margins.getRight() * scale);
		}
		
		return width;
	}
	
	@Override
	public void render() {
		double scale = this.scale;
		double baseHeight = this.baseHeight;
		double actualHeight = getActualHeight();
		double width = getWidth();

		double offsetX = 0;
		double offsetY = 0;
		
		String barcodeText = getBarcodeText();
		double stringWidth = font.measureString(barcodeText);
		double size = font.getSize();
		
		// Embedded modes are laid out here; other modes go to the base renderer and then only the
		// add-on is drawn.
		if(textPosition == PDFBarcodeTextPosition.TOP_EMBEDDED || textPosition == PDFBarcodeTextPosition.BOTTOM_EMBEDDED) {
			String barcodeSymbols = getBarcodeSymbols();
			
			// With zero bar width nothing is drawn, not the background and not the add-on.
			if(getBarcodeWidth() == 0)
				return;
			
			double barTop = originY + margins.getTop() * scale;
			
			if(background != null)
				renderer.fillBackground(originX, originY, width, actualHeight, background);
			
			double barHeight = actualHeight - (margins.getTop() + margins.getBottom()) * scale;
			double firstDigitWidth = font.measureString(getFirstDigit());
			double checksumWidth = 0;
			
			if(checksumRendered) {
				char[] checkSumSymbols = getCheckSumSymbols();
				checksumWidth = font.measureString(new String(checkSumSymbols));
			}
			
			// Bars start after the left margin and the room kept for the leading digit;
			// renderSymbol adds originX itself.
			double x = firstDigitWidth + margins.getLeft() * scale;
			double textOffsetA = 0;
			double textOffsetB = 0;
			double embeddedOffset = 0;
			
			for(int i=0; i < barcodeSymbols.length(); i++) {
				// The first and last symbols and, with a centre guard, the middle one stay full
				// height; the rest lose half a font size for the text. With start and stop
				// present, EAN-13 gives 15 symbols with the guard at index 7, EAN-8 gives 11 with
				// it at index 5.
				double barHeightDecrement = ((i == 0 || i == barcodeSymbols.length() - 1 || (hasCentreGuard && (i == barcodeSymbols.length() / 2)))) ? 0 : size / 2;
				
				// In TOP_EMBEDDED full-height bars move down half a size and shortened ones a full
				// size, so all bottoms line up and the text fits above.
				if(textPosition == PDFBarcodeTextPosition.TOP_EMBEDDED)
					embeddedOffset = barHeightDecrement + (size / 2);
				
				// Heights come from baseHeight, not barHeight; x grows by each symbol's drawn
				// width.
				x += renderSymbol(barcodeSymbols.charAt(i), x, barTop + embeddedOffset, baseHeight - barHeightDecrement, scale);
			}
			
			PDFStringVerticalAlign valign = (textPosition == PDFBarcodeTextPosition.TOP_EMBEDDED) ? PDFStringVerticalAlign.TOP : PDFStringVerticalAlign.BOTTOM;
			
			if(firstDigitWidth > 0)
				renderer.drawText(getFirstDigit(), font, originX + margins.getLeft() * scale, (firstDigitOnSameBaseline) ? barTop : barTop + (size / 2), firstDigitWidth, (firstDigitOnSameBaseline) ? barHeight : barHeight - size, firstDigitWidth, PDFStringHorizontalAlign.LEFT, valign, color, null);
			
			// Three modules, the width of an outer guard, between the text and the bar edge.
			double guardGap = scale * 3;
			
			if(hasCentreGuard) {
				// Skips the leading digit in the text when it is drawn on its own.
				int startIndex = (firstDigitWidth > 0) ? 1 : 0;
				double symbolPairWidth = (scale * modulesPerSymbol) * groupSymbolCount;
				
				String leftText = barcodeText.substring(startIndex, startIndex + leftGroupLength);
				double leftWidth = font.measureString(leftText);
				
				renderer.drawText(leftText, font, originX + margins.getLeft() * scale + firstDigitWidth + guardGap, barTop, symbolPairWidth, barHeight, leftWidth, valign, color, null);
				
				// The right box starts after the left guard gap, the left group, a further guard
				// gap and one module.
				String rightText = barcodeText.substring(leftGroupLength + startIndex);
				if(checksumRendered)
					rightText = rightText.substring(0, rightText.length() - 1);
				
				double rightWidth = font.measureString(rightText);
				renderer.drawText(rightText, font, originX + margins.getLeft() * scale + firstDigitWidth + guardGap + symbolPairWidth + guardGap + scale, barTop, symbolPairWidth, barHeight, rightWidth, valign, color, null);
			} else {
				// Without a centre guard one box covers symbolWidths[0] symbols plus a guard gap,
				// holding the text minus any leading and check digits.
				double symbolPairWidth = (scale * modulesPerSymbol) * symbolWidths[0] + guardGap;
				String text = barcodeText;
				
				if(firstDigitWidth > 0)
					text = text.substring(1);
				if(checksumRendered)
					text = text.substring(0, text.length() - 1);
				
				renderer.drawText(text, font, originX + margins.getLeft() * scale + firstDigitWidth + 1.0 + guardGap, barTop, symbolPairWidth, barHeight, symbolPairWidth, valign, color, null);
			}
			
			if(checksumRendered) {
				valign = (textPosition == PDFBarcodeTextPosition.TOP_EMBEDDED) ? PDFStringVerticalAlign.TOP : PDFStringVerticalAlign.BOTTOM;
				// Bar-area width from the base class without margins, so the check digit is
				// right-aligned in a box just past the bars.
				double checksumExtraWidth = super.getActualWidth() - (margins.getLeft() + margins.getRight()) * scale;
				String checksumText = barcodeText.substring(barcodeText.length() - 1);
				
				renderer.drawText(checksumText, font, originX + margins.getLeft() * scale + firstDigitWidth + checksumExtraWidth, barTop + (size / 2), checksumWidth, barHeight - size, checksumWidth, PDFStringHorizontalAlign.RIGHT, valign, color, null);
			}
			
			// The add-on is centred within the height inside the margins.
			renderSupplement(barHeight, size);
		} else {
			super.render();
			renderSupplement(actualHeight - (margins.getTop() + margins.getBottom()) * scale, size);
		}
	}
	
	/**
	 * Returns the horizontal distance advanced, measured from _x. Even indices are bars, inset by
	 * barInset/2 and narrowed by barInset. A bar left without positive width is not
	 * drawn but still advances x.
	 */
	@Override
	public double renderSymbol(char symbol, double _x, double y, double barHeight, double scale) {
		double barC = 0;
		int sign = 1;
		
		// Digits 1, 2, 7 and 8 of each set get a starting sign and shift; the shift then
		// alternates direction with each non-zero element.
		switch(symbol) {
		case (char)0x00: break;
		case (char)0x01: sign = -1;  barC = barShift; break;
		case (char)0x02: sign = -1;  barC = barShift; break;
		case (char)0x07: sign =  1;  barC = -barShift; break;
		case (char)0x08: sign =  1;  barC = -barShift; break;
		case (char)0x11: sign =  1;  barC = -barShift; break;
		case (char)0x12: sign =  1;  barC = -barShift; break;
		case (char)0x17: sign = -1;  barC = barShift; break;
		case (char)0x18: sign = -1;  barC = barShift; break;
		case '1': sign =  1; barC = -barShift; break;
		case '2': sign =  1; barC = -barShift; break;
		case '7': sign = -1; barC = barShift; break;
		case '8': sign = -1; barC = barShift; break;
		}
		
		BarPattern bp = patterns.get(symbol);
		double startX = _x;
		double x = originX + _x;
		
		if(bp != null) {
			barC *= scale;
			
			for(int i=0; i < bp.getWidths().length; i++) {
				// Zero widths neither draw, advance nor flip the sign.
				if(i % 2 == 0 && (bp.getWidths()[i] * scale - barInset) > 0) {
					renderer.fillRect(x + barInset / 2, y, (bp.getWidths()[i] * scale - barInset) - barC, barHeight, barColor);
				}
				
				if(bp.getWidths()[i] > 0) {
					x += bp.getWidths()[i] * scale + sign * barC;
					sign = -sign;
				}
			}
		}
		
		// The advance is relative to _x, since x began at originX + _x.
		return (x - originX - startX);
	}
	
	private void renderSupplement(double alignHeight, double textHeight) {
		if(supplement != null && supplement.length() > 0) {
			double scale = this.scale;
			double supplementHeight = supplementYDimension;
			
			double allocatedHeight = supplementHeight;
			if(supplementTextPosition != PDFBarcodeTextPosition.NONE)
				allocatedHeight += textHeight;
			
			// Removing the gap leaves the symbols plus the right margin, so the add-on ends one
			// right margin short of the total width.
			double supplementWidth = getSupplementWidth() - (supplementGap * scale);
			
			double x = getWidth() - supplementWidth;
			double lastX = 0;
			// Centres the add-on and its text vertically within alignHeight below the top margin.
			double textY = originY + margins.getTop() * scale + ((alignHeight - allocatedHeight) / 2);
			double y = textY;
			// Text above the add-on pushes its bars down by the text height.
			if(supplementTextPosition == PDFBarcodeTextPosition.TOP || supplementTextPosition == PDFBarcodeTextPosition.TOP_EMBEDDED)
				y += textHeight;
			
			String supplementText = buildSupplementText();
			
			for(int i=0; i < supplementText.length(); i++)
				x += renderSymbol(supplementText.charAt(i), x, y, supplementHeight, scale);
			
			if(supplementTextPosition != PDFBarcodeTextPosition.NONE) {
				PDFStringVerticalAlign valign = (supplementTextPosition == PDFBarcodeTextPosition.TOP_EMBEDDED || supplementTextPosition == PDFBarcodeTextPosition.TOP) ? PDFStringVerticalAlign.TOP : PDFStringVerticalAlign.BOTTOM;
				double supplementTextWidth = font.measureString(supplement);
				// The text box spans the add-on width and the whole allocated height, aligned top
				// or bottom.
				renderer.drawText(supplement, font, originX + getWidth() - supplementWidth, textY, supplementWidth, allocatedHeight, supplementTextWidth, valign, color, null);
			}
		}
	}	
}
