/*
 * Sets up interleaved two-of-five encoding on top of PDFCode25Barcode: initialize fills the
 * inherited patterns map with one entry for each two-digit value plus separate start and stop
 * entries, and the two overrides turn data into a string of exactly those keys. getBarcodeSymbols
 * appends the check symbols to data and passes the combined digits to getDataToEncode. That method
 * packs each pair of digits into one char whose code is the pair's value, 0 to 99.
 * getBarcodeSymbols then wraps the result with the start and stop chars when includeStartStop is
 * set. The keys written by initialize must therefore cover every char getDataToEncode can emit,
 * plus the start and stop chars.
 */
package com.evnotor.pdf4java.graphics.barcodes.unidimensional;

/**
 * Class for I2of5 barcode generation.
 */
public class PDFCode25InterleavedBarcode extends PDFCode25Barcode {


    /**
     * Creates the barcode without data; data has to be provided before getBarcodeSymbols runs,
     * because the packed digits come from it.
     */
    public PDFCode25InterleavedBarcode() {
    }

    /**
     * Hands data to the PDFCode25Barcode constructor instead of setting any field here.
     */
    public PDFCode25InterleavedBarcode(String data) {
        super(data);
    }

    /**
     * Replaces the inherited settings and pattern table with the interleaved ones. Every value
     * getDataToEncode can return (char 0 to char 99) and both framing chars need an entry in
     * patterns here.
     */
    @Override
    protected void initialize() {
        // 254 and 255 lie above 99, the largest pair value, so the start and stop keys can never
        // collide with a digit-pair key in patterns.
        startCharacter = (char) 254;
        stopCharacter = (char) 255;


        // Only decimal digits are listed because getDataToEncode parses every two-character slice
        // with Integer.parseInt.
        validCharacters = "0123456789";
        interCharacterSpacing = 0;
        wideToNarrowRatio = 3.0;

        // Each key is the char whose code equals the pair value, and the second argument repeats
        // that number; for example the digits "07" become (char) 7 and find this table's entry for
        // 7. The entries run without gaps from 0 to 99.
        patterns.put(((char) 0), new BarPattern(((char) 0), 0, new byte[]{1, 1, 1, 1, 2, 2, 2, 2, 1, 1}));
        patterns.put(((char) 1), new BarPattern(((char) 1), 1, new byte[]{1, 2, 1, 1, 2, 1, 2, 1, 1, 2}));
        patterns.put(((char) 2), new BarPattern(((char) 2), 2, new byte[]{1, 1, 1, 2, 2, 1, 2, 1, 1, 2}));
        patterns.put(((char) 3), new BarPattern(((char) 3), 3, new byte[]{1, 2, 1, 2, 2, 1, 2, 1, 1, 1}));
        patterns.put(((char) 4), new BarPattern(((char) 4), 4, new byte[]{1, 1, 1, 1, 2, 2, 2, 1, 1, 2}));
        patterns.put(((char) 5), new BarPattern(((char) 5), 5, new byte[]{1, 2, 1, 1, 2, 2, 2, 1, 1, 1}));
        patterns.put(((char) 6), new BarPattern(((char) 6), 6, new byte[]{1, 1, 1, 2, 2, 2, 2, 1, 1, 1}));
        patterns.put(((char) 7), new BarPattern(((char) 7), 7, new byte[]{1, 1, 1, 1, 2, 1, 2, 2, 1, 2}));
        patterns.put(((char) 8), new BarPattern(((char) 8), 8, new byte[]{1, 2, 1, 1, 2, 1, 2, 2, 1, 1}));
        patterns.put(((char) 9), new BarPattern(((char) 9), 9, new byte[]{1, 1, 1, 2, 2, 1, 2, 2, 1, 1}));
        // From 10 upward the key is a two-digit pair whose first digit is non-zero; "10" packs to
        // (char) 10 and looks up this entry.
        patterns.put(((char) 10), new BarPattern(((char) 10), 10, new byte[]{2, 1, 1, 1, 1, 2, 1, 2, 2, 1}));
        patterns.put(((char) 11), new BarPattern(((char) 11), 11, new byte[]{2, 2, 1, 1, 1, 1, 1, 1, 2, 2}));
        patterns.put(((char) 12), new BarPattern(((char) 12), 12, new byte[]{2, 1, 1, 2, 1, 1, 1, 1, 2, 2}));
        patterns.put(((char) 13), new BarPattern(((char) 13), 13, new byte[]{2, 2, 1, 2, 1, 1, 1, 1, 2, 1}));
        patterns.put(((char) 14), new BarPattern(((char) 14), 14, new byte[]{2, 1, 1, 1, 1, 2, 1, 1, 2, 2}));
        patterns.put(((char) 15), new BarPattern(((char) 15), 15, new byte[]{2, 2, 1, 1, 1, 2, 1, 1, 2, 1}));
        patterns.put(((char) 16), new BarPattern(((char) 16), 16, new byte[]{2, 1, 1, 2, 1, 2, 1, 1, 2, 1}));
        patterns.put(((char) 17), new BarPattern(((char) 17), 17, new byte[]{2, 1, 1, 1, 1, 1, 1, 2, 2, 2}));
        patterns.put(((char) 18), new BarPattern(((char) 18), 18, new byte[]{2, 2, 1, 1, 1, 1, 1, 2, 2, 1}));
        patterns.put(((char) 19), new BarPattern(((char) 19), 19, new byte[]{2, 1, 1, 2, 1, 1, 1, 2, 2, 1}));
        patterns.put(((char) 20), new BarPattern(((char) 20), 20, new byte[]{1, 1, 2, 1, 1, 2, 1, 2, 2, 1}));
        patterns.put(((char) 21), new BarPattern(((char) 21), 21, new byte[]{1, 2, 2, 1, 1, 1, 1, 1, 2, 2}));
        patterns.put(((char) 22), new BarPattern(((char) 22), 22, new byte[]{1, 1, 2, 2, 1, 1, 1, 1, 2, 2}));
        patterns.put(((char) 23), new BarPattern(((char) 23), 23, new byte[]{1, 2, 2, 2, 1, 1, 1, 1, 2, 1}));
        patterns.put(((char) 24), new BarPattern(((char) 24), 24, new byte[]{1, 1, 2, 1, 1, 2, 1, 1, 2, 2}));
        patterns.put(((char) 25), new BarPattern(((char) 25), 25, new byte[]{1, 2, 2, 1, 1, 2, 1, 1, 2, 1}));
        patterns.put(((char) 26), new BarPattern(((char) 26), 26, new byte[]{1, 1, 2, 2, 1, 2, 1, 1, 2, 1}));
        patterns.put(((char) 27), new BarPattern(((char) 27), 27, new byte[]{1, 1, 2, 1, 1, 1, 1, 2, 2, 2}));
        patterns.put(((char) 28), new BarPattern(((char) 28), 28, new byte[]{1, 2, 2, 1, 1, 1, 1, 2, 2, 1}));
        patterns.put(((char) 29), new BarPattern(((char) 29), 29, new byte[]{1, 1, 2, 2, 1, 1, 1, 2, 2, 1}));
        patterns.put(((char) 30), new BarPattern(((char) 30), 30, new byte[]{2, 1, 2, 1, 1, 2, 1, 2, 1, 1}));
        patterns.put(((char) 31), new BarPattern(((char) 31), 31, new byte[]{2, 2, 2, 1, 1, 1, 1, 1, 1, 2}));
        patterns.put(((char) 32), new BarPattern(((char) 32), 32, new byte[]{2, 1, 2, 2, 1, 1, 1, 1, 1, 2}));
        patterns.put(((char) 33), new BarPattern(((char) 33), 33, new byte[]{2, 2, 2, 2, 1, 1, 1, 1, 1, 1}));
        patterns.put(((char) 34), new BarPattern(((char) 34), 34, new byte[]{2, 1, 2, 1, 1, 2, 1, 1, 1, 2}));
        patterns.put(((char) 35), new BarPattern(((char) 35), 35, new byte[]{2, 2, 2, 1, 1, 2, 1, 1, 1, 1}));
        patterns.put(((char) 36), new BarPattern(((char) 36), 36, new byte[]{2, 1, 2, 2, 1, 2, 1, 1, 1, 1}));
        patterns.put(((char) 37), new BarPattern(((char) 37), 37, new byte[]{2, 1, 2, 1, 1, 1, 1, 2, 1, 2}));
        patterns.put(((char) 38), new BarPattern(((char) 38), 38, new byte[]{2, 2, 2, 1, 1, 1, 1, 2, 1, 1}));
        patterns.put(((char) 39), new BarPattern(((char) 39), 39, new byte[]{2, 1, 2, 2, 1, 1, 1, 2, 1, 1}));
        patterns.put(((char) 40), new BarPattern(((char) 40), 40, new byte[]{1, 1, 1, 1, 2, 2, 1, 2, 2, 1}));
        patterns.put(((char) 41), new BarPattern(((char) 41), 41, new byte[]{1, 2, 1, 1, 2, 1, 1, 1, 2, 2}));
        patterns.put(((char) 42), new BarPattern(((char) 42), 42, new byte[]{1, 1, 1, 2, 2, 1, 1, 1, 2, 2}));
        patterns.put(((char) 43), new BarPattern(((char) 43), 43, new byte[]{1, 2, 1, 2, 2, 1, 1, 1, 2, 1}));
        patterns.put(((char) 44), new BarPattern(((char) 44), 44, new byte[]{1, 1, 1, 1, 2, 2, 1, 1, 2, 2}));
        patterns.put(((char) 45), new BarPattern(((char) 45), 45, new byte[]{1, 2, 1, 1, 2, 2, 1, 1, 2, 1}));
        patterns.put(((char) 46), new BarPattern(((char) 46), 46, new byte[]{1, 1, 1, 2, 2, 2, 1, 1, 2, 1}));
        patterns.put(((char) 47), new BarPattern(((char) 47), 47, new byte[]{1, 1, 1, 1, 2, 1, 1, 2, 2, 2}));
        patterns.put(((char) 48), new BarPattern(((char) 48), 48, new byte[]{1, 2, 1, 1, 2, 1, 1, 2, 2, 1}));
        patterns.put(((char) 49), new BarPattern(((char) 49), 49, new byte[]{1, 1, 1, 2, 2, 1, 1, 2, 2, 1}));
        patterns.put(((char) 50), new BarPattern(((char) 50), 50, new byte[]{2, 1, 1, 1, 2, 2, 1, 2, 1, 1}));
        patterns.put(((char) 51), new BarPattern(((char) 51), 51, new byte[]{2, 2, 1, 1, 2, 1, 1, 1, 1, 2}));
        patterns.put(((char) 52), new BarPattern(((char) 52), 52, new byte[]{2, 1, 1, 2, 2, 1, 1, 1, 1, 2}));
        patterns.put(((char) 53), new BarPattern(((char) 53), 53, new byte[]{2, 2, 1, 2, 2, 1, 1, 1, 1, 1}));
        patterns.put(((char) 54), new BarPattern(((char) 54), 54, new byte[]{2, 1, 1, 1, 2, 2, 1, 1, 1, 2}));
        patterns.put(((char) 55), new BarPattern(((char) 55), 55, new byte[]{2, 2, 1, 1, 2, 2, 1, 1, 1, 1}));
        patterns.put(((char) 56), new BarPattern(((char) 56), 56, new byte[]{2, 1, 1, 2, 2, 2, 1, 1, 1, 1}));
        patterns.put(((char) 57), new BarPattern(((char) 57), 57, new byte[]{2, 1, 1, 1, 2, 1, 1, 2, 1, 2}));
        patterns.put(((char) 58), new BarPattern(((char) 58), 58, new byte[]{2, 2, 1, 1, 2, 1, 1, 2, 1, 1}));
        patterns.put(((char) 59), new BarPattern(((char) 59), 59, new byte[]{2, 1, 1, 2, 2, 1, 1, 2, 1, 1}));
        patterns.put(((char) 60), new BarPattern(((char) 60), 60, new byte[]{1, 1, 2, 1, 2, 2, 1, 2, 1, 1}));
        patterns.put(((char) 61), new BarPattern(((char) 61), 61, new byte[]{1, 2, 2, 1, 2, 1, 1, 1, 1, 2}));
        patterns.put(((char) 62), new BarPattern(((char) 62), 62, new byte[]{1, 1, 2, 2, 2, 1, 1, 1, 1, 2}));
        patterns.put(((char) 63), new BarPattern(((char) 63), 63, new byte[]{1, 2, 2, 2, 2, 1, 1, 1, 1, 1}));
        patterns.put(((char) 64), new BarPattern(((char) 64), 64, new byte[]{1, 1, 2, 1, 2, 2, 1, 1, 1, 2}));
        patterns.put(((char) 65), new BarPattern(((char) 65), 65, new byte[]{1, 2, 2, 1, 2, 2, 1, 1, 1, 1}));
        patterns.put(((char) 66), new BarPattern(((char) 66), 66, new byte[]{1, 1, 2, 2, 2, 2, 1, 1, 1, 1}));
        patterns.put(((char) 67), new BarPattern(((char) 67), 67, new byte[]{1, 1, 2, 1, 2, 1, 1, 2, 1, 2}));
        patterns.put(((char) 68), new BarPattern(((char) 68), 68, new byte[]{1, 2, 2, 1, 2, 1, 1, 2, 1, 1}));
        patterns.put(((char) 69), new BarPattern(((char) 69), 69, new byte[]{1, 1, 2, 2, 2, 1, 1, 2, 1, 1}));
        patterns.put(((char) 70), new BarPattern(((char) 70), 70, new byte[]{1, 1, 1, 1, 1, 2, 2, 2, 2, 1}));
        patterns.put(((char) 71), new BarPattern(((char) 71), 71, new byte[]{1, 2, 1, 1, 1, 1, 2, 1, 2, 2}));
        patterns.put(((char) 72), new BarPattern(((char) 72), 72, new byte[]{1, 1, 1, 2, 1, 1, 2, 1, 2, 2}));
        patterns.put(((char) 73), new BarPattern(((char) 73), 73, new byte[]{1, 2, 1, 2, 1, 1, 2, 1, 2, 1}));
        patterns.put(((char) 74), new BarPattern(((char) 74), 74, new byte[]{1, 1, 1, 1, 1, 2, 2, 1, 2, 2}));
        patterns.put(((char) 75), new BarPattern(((char) 75), 75, new byte[]{1, 2, 1, 1, 1, 2, 2, 1, 2, 1}));
        patterns.put(((char) 76), new BarPattern(((char) 76), 76, new byte[]{1, 1, 1, 2, 1, 2, 2, 1, 2, 1}));
        patterns.put(((char) 77), new BarPattern(((char) 77), 77, new byte[]{1, 1, 1, 1, 1, 1, 2, 2, 2, 2}));
        patterns.put(((char) 78), new BarPattern(((char) 78), 78, new byte[]{1, 2, 1, 1, 1, 1, 2, 2, 2, 1}));
        patterns.put(((char) 79), new BarPattern(((char) 79), 79, new byte[]{1, 1, 1, 2, 1, 1, 2, 2, 2, 1}));
        patterns.put(((char) 80), new BarPattern(((char) 80), 80, new byte[]{2, 1, 1, 1, 1, 2, 2, 2, 1, 1}));
        patterns.put(((char) 81), new BarPattern(((char) 81), 81, new byte[]{2, 2, 1, 1, 1, 1, 2, 1, 1, 2}));
        patterns.put(((char) 82), new BarPattern(((char) 82), 82, new byte[]{2, 1, 1, 2, 1, 1, 2, 1, 1, 2}));
        patterns.put(((char) 83), new BarPattern(((char) 83), 83, new byte[]{2, 2, 1, 2, 1, 1, 2, 1, 1, 1}));
        patterns.put(((char) 84), new BarPattern(((char) 84), 84, new byte[]{2, 1, 1, 1, 1, 2, 2, 1, 1, 2}));
        patterns.put(((char) 85), new BarPattern(((char) 85), 85, new byte[]{2, 2, 1, 1, 1, 2, 2, 1, 1, 1}));
        patterns.put(((char) 86), new BarPattern(((char) 86), 86, new byte[]{2, 1, 1, 2, 1, 2, 2, 1, 1, 1}));
        patterns.put(((char) 87), new BarPattern(((char) 87), 87, new byte[]{2, 1, 1, 1, 1, 1, 2, 2, 1, 2}));
        patterns.put(((char) 88), new BarPattern(((char) 88), 88, new byte[]{2, 2, 1, 1, 1, 1, 2, 2, 1, 1}));
        patterns.put(((char) 89), new BarPattern(((char) 89), 89, new byte[]{2, 1, 1, 2, 1, 1, 2, 2, 1, 1}));
        patterns.put(((char) 90), new BarPattern(((char) 90), 90, new byte[]{1, 1, 2, 1, 1, 2, 2, 2, 1, 1}));
        patterns.put(((char) 91), new BarPattern(((char) 91), 91, new byte[]{1, 2, 2, 1, 1, 1, 2, 1, 1, 2}));
        patterns.put(((char) 92), new BarPattern(((char) 92), 92, new byte[]{1, 1, 2, 2, 1, 1, 2, 1, 1, 2}));
        patterns.put(((char) 93), new BarPattern(((char) 93), 93, new byte[]{1, 2, 2, 2, 1, 1, 2, 1, 1, 1}));
        patterns.put(((char) 94), new BarPattern(((char) 94), 94, new byte[]{1, 1, 2, 1, 1, 2, 2, 1, 1, 2}));
        patterns.put(((char) 95), new BarPattern(((char) 95), 95, new byte[]{1, 2, 2, 1, 1, 2, 2, 1, 1, 1}));
        patterns.put(((char) 96), new BarPattern(((char) 96), 96, new byte[]{1, 1, 2, 2, 1, 2, 2, 1, 1, 1}));
        patterns.put(((char) 97), new BarPattern(((char) 97), 97, new byte[]{1, 1, 2, 1, 1, 1, 2, 2, 1, 2}));
        patterns.put(((char) 98), new BarPattern(((char) 98), 98, new byte[]{1, 2, 2, 1, 1, 1, 2, 2, 1, 1}));
        // Value 99 closes the range, matching "99", the largest slice two digits can form;
        // removing any entry leaves pairs of that value without a pattern.
        patterns.put(((char) 99), new BarPattern(((char) 99), 99, new byte[]{1, 1, 2, 2, 1, 1, 2, 2, 1, 1}));

        // Start Character
        patterns.put(((char) 254), new BarPattern(((char) 254), 0, new byte[]{1, 1, 1, 1}));
        // Stop Character
        patterns.put(((char) 255), new BarPattern(((char) 255), 0, new byte[]{2, 1, 1}));
    }

