/*
 * Extends Code 39 to every character code from 0 to 127 by rewriting the data before it is
 * encoded. initialize() keeps the parent's pattern table and builds extendedCharMap, which turns
 * each input character into one or two base Code 39 symbols. getDataToEncode() applies that map.
 * Because the parent's getCheckSumSymbols() sums over getDataToEncode(data), the mod 43 check
 * covers the expanded symbol string, not the raw input.
 */
package com.evnotor.pdf4java.graphics.barcodes.unidimensional;

import java.util.HashMap;

/**
 * Renders a Code 3 of 9 Extended barcode.
 * This barcode supports variable width bars and/or spaces.
 */
public class PDFCode39ExtendedBarcode extends PDFCode39Barcode {
    /**
     * Keyed by input character. Every value holds only characters that have an entry in the
     * parent's pattern table, so each character of the expanded string can be looked up there.
     */
    private HashMap<Character, char[]> extendedCharMap;

    public PDFCode39ExtendedBarcode() {
        super();
    }

    public PDFCode39ExtendedBarcode(String data) {
        super(data);
    }

    /**
     * Initializes the barcode parameters.
     */
    @Override
    protected void initialize() {
        // Runs first so that the patterns, start and stop characters and ratio set by the parent
        // exist before this class changes validCharacters and adds its own map.
        super.initialize();

        //The Code 3 of 9 Extended barcode has no alphabet.
        this.validCharacters = "";

        extendedCharMap = new HashMap<Character, char[]>();
        // Codes 0 to 31 each become a two-symbol sequence: '$' for codes 1 to 26, and '%' for 0
        // and 27 to 31, each followed by a letter. For example, code 1 becomes "$A" and takes
        // twice the width of a plain symbol.
        extendedCharMap.put((char) 0, new char[]{'%', 'U'});
        extendedCharMap.put((char) 1, new char[]{'$', 'A'});
        extendedCharMap.put((char) 2, new char[]{'$', 'B'});
        extendedCharMap.put((char) 3, new char[]{'$', 'C'});
        extendedCharMap.put((char) 4, new char[]{'$', 'D'});
        extendedCharMap.put((char) 5, new char[]{'$', 'E'});
        extendedCharMap.put((char) 6, new char[]{'$', 'F'});
        extendedCharMap.put((char) 7, new char[]{'$', 'G'});
        extendedCharMap.put((char) 8, new char[]{'$', 'H'});
        extendedCharMap.put((char) 9, new char[]{'$', 'I'});
        extendedCharMap.put((char) 10, new char[]{'$', 'J'});
        extendedCharMap.put((char) 11, new char[]{'$', 'K'});
        extendedCharMap.put((char) 12, new char[]{'$', 'L'});
        extendedCharMap.put((char) 13, new char[]{'$', 'M'});
        extendedCharMap.put((char) 14, new char[]{'$', 'N'});
        extendedCharMap.put((char) 15, new char[]{'$', 'O'});
        extendedCharMap.put((char) 16, new char[]{'$', 'P'});
        extendedCharMap.put((char) 17, new char[]{'$', 'Q'});
        extendedCharMap.put((char) 18, new char[]{'$', 'R'});
        extendedCharMap.put((char) 19, new char[]{'$', 'S'});
        extendedCharMap.put((char) 20, new char[]{'$', 'T'});
        extendedCharMap.put((char) 21, new char[]{'$', 'U'});
        extendedCharMap.put((char) 22, new char[]{'$', 'V'});
        extendedCharMap.put((char) 23, new char[]{'$', 'W'});
        extendedCharMap.put((char) 24, new char[]{'$', 'X'});
        extendedCharMap.put((char) 25, new char[]{'$', 'Y'});
        extendedCharMap.put((char) 26, new char[]{'$', 'Z'});
        extendedCharMap.put((char) 27, new char[]{'%', 'A'});
        extendedCharMap.put((char) 28, new char[]{'%', 'B'});
        extendedCharMap.put((char) 29, new char[]{'%', 'C'});
        extendedCharMap.put((char) 30, new char[]{'%', 'D'});
        extendedCharMap.put((char) 31, new char[]{'%', 'E'});
        // Space, '-', '.', the digits and the uppercase letters map to themselves. Every other
        // printable character becomes a prefix pair.
        extendedCharMap.put(' ', new char[]{' '});
        // The punctuation from '!' to ',' takes '/' followed by A to L in order, and ':' takes
        // "/Z". '-' and '.' map to themselves, so "/M" and "/N" are never produced.
        extendedCharMap.put('!', new char[]{'/', 'A'});
        extendedCharMap.put('"', new char[]{'/', 'B'});
        extendedCharMap.put('#', new char[]{'/', 'C'});
        // '$', '%', '+' and '/' are Code 39 symbols themselves, but they are escaped as '/' pairs.
        // As a result, these four characters appear in the encoded string only as the first symbol
        // of a pair.
        extendedCharMap.put('$', new char[]{'/', 'D'});
        extendedCharMap.put('%', new char[]{'/', 'E'});
        extendedCharMap.put('&', new char[]{'/', 'F'});
        extendedCharMap.put('\'', new char[]{'/', 'G'});
        extendedCharMap.put('(', new char[]{'/', 'H'});
        extendedCharMap.put(')', new char[]{'/', 'I'});
        extendedCharMap.put('*', new char[]{'/', 'J'});
        extendedCharMap.put('+', new char[]{'/', 'K'});
        extendedCharMap.put(',', new char[]{'/', 'L'});
        extendedCharMap.put('-', new char[]{'-'});
        extendedCharMap.put('.', new char[]{'.'});
        extendedCharMap.put('/', new char[]{'/', 'O'});
        extendedCharMap.put('0', new char[]{'0'});
        extendedCharMap.put('1', new char[]{'1'});
        extendedCharMap.put('2', new char[]{'2'});
        extendedCharMap.put('3', new char[]{'3'});
        extendedCharMap.put('4', new char[]{'4'});
        extendedCharMap.put('5', new char[]{'5'});
        extendedCharMap.put('6', new char[]{'6'});
        extendedCharMap.put('7', new char[]{'7'});
        extendedCharMap.put('8', new char[]{'8'});
        extendedCharMap.put('9', new char[]{'9'});
        extendedCharMap.put(':', new char[]{'/', 'Z'});
        extendedCharMap.put(';', new char[]{'%', 'F'});
        extendedCharMap.put('<', new char[]{'%', 'G'});
        extendedCharMap.put('=', new char[]{'%', 'H'});
        extendedCharMap.put('>', new char[]{'%', 'I'});
        extendedCharMap.put('?', new char[]{'%', 'J'});
        extendedCharMap.put('@', new char[]{'%', 'V'});
        extendedCharMap.put('A', new char[]{'A'});
        extendedCharMap.put('B', new char[]{'B'});
        extendedCharMap.put('C', new char[]{'C'});
        extendedCharMap.put('D', new char[]{'D'});
        extendedCharMap.put('E', new char[]{'E'});
        extendedCharMap.put('F', new char[]{'F'});
        extendedCharMap.put('G', new char[]{'G'});
        extendedCharMap.put('H', new char[]{'H'});
        extendedCharMap.put('I', new char[]{'I'});
        extendedCharMap.put('J', new char[]{'J'});
        extendedCharMap.put('K', new char[]{'K'});
        extendedCharMap.put('L', new char[]{'L'});
        extendedCharMap.put('M', new char[]{'M'});
        extendedCharMap.put('N', new char[]{'N'});
        extendedCharMap.put('O', new char[]{'O'});
        extendedCharMap.put('P', new char[]{'P'});
        extendedCharMap.put('Q', new char[]{'Q'});
        extendedCharMap.put('R', new char[]{'R'});
        extendedCharMap.put('S', new char[]{'S'});
        extendedCharMap.put('T', new char[]{'T'});
        extendedCharMap.put('U', new char[]{'U'});
        extendedCharMap.put('V', new char[]{'V'});
        extendedCharMap.put('W', new char[]{'W'});
        extendedCharMap.put('X', new char[]{'X'});
        extendedCharMap.put('Y', new char[]{'Y'});
        extendedCharMap.put('Z', new char[]{'Z'});
        extendedCharMap.put('[', new char[]{'%', 'K'});
        extendedCharMap.put('\\', new char[]{'%', 'L'});
        extendedCharMap.put(']', new char[]{'%', 'M'});
        extendedCharMap.put('^', new char[]{'%', 'N'});
        extendedCharMap.put('_', new char[]{'%', 'O'});
        extendedCharMap.put('`', new char[]{'%', 'W'});
        // Lowercase letters become '+' followed by the uppercase letter; for example, 'a' becomes
        // "+A".
        extendedCharMap.put('a', new char[]{'+', 'A'});
        extendedCharMap.put('b', new char[]{'+', 'B'});
        extendedCharMap.put('c', new char[]{'+', 'C'});
        extendedCharMap.put('d', new char[]{'+', 'D'});
        extendedCharMap.put('e', new char[]{'+', 'E'});
        extendedCharMap.put('f', new char[]{'+', 'F'});
        extendedCharMap.put('g', new char[]{'+', 'G'});
        extendedCharMap.put('h', new char[]{'+', 'H'});
        extendedCharMap.put('i', new char[]{'+', 'I'});
        extendedCharMap.put('j', new char[]{'+', 'J'});
        extendedCharMap.put('k', new char[]{'+', 'K'});
        extendedCharMap.put('l', new char[]{'+', 'L'});
        extendedCharMap.put('m', new char[]{'+', 'M'});
        extendedCharMap.put('n', new char[]{'+', 'N'});
        extendedCharMap.put('o', new char[]{'+', 'O'});
        extendedCharMap.put('p', new char[]{'+', 'P'});
        extendedCharMap.put('q', new char[]{'+', 'Q'});
        extendedCharMap.put('r', new char[]{'+', 'R'});
        extendedCharMap.put('s', new char[]{'+', 'S'});
        extendedCharMap.put('t', new char[]{'+', 'T'});
        extendedCharMap.put('u', new char[]{'+', 'U'});
        extendedCharMap.put('v', new char[]{'+', 'V'});
        extendedCharMap.put('w', new char[]{'+', 'W'});
        extendedCharMap.put('x', new char[]{'+', 'X'});
        extendedCharMap.put('y', new char[]{'+', 'Y'});
        extendedCharMap.put('z', new char[]{'+', 'Z'});
        extendedCharMap.put('{', new char[]{'%', 'P'});
        extendedCharMap.put('|', new char[]{'%', 'Q'});
        extendedCharMap.put('}', new char[]{'%', 'R'});
        extendedCharMap.put('~', new char[]{'%', 'S'});
        // This entry closes the table, so every char from 0 to 127 has an entry.
        extendedCharMap.put((char) 127, new char[]{'%', 'T'});
    }

    @Override
    protected String getDataToEncode(String data) {
        StringBuilder sb = new StringBuilder();

        // data must not be null. A character with no map entry, which means any char above 127, is
        // skipped without error, so the output can hold fewer symbols than the input has
        // characters.
        for (int i = 0; i < data.length(); i++) {
            char[] c = extendedCharMap.get(data.charAt(i));
            if (c != null) {
                for (int j = 0; j < c.length; j++) {
                    sb.append(c[j]);
                }
            }
        }

        // Example: "Hi!" becomes "H+I/A". Its values sum to 17 + 41 + 18 + 40 + 10 = 126, and 126
        // % 43 = 40, the value of '/'.
        return sb.toString();
    }
}
