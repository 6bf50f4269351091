package com.evnotor.pdf4java.graphics.barcodes.unidimensional;

import java.util.HashMap;

/**
 * Renders a Code 3 of 9 Extended barcode.
 * This barcode supports variable width bars and/or spaces.
 */
public class PDFCode39ExtendedBarcode extends PDFCode39Barcode {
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
        super.initialize();

        //The Code 3 of 9 Extended barcode has no alphabet.
        this.validCharacters = "";

        extendedCharMap = new HashMap<Character, char[]>();
        extendedCharMap.put((char) 0, new char[]{});
        extendedCharMap.put((char) 1, new char[]{});
        extendedCharMap.put((char) 2, new char[]{});
        extendedCharMap.put((char) 3, new char[]{});
        extendedCharMap.put((char) 4, new char[]{});
        extendedCharMap.put((char) 5, new char[]{});
        extendedCharMap.put((char) 6, new char[]{});
        extendedCharMap.put((char) 7, new char[]{});
        extendedCharMap.put((char) 8, new char[]{});
        extendedCharMap.put((char) 9, new char[]{});
        extendedCharMap.put((char) 10, new char[]{});
        extendedCharMap.put((char) 11, new char[]{});
        extendedCharMap.put((char) 12, new char[]{});
        extendedCharMap.put((char) 13, new char[]{});
        extendedCharMap.put((char) 14, new char[]{});
        extendedCharMap.put((char) 15, new char[]{});
        extendedCharMap.put((char) 16, new char[]{});
        extendedCharMap.put((char) 17, new char[]{});
        extendedCharMap.put((char) 18, new char[]{});
        extendedCharMap.put((char) 19, new char[]{});
        extendedCharMap.put((char) 20, new char[]{});
        extendedCharMap.put((char) 21, new char[]{});
        extendedCharMap.put((char) 22, new char[]{});
        extendedCharMap.put((char) 23, new char[]{});
        extendedCharMap.put((char) 24, new char[]{});
        extendedCharMap.put((char) 25, new char[]{});
        extendedCharMap.put((char) 26, new char[]{});
        extendedCharMap.put((char) 27, new char[]{});
        extendedCharMap.put((char) 28, new char[]{});
        extendedCharMap.put((char) 29, new char[]{});
        extendedCharMap.put((char) 30, new char[]{});
        extendedCharMap.put((char) 31, new char[]{});
        extendedCharMap.put(' ', new char[]{});
        extendedCharMap.put('!', new char[]{});
        extendedCharMap.put('"', new char[]{});
        extendedCharMap.put('#', new char[]{});
        extendedCharMap.put('$', new char[]{});
        extendedCharMap.put('%', new char[]{});
        extendedCharMap.put('&', new char[]{});
        extendedCharMap.put('\'', new char[]{});
        extendedCharMap.put('(', new char[]{});
        extendedCharMap.put(')', new char[]{});
        extendedCharMap.put('*', new char[]{});
        extendedCharMap.put('+', new char[]{});
        extendedCharMap.put(',', new char[]{});
        extendedCharMap.put('-', new char[]{});
        extendedCharMap.put('.', new char[]{});
        extendedCharMap.put('/', new char[]{});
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
        extendedCharMap.put(':', new char[]{});
        extendedCharMap.put(';', new char[]{});
        extendedCharMap.put('<', new char[]{});
        extendedCharMap.put('=', new char[]{});
        extendedCharMap.put('>', new char[]{});
        extendedCharMap.put('?', new char[]{});
        extendedCharMap.put('@', new char[]{});
        extendedCharMap.put('A', new char[]{});
        extendedCharMap.put('B', new char[]{});
        extendedCharMap.put('C', new char[]{});
        extendedCharMap.put('D', new char[]{});
        extendedCharMap.put('E', new char[]{});
        extendedCharMap.put('F', new char[]{});
        extendedCharMap.put('G', new char[]{});
        extendedCharMap.put('H', new char[]{});
        extendedCharMap.put('I', new char[]{});
        extendedCharMap.put('J', new char[]{});
        extendedCharMap.put('K', new char[]{});
        extendedCharMap.put('L', new char[]{});
        extendedCharMap.put('M', new char[]{});
        extendedCharMap.put('N', new char[]{});
        extendedCharMap.put('O', new char[]{});
        extendedCharMap.put('P', new char[]{});
        extendedCharMap.put('Q', new char[]{});
        extendedCharMap.put('R', new char[]{});
        extendedCharMap.put('S', new char[]{});
        extendedCharMap.put('T', new char[]{});
        extendedCharMap.put('U', new char[]{});
        extendedCharMap.put('V', new char[]{});
        extendedCharMap.put('W', new char[]{});
        extendedCharMap.put('X', new char[]{});
        extendedCharMap.put('Y', new char[]{});
        extendedCharMap.put('Z', new char[]{});
        extendedCharMap.put('[', new char[]{});
        extendedCharMap.put('\\', new char[]{});
        extendedCharMap.put(']', new char[]{});
        extendedCharMap.put('^', new char[]{});
        extendedCharMap.put('_', new char[]{});
        extendedCharMap.put('`', new char[]{});
        extendedCharMap.put('a', new char[]{});
        extendedCharMap.put('b', new char[]{});
        extendedCharMap.put('c', new char[]{});
        extendedCharMap.put('d', new char[]{});
        extendedCharMap.put('e', new char[]{});
        extendedCharMap.put('f', new char[]{});
        extendedCharMap.put('g', new char[]{});
        extendedCharMap.put('h', new char[]{});
        extendedCharMap.put('i', new char[]{});
        extendedCharMap.put('j', new char[]{});
        extendedCharMap.put('k', new char[]{});
        extendedCharMap.put('l', new char[]{});
        extendedCharMap.put('m', new char[]{});
        extendedCharMap.put('n', new char[]{});
        extendedCharMap.put('o', new char[]{});
        extendedCharMap.put('p', new char[]{});
        extendedCharMap.put('q', new char[]{});
        extendedCharMap.put('r', new char[]{});
        extendedCharMap.put('s', new char[]{});
        extendedCharMap.put('t', new char[]{});
        extendedCharMap.put('u', new char[]{});
        extendedCharMap.put('v', new char[]{});
        extendedCharMap.put('w', new char[]{});
        extendedCharMap.put('x', new char[]{});
        extendedCharMap.put('y', new char[]{});
        extendedCharMap.put('z', new char[]{});
        extendedCharMap.put('{', new char[]{});
        extendedCharMap.put('|', new char[]{});
        extendedCharMap.put('}', new char[]{});
        extendedCharMap.put('~', new char[]{});
        extendedCharMap.put((char) 127, new char[]{});
    }

    @Override
    protected String getDataToEncode(String data) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < data.length(); i++) {
            char[] c = extendedCharMap.get(data.charAt(i));
            if (c != null) {
                for (int j = 0; j < c.length; j++) {
                    sb.append(c[j]);
                }
            }
        }

        return sb.toString();
    }
}