    /**
     * Builds the string of pattern keys: optional start char, the packed pairs of data plus check
     * symbols, optional stop char. Example: data "1234" with check symbols "5" gives "12345",
     * padded to "012345" and packed to chars 1, 23, 45, so the result is (char) 254, 1, 23, 45,
     * (char) 255 when includeStartStop is true.
     */
    @Override
    protected String getBarcodeSymbols() {
        // A zero start char counts as none, so the start char is added only when it is non-zero
        // and includeStartStop is true; the next line applies the same rule to the stop char.
        String start = startCharacter != 0 && includeStartStop ? String.valueOf(startCharacter) : "";
        String stop = stopCharacter != 0 && includeStartStop ? String.valueOf(stopCharacter) : "";
        // Starts empty so that a null or empty check array contributes nothing to the packed
        // digits.
        String checkSumStr = "";
        // Check symbols are fetched without testing any flag in this method; a null array leaves
        // checkSumStr empty and data is packed alone.
        char[] checkSumSymbols = getCheckSumSymbols();
        if (checkSumSymbols != null) {
            for (int i = 0; i < checkSumSymbols.length; i++) {
                // Appends the check chars in array order; their count and values come from
                // getCheckSumSymbols.
                checkSumStr = checkSumStr + checkSumSymbols[i];
            }
        }
        // Check symbols are joined before packing, so the odd-length zero pad goes in front of
        // data rather than between data and the check symbols.
        return start + getDataToEncode(data + checkSumStr) + stop;

    }

    /**
     * Packs decimal digits two at a time into chars with codes 0 to 99. An empty string returns an
     * empty string; any slice Integer.parseInt rejects, such as one holding a letter, throws
     * NumberFormatException.
     */
    @Override
    protected String getDataToEncode(String data) {
        StringBuilder sb = new StringBuilder();
        // Pairs need an even count, so one leading zero is added: "123" becomes "0123" and packs
        // to chars 1 and 23. A leading zero leaves the numeric value unchanged.
        if (data.length() % 2 == 1) {
            data = "0" + data; // Prepend pad zero
        }
        // Steps by two; after padding the length is even, so i + 2 never passes the end and
        // substring stays in range.
        for (int i = 0; i < data.length(); i = i + 2) {
            // The parsed pair value becomes the char code directly; for example "45" gives (char)
            // 45, the key of a pattern entry.
            sb.append((char) Integer.parseInt(data.substring(i, i + 2)));
        }
        // One char is returned for every two input digits, so "012345" yields a three-char string.
        return sb.toString();
    }

}
