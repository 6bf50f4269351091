/*
 * Sets up Code 128 barcodes in code set B. It gives the inherited fields the characters the set
 * accepts, the start character and one BarPattern per symbol, and it passes input text through
 * unchanged. Both constructors run the superclass constructor first and then set useChecksumOffset
 * to false. initialize() calls the superclass version first and then assigns this set's values, so
 * the values set here come after the superclass setup. Each BarPattern pairs a key character with
 * its symbol value and the widths of its alternating bars and spaces: six widths summing to 11
 * modules for each data or control symbol, and seven widths summing to 13 for the stop symbol.
 */
package com.evnotor.pdf4java.graphics.barcodes.unidimensional;

public class PDFCode128BBarcode extends PDFCode128Barcode {

	public static final char SHIFT = 244;
	public static final char CODEC = 252;
	public static final char CODEA = 250;

	/**
	 * The implicit super() call runs before this body, so useChecksumOffset is false once
	 * construction finishes, whatever the superclass constructor assigned.
	 */
	public PDFCode128BBarcode() {
		useChecksumOffset = false;
	}

	public PDFCode128BBarcode(String barcode) {
		super(barcode);
		// This assignment runs only after super(barcode) returns, so any work the superclass
		// constructor does with the barcode sees the flag's value from before this line.
		useChecksumOffset = false;
	}

