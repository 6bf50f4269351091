/*
 * Encodes an eight-digit number as a Code 32 symbol on top of PDFCode39Barcode: initialize sets an
 * asterisk as both start and stop, a single required length of eight, and a pattern for each
 * character of digitAlphabet plus the asterisk. getBarcodeSymbols appends the single check digit
 * from getCheckSumSymbols to data. getDataToEncode then rewrites the resulting nine-digit number
 * in base 32 as six characters of digitAlphabet, which are the pattern keys. getBarcodeText puts
 * the letter A in front of the inherited text.
 */
package com.evnotor.pdf4java.graphics.barcodes.unidimensional;

/**
 * Class for Code32 barcode generation.
 */
public class PDFCode32Barcode extends PDFCode39Barcode {


    /**
     * Base-32 digit set of 32 chars: a remainder r maps to the char at index r. The value given to
     * each pattern in initialize equals that char's index here; for example 'P' is 21.
     */
    private String digitAlphabet = "0123456789BCDFGHJKLMNPQRSTUVWXYZ";

    public PDFCode32Barcode() {
    }

    /**
     * Stores data through setData after the no-argument superclass constructor has run.
     */
    public PDFCode32Barcode(String data) {
        setData(data);
    }

    @Override
    protected void initialize() {
        startCharacter = '*';
        stopCharacter = '*';
        wideToNarrowRatio = 3.0d;

        validCharacters = "0123456789";
        requiredDataLengths = new int[]{8};       // This is a constant length type barcode
        checksumEnabled = true;

        patterns.put('0', new BarPattern('0', 0, new byte[]{1, 1, 1, 3, 3, 1, 3, 1, 1}));
        patterns.put('1', new BarPattern('1', 1, new byte[]{3, 1, 1, 3, 1, 1, 1, 1, 3}));
        patterns.put('2', new BarPattern('2', 2, new byte[]{1, 1, 3, 3, 1, 1, 1, 1, 3}));
        patterns.put('3', new BarPattern('3', 3, new byte[]{3, 1, 3, 3, 1, 1, 1, 1, 1}));
        patterns.put('4', new BarPattern('4', 4, new byte[]{1, 1, 1, 3, 3, 1, 1, 1, 3}));
        patterns.put('5', new BarPattern('5', 5, new byte[]{3, 1, 1, 3, 3, 1, 1, 1, 1}));
        patterns.put('6', new BarPattern('6', 6, new byte[]{1, 1, 3, 3, 3, 1, 1, 1, 1}));
        patterns.put('7', new BarPattern('7', 7, new byte[]{1, 1, 1, 3, 1, 1, 3, 1, 3}));
        patterns.put('8', new BarPattern('8', 8, new byte[]{3, 1, 1, 3, 1, 1, 3, 1, 1}));
        patterns.put('9', new BarPattern('9', 9, new byte[]{1, 1, 3, 3, 1, 1, 3, 1, 1}));
        // Letters continue the numbering at 10, in the same order as digitAlphabet.
        patterns.put('B', new BarPattern('B', 10, new byte[]{1, 1, 3, 1, 1, 3, 1, 1, 3}));
        patterns.put('C', new BarPattern('C', 11, new byte[]{3, 1, 3, 1, 1, 3, 1, 1, 1}));
        patterns.put('D', new BarPattern('D', 12, new byte[]{1, 1, 1, 1, 3, 3, 1, 1, 3}));
        patterns.put('F', new BarPattern('F', 13, new byte[]{1, 1, 3, 1, 3, 3, 1, 1, 1}));
        patterns.put('G', new BarPattern('G', 14, new byte[]{1, 1, 1, 1, 1, 3, 3, 1, 3}));
        patterns.put('H', new BarPattern('H', 15, new byte[]{3, 1, 1, 1, 1, 3, 3, 1, 1}));
        patterns.put('J', new BarPattern('J', 16, new byte[]{1, 1, 1, 1, 3, 3, 3, 1, 1}));
        patterns.put('K', new BarPattern('K', 17, new byte[]{3, 1, 1, 1, 1, 1, 1, 3, 3}));
        patterns.put('L', new BarPattern('L', 18, new byte[]{1, 1, 3, 1, 1, 1, 1, 3, 3}));
        patterns.put('M', new BarPattern('M', 19, new byte[]{3, 1, 3, 1, 1, 1, 1, 3, 1}));
        patterns.put('N', new BarPattern('N', 20, new byte[]{1, 1, 1, 1, 3, 1, 1, 3, 3}));
        patterns.put('P', new BarPattern('P', 21, new byte[]{1, 1, 3, 1, 3, 1, 1, 3, 1}));
        patterns.put('Q', new BarPattern('Q', 22, new byte[]{1, 1, 1, 1, 1, 1, 3, 3, 3}));
        patterns.put('R', new BarPattern('R', 23, new byte[]{3, 1, 1, 1, 1, 1, 3, 3, 1}));
        patterns.put('S', new BarPattern('S', 24, new byte[]{1, 1, 3, 1, 1, 1, 3, 3, 1}));
        patterns.put('T', new BarPattern('T', 25, new byte[]{1, 1, 1, 1, 3, 1, 3, 3, 1}));
        patterns.put('U', new BarPattern('U', 26, new byte[]{3, 3, 1, 1, 1, 1, 1, 1, 3}));
        patterns.put('V', new BarPattern('V', 27, new byte[]{1, 3, 3, 1, 1, 1, 1, 1, 3}));
        patterns.put('W', new BarPattern('W', 28, new byte[]{3, 3, 3, 1, 1, 1, 1, 1, 1}));
        patterns.put('X', new BarPattern('X', 29, new byte[]{1, 3, 1, 1, 3, 1, 1, 1, 3}));
        patterns.put('Y', new BarPattern('Y', 30, new byte[]{3, 3, 1, 1, 3, 1, 1, 1, 1}));
        patterns.put('Z', new BarPattern('Z', 31, new byte[]{1, 3, 3, 1, 3, 1, 1, 1, 1}));
        // The asterisk is both start and stop key; it is not in digitAlphabet, so getDataToEncode
        // never emits it inside the body.
        patterns.put('*', new BarPattern('*', 0, new byte[]{1, 3, 1, 1, 3, 1, 3, 1, 1}));

    }