	@Override
	protected void initialize() {
		// Runs before the assignments below, so the start character, character set and patterns
		// given here come after whatever the superclass sets up.
		super.initialize();

		// start character
		startCharacter = 253;

		// define the character set
		validCharacters = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~\u007f\u00f0\u00f1\u00f2\u00f3\u00f4";

		// define the bar patterns
		patterns.put(' ', new BarPattern(' ', 0, new byte[]{2, 1, 2, 2, 2, 2}));
		// Printable characters from space (32) through DEL (127) take the value of their char code
		// minus 32, so '!' (33) maps to 1 and 'A' (65) maps to 33. Each width array sums to 11,
		// for example 2+2+2+1+2+2 here.
		patterns.put('!', new BarPattern('!', 1, new byte[]{2, 2, 2, 1, 2, 2}));
		patterns.put('"', new BarPattern('"', 2, new byte[]{2, 2, 2, 2, 2, 1}));
		patterns.put('#', new BarPattern('#', 3, new byte[]{1, 2, 1, 2, 2, 3}));
		patterns.put('$', new BarPattern('$', 4, new byte[]{1, 2, 1, 3, 2, 2}));
		patterns.put('%', new BarPattern('%', 5, new byte[]{1, 3, 1, 2, 2, 2}));
		patterns.put('&', new BarPattern('&', 6, new byte[]{1, 2, 2, 2, 1, 3}));
		patterns.put('\'', new BarPattern('\'', 7, new byte[]{1, 2, 2, 3, 1, 2}));
		patterns.put('(', new BarPattern('(', 8, new byte[]{1, 3, 2, 2, 1, 2}));
		patterns.put(')', new BarPattern(')', 9, new byte[]{2, 2, 1, 2, 1, 3}));
		patterns.put('*', new BarPattern('*', 10, new byte[]{2, 2, 1, 3, 1, 2}));
		patterns.put('+', new BarPattern('+', 11, new byte[]{2, 3, 1, 2, 1, 2}));
		patterns.put(',', new BarPattern(',', 12, new byte[]{1, 1, 2, 2, 3, 2}));
		patterns.put('-', new BarPattern('-', 13, new byte[]{1, 2, 2, 1, 3, 2}));
		patterns.put('.', new BarPattern('.', 14, new byte[]{1, 2, 2, 2, 3, 1}));
		patterns.put('/', new BarPattern('/', 15, new byte[]{1, 1, 3, 2, 2, 2}));
		patterns.put('0', new BarPattern('0', 16, new byte[]{1, 2, 3, 1, 2, 2}));
		patterns.put('1', new BarPattern('1', 17, new byte[]{1, 2, 3, 2, 2, 1}));
		patterns.put('2', new BarPattern('2', 18, new byte[]{2, 2, 3, 2, 1, 1}));
		patterns.put('3', new BarPattern('3', 19, new byte[]{2, 2, 1, 1, 3, 2}));
		patterns.put('4', new BarPattern('4', 20, new byte[]{2, 2, 1, 2, 3, 1}));
		patterns.put('5', new BarPattern('5', 21, new byte[]{2, 1, 3, 2, 1, 2}));
		patterns.put('6', new BarPattern('6', 22, new byte[]{2, 2, 3, 1, 1, 2}));
		patterns.put('7', new BarPattern('7', 23, new byte[]{3, 1, 2, 1, 3, 1}));
		patterns.put('8', new BarPattern('8', 24, new byte[]{3, 1, 1, 2, 2, 2}));
		patterns.put('9', new BarPattern('9', 25, new byte[]{3, 2, 1, 1, 2, 2}));
		patterns.put(':', new BarPattern(':', 26, new byte[]{3, 2, 1, 2, 2, 1}));
		patterns.put(';', new BarPattern(';', 27, new byte[]{3, 1, 2, 2, 1, 2}));
		patterns.put('<', new BarPattern('<', 28, new byte[]{3, 2, 2, 1, 1, 2}));
		patterns.put('=', new BarPattern('=', 29, new byte[]{3, 2, 2, 2, 1, 1}));
		patterns.put('>', new BarPattern('>', 30, new byte[]{2, 1, 2, 1, 2, 3}));
		patterns.put('?', new BarPattern('?', 31, new byte[]{2, 1, 2, 3, 2, 1}));
		patterns.put('@', new BarPattern('@', 32, new byte[]{2, 3, 2, 1, 2, 1}));
		// Example of the offset rule: 'A' is char 65, so its value is 65 - 32 = 33, and its widths
		// 1+1+1+3+2+3 also total 11 modules.
		patterns.put('A', new BarPattern('A', 33, new byte[]{1, 1, 1, 3, 2, 3}));
		patterns.put('B', new BarPattern('B', 34, new byte[]{1, 3, 1, 1, 2, 3}));
		patterns.put('C', new BarPattern('C', 35, new byte[]{1, 3, 1, 3, 2, 1}));
		patterns.put('D', new BarPattern('D', 36, new byte[]{1, 1, 2, 3, 1, 3}));
		patterns.put('E', new BarPattern('E', 37, new byte[]{1, 3, 2, 1, 1, 3}));
		patterns.put('F', new BarPattern('F', 38, new byte[]{1, 3, 2, 3, 1, 1}));
		patterns.put('G', new BarPattern('G', 39, new byte[]{2, 1, 1, 3, 1, 3}));
		patterns.put('H', new BarPattern('H', 40, new byte[]{2, 3, 1, 1, 1, 3}));
		patterns.put('I', new BarPattern('I', 41, new byte[]{2, 3, 1, 3, 1, 1}));
		patterns.put('J', new BarPattern('J', 42, new byte[]{1, 1, 2, 1, 3, 3}));
		patterns.put('K', new BarPattern('K', 43, new byte[]{1, 1, 2, 3, 3, 1}));
		patterns.put('L', new BarPattern('L', 44, new byte[]{1, 3, 2, 1, 3, 1}));
		patterns.put('M', new BarPattern('M', 45, new byte[]{1, 1, 3, 1, 2, 3}));
		patterns.put('N', new BarPattern('N', 46, new byte[]{1, 1, 3, 3, 2, 1}));
		patterns.put('O', new BarPattern('O', 47, new byte[]{1, 3, 3, 1, 2, 1}));
		patterns.put('P', new BarPattern('P', 48, new byte[]{3, 1, 3, 1, 2, 1}));
		patterns.put('Q', new BarPattern('Q', 49, new byte[]{2, 1, 1, 3, 3, 1}));
		patterns.put('R', new BarPattern('R', 50, new byte[]{2, 3, 1, 1, 3, 1}));
		patterns.put('S', new BarPattern('S', 51, new byte[]{2, 1, 3, 1, 1, 3}));
		patterns.put('T', new BarPattern('T', 52, new byte[]{2, 1, 3, 3, 1, 1}));
		patterns.put('U', new BarPattern('U', 53, new byte[]{2, 1, 3, 1, 3, 1}));
		patterns.put('V', new BarPattern('V', 54, new byte[]{3, 1, 1, 1, 2, 3}));
		patterns.put('W', new BarPattern('W', 55, new byte[]{3, 1, 1, 3, 2, 1}));
		patterns.put('X', new BarPattern('X', 56, new byte[]{3, 3, 1, 1, 2, 1}));
		patterns.put('Y', new BarPattern('Y', 57, new byte[]{3, 1, 2, 1, 1, 3}));
		patterns.put('Z', new BarPattern('Z', 58, new byte[]{3, 1, 2, 3, 1, 1}));
		patterns.put('[', new BarPattern('[', 59, new byte[]{3, 3, 2, 1, 1, 1}));
		patterns.put('\\', new BarPattern('\\', 60, new byte[]{3, 1, 4, 1, 1, 1}));
		patterns.put(']', new BarPattern(']', 61, new byte[]{2, 2, 1, 4, 1, 1}));
		patterns.put('^', new BarPattern('^', 62, new byte[]{4, 3, 1, 1, 1, 1}));
		patterns.put('_', new BarPattern('_', 63, new byte[]{1, 1, 1, 2, 2, 4}));
		patterns.put('`', new BarPattern('`', 64, new byte[]{1, 1, 1, 4, 2, 2}));
		patterns.put('a', new BarPattern('a', 65, new byte[]{1, 2, 1, 1, 2, 4}));
		patterns.put('b', new BarPattern('b', 66, new byte[]{1, 2, 1, 4, 2, 1}));
		patterns.put('c', new BarPattern('c', 67, new byte[]{1, 4, 1, 1, 2, 2}));
		patterns.put('d', new BarPattern('d', 68, new byte[]{1, 4, 1, 2, 2, 1}));
		patterns.put('e', new BarPattern('e', 69, new byte[]{1, 1, 2, 2, 1, 4}));
		patterns.put('f', new BarPattern('f', 70, new byte[]{1, 1, 2, 4, 1, 2}));
		patterns.put('g', new BarPattern('g', 71, new byte[]{1, 2, 2, 1, 1, 4}));
		patterns.put('h', new BarPattern('h', 72, new byte[]{1, 2, 2, 4, 1, 1}));
		patterns.put('i', new BarPattern('i', 73, new byte[]{1, 4, 2, 1, 1, 2}));
		patterns.put('j', new BarPattern('j', 74, new byte[]{1, 4, 2, 2, 1, 1}));
		patterns.put('k', new BarPattern('k', 75, new byte[]{2, 4, 1, 2, 1, 1}));
		patterns.put('l', new BarPattern('l', 76, new byte[]{2, 2, 1, 1, 1, 4}));
		patterns.put('m', new BarPattern('m', 77, new byte[]{4, 1, 3, 1, 1, 1}));
		patterns.put('n', new BarPattern('n', 78, new byte[]{2, 4, 1, 1, 1, 2}));
		patterns.put('o', new BarPattern('o', 79, new byte[]{1, 3, 4, 1, 1, 1}));
		patterns.put('p', new BarPattern('p', 80, new byte[]{1, 1, 1, 2, 4, 2}));
		patterns.put('q', new BarPattern('q', 81, new byte[]{1, 2, 1, 1, 4, 2}));
		patterns.put('r', new BarPattern('r', 82, new byte[]{1, 2, 1, 2, 4, 1}));
		patterns.put('s', new BarPattern('s', 83, new byte[]{1, 1, 4, 2, 1, 2}));
		patterns.put('t', new BarPattern('t', 84, new byte[]{1, 2, 4, 1, 1, 2}));
		patterns.put('u', new BarPattern('u', 85, new byte[]{1, 2, 4, 2, 1, 1}));
		patterns.put('v', new BarPattern('v', 86, new byte[]{4, 1, 1, 2, 1, 2}));
		patterns.put('w', new BarPattern('w', 87, new byte[]{4, 2, 1, 1, 1, 2}));
		patterns.put('x', new BarPattern('x', 88, new byte[]{4, 2, 1, 2, 1, 1}));
		patterns.put('y', new BarPattern('y', 89, new byte[]{2, 1, 2, 1, 4, 1}));
		patterns.put('z', new BarPattern('z', 90, new byte[]{2, 1, 4, 1, 2, 1}));
		patterns.put('{', new BarPattern('{', 91, new byte[]{4, 1, 2, 1, 2, 1}));
		patterns.put('|', new BarPattern('|', 92, new byte[]{1, 1, 1, 1, 4, 3}));
		patterns.put('}', new BarPattern('}', 93, new byte[]{1, 1, 1, 3, 4, 1}));
		patterns.put('~', new BarPattern('~', 94, new byte[]{1, 3, 1, 1, 4, 1}));
		patterns.put('\u007f', new BarPattern('\u007f', 95, new byte[]{1, 1, 4, 1, 1, 3}));

		// control characters
		patterns.put('\u00f0', new BarPattern('\u00f0', 102, new byte[]{4, 1, 1, 1, 3, 1})); // FNC1
		patterns.put('\u00f1', new BarPattern('\u00f1', 97, new byte[]{4, 1, 1, 1, 1, 3})); // FNC2
		patterns.put('\u00f2', new BarPattern('\u00f2', 96, new byte[]{1, 1, 4, 3, 1, 1})); // FNC3
		patterns.put('\u00f3', new BarPattern('\u00f3', 100, new byte[]{1, 1, 4, 1, 3, 1})); // FNC4
		patterns.put('\u00f4', new BarPattern('\u00f4', 98, new byte[]{4, 1, 1, 3, 1, 1})); // SHIFT
		patterns.put('\u00fc', new BarPattern('\u00fc', 99, new byte[]{1, 1, 3, 1, 4, 1})); // Switch
																							// to
																							// code
																							// C
		patterns.put('\u00fa', new BarPattern('\u00fa', 101, new byte[]{3, 1, 1, 1, 4, 1})); // Switch
																								// to
																								// code
																								// A
		patterns.put('\u00fd', new BarPattern('\u00fd', 104, new byte[]{2, 1, 1, 2, 1, 4})); // Start
																								// character
																								// code
																								// B
		patterns.put('\u00ff', new BarPattern('\u00ff', -1, new byte[]{2, 3, 3, 1, 1, 1, 2})); // Stop
																								// character
	}

	/**
	 * No transformations necessary.
	 */
	@Override
	protected String getDataToEncode(String data) {
		// Code set B maps each accepted character straight to a pattern key, so the text is
		// returned as given, with no escaping, shifting or mapping; a null argument comes back as
		// null.
		return data;
	}
}