    /**
     * Reads the eight data digits by position. Digits at even indexes count once; digits at odd
     * indexes are doubled and the two decimal digits of each product are summed. The total mod 10
     * is the check digit. Example: "12345678" gives 1+3+5+7 = 16 plus 4+8+(1+2)+(1+6) = 22, total
     * 38, check digit '8'. data needs at least eight characters, or charAt throws.
     */
    @Override
    public char[] getCheckSumSymbols() {
        int checkDigit;
        int odd1, odd2, odd3, odd4;
        int even1, even2, even3, eve4;

        odd1 = data.charAt(0) - '0';
        odd2 = (data.charAt(2) - '0');
        odd3 = (data.charAt(4) - '0');
        odd4 = (data.charAt(6) - '0');

        even1 = 2 * (data.charAt(1) - '0');
        even2 = 2 * (data.charAt(3) - '0');
        even3 = 2 * (data.charAt(5) - '0');
        eve4 = 2 * (data.charAt(7) - '0');
        // Splitting each doubled value with /10 and %10 adds its digits, so 16 contributes 1 + 6
        // and 8 contributes 0 + 8.
        checkDigit = (even1 / 10) + (even2 / 10) + (even3 / 10) + (eve4 / 10)
                + even1 % 10 + even2 % 10 + even3 % 10 + eve4 % 10 + odd1 + odd2 + odd3 + odd4;
        checkDigit = checkDigit % 10;
        return new char[]{(char) (checkDigit + '0')};
    }


    /**
     * Here the body between the asterisks is data plus its check digit rewritten in base 32, so a
     * framed symbol holds six alphabet characters when includeStartStop is set.
     */
    @Override
    protected String getBarcodeSymbols() {
        String start = startCharacter != 0 && includeStartStop ? String.valueOf(startCharacter) : "";
        String stop = stopCharacter != 0 && includeStartStop ? String.valueOf(stopCharacter) : "";
        String checkSumStr = "";
        char[] checkSumSymbols = getCheckSumSymbols();
        if (checkSumSymbols != null) {
            for (int i = 0; i < checkSumSymbols.length; i++) {
                checkSumStr = checkSumStr + checkSumSymbols[i];
            }
        }
        // The check digit is appended before conversion because the base-32 value covers all nine
        // digits together.
        return start + getDataToEncode(data + checkSumStr) + stop;

    }

    /**
     * Reads data plus check digit as one number and writes it in base 32 with digitAlphabet, most
     * significant digit first. Nine digits stay below Integer.MAX_VALUE. Example: 123456788
     * becomes "3PRM8N".
     */
    @Override
    protected String getDataToEncode(String data) {
        StringBuilder sb = new StringBuilder();
        // A string of ten or more digits can exceed the int range, and parseInt then throws
        // NumberFormatException.
        int n = Integer.parseInt(data);
        int q = n;
        int r = 0;
        // Convert to base 32 using the Code32 alphabet
        while (q != 0) {
            // For a non-negative q, r is 0 to 31, a valid index into digitAlphabet.
            r = q % 32;
            q = q / 32;
            // Remainders come out least significant first, so inserting at the front leaves the
            // most significant digit leading.
            sb.insert(0, digitAlphabet.charAt(r));
        }
        // A Code 32 symbol has six characters, padded with '0' on the left.
        while (sb.length() < 6) {
            // Since 32^6 = 1,073,741,824 exceeds 999,999,999, nine digits never need a seventh
            // character and this loop only pads; an input of 0 skips the conversion loop and pads
            // to "000000".
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    @Override
    protected String getBarcodeText() {
        // The prefix goes only into the text returned here, not into the symbols built by
        // getBarcodeSymbols.
        return "A" + super.getBarcodeText();
    }
}
