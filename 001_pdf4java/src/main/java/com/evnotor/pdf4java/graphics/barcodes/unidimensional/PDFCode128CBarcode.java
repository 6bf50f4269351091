package com.evnotor.pdf4java.graphics.barcodes.unidimensional;

import java.util.ArrayList;
import java.util.List;

public class PDFCode128CBarcode extends PDFCode128Barcode {

    /**
     * These are public key chars for two more table entries. In this class they are used only as
     * keys in the pattern table, with values 101 and 100.
     */
    public final static char CODEA = 0xFA;
    public final static char CODEB = 0xFB;

    public PDFCode128CBarcode() {
        super();
    }

    public PDFCode128CBarcode(String data) {
        super(data);
    }

    @Override
    protected void initialize() {
        // The puts below run after the parent's setup, so any entry the parent made under the same
        // key is replaced by the one given here.
        super.initialize();

        // The start key gets value 105 further down, and that value is where the checksum begins.
        startCharacter = 0xFE;

        // Symbols for use in Code C
        validCharacters = "0123456789\u00F0";

        // For every key from 0x00 through 'c', the char code equals the value. This is why a digit
        // pair parsed as a number and cast to char finds the entry with that value. For example,
        // "07" becomes (char) 7, which is value 7, and "34" becomes '"', which is value 34.
        patterns.put((char) 0x00, new BarPattern((char) 0x00, 0, new byte[]{2, 1, 2, 2, 2, 2}));
        patterns.put((char) 0x01, new BarPattern((char) 0x01, 1, new byte[]{2, 2, 2, 1, 2, 2}));
        patterns.put((char) 0x02, new BarPattern((char) 0x02, 2, new byte[]{2, 2, 2, 2, 2, 1}));
        patterns.put((char) 0x03, new BarPattern((char) 0x03, 3, new byte[]{1, 2, 1, 2, 2, 3}));
        patterns.put((char) 0x04, new BarPattern((char) 0x04, 4, new byte[]{1, 2, 1, 3, 2, 2}));
        patterns.put((char) 0x05, new BarPattern((char) 0x05, 5, new byte[]{1, 3, 1, 2, 2, 2}));
        patterns.put((char) 0x06, new BarPattern((char) 0x06, 6, new byte[]{1, 2, 2, 2, 1, 3}));
        patterns.put((char) 0x07, new BarPattern((char) 0x07, 7, new byte[]{1, 2, 2, 3, 1, 2}));
        patterns.put((char) 0x08, new BarPattern((char) 0x08, 8, new byte[]{1, 3, 2, 2, 1, 2}));
        patterns.put((char) 0x09, new BarPattern((char) 0x09, 9, new byte[]{2, 2, 1, 2, 1, 3}));
        patterns.put((char) 0x0A, new BarPattern((char) 0x0A, 10, new byte[]{2, 2, 1, 3, 1, 2}));
        patterns.put((char) 0x0B, new BarPattern((char) 0x0B, 11, new byte[]{2, 3, 1, 2, 1, 2}));
        patterns.put((char) 0x0C, new BarPattern((char) 0x0C, 12, new byte[]{1, 1, 2, 2, 3, 2}));
        patterns.put((char) 0x0D, new BarPattern((char) 0x0D, 13, new byte[]{1, 2, 2, 1, 3, 2}));
        patterns.put((char) 0x0E, new BarPattern((char) 0x0E, 14, new byte[]{1, 2, 2, 2, 3, 1}));
        patterns.put((char) 0x0F, new BarPattern((char) 0x0F, 15, new byte[]{1, 1, 3, 2, 2, 2}));
        patterns.put((char) 0x10, new BarPattern((char) 0x10, 16, new byte[]{1, 2, 3, 1, 2, 2}));
        patterns.put((char) 0x11, new BarPattern((char) 0x11, 17, new byte[]{1, 2, 3, 2, 2, 1}));
        patterns.put((char) 0x12, new BarPattern((char) 0x12, 18, new byte[]{2, 2, 3, 2, 1, 1}));
        patterns.put((char) 0x13, new BarPattern((char) 0x13, 19, new byte[]{2, 2, 1, 1, 3, 2}));
        patterns.put((char) 0x14, new BarPattern((char) 0x14, 20, new byte[]{2, 2, 1, 2, 3, 1}));
        patterns.put((char) 0x15, new BarPattern((char) 0x15, 21, new byte[]{2, 1, 3, 2, 1, 2}));
        patterns.put((char) 0x16, new BarPattern((char) 0x16, 22, new byte[]{2, 2, 3, 1, 1, 2}));
        patterns.put((char) 0x17, new BarPattern((char) 0x17, 23, new byte[]{3, 1, 2, 1, 3, 1}));
        patterns.put((char) 0x18, new BarPattern((char) 0x18, 24, new byte[]{3, 1, 1, 2, 2, 2}));
        patterns.put((char) 0x19, new BarPattern((char) 0x19, 25, new byte[]{3, 2, 1, 1, 2, 2}));
        patterns.put((char) 0x1A, new BarPattern((char) 0x1A, 26, new byte[]{3, 2, 1, 2, 2, 1}));
        patterns.put((char) 0x1B, new BarPattern((char) 0x1B, 27, new byte[]{3, 1, 2, 2, 1, 2}));
        patterns.put((char) 0x1C, new BarPattern((char) 0x1C, 28, new byte[]{3, 2, 2, 1, 1, 2}));
        patterns.put((char) 0x1D, new BarPattern((char) 0x1D, 29, new byte[]{3, 2, 2, 2, 1, 1}));
        patterns.put((char) 0x1E, new BarPattern((char) 0x1E, 30, new byte[]{2, 1, 2, 1, 2, 3}));
        patterns.put((char) 0x1F, new BarPattern((char) 0x1F, 31, new byte[]{2, 1, 2, 3, 2, 1}));
        patterns.put(' ', new BarPattern(' ', 32, new byte[]{2, 3, 2, 1, 2, 1}));
        patterns.put('!', new BarPattern('!', 33, new byte[]{1, 1, 1, 3, 2, 3}));
        patterns.put('"', new BarPattern('"', 34, new byte[]{1, 3, 1, 1, 2, 3}));
        patterns.put('#', new BarPattern('#', 35, new byte[]{1, 3, 1, 3, 2, 1}));
        patterns.put('$', new BarPattern('$', 36, new byte[]{1, 1, 2, 3, 1, 3}));
        patterns.put('%', new BarPattern('%', 37, new byte[]{1, 3, 2, 1, 1, 3}));
        patterns.put('&', new BarPattern('&', 38, new byte[]{1, 3, 2, 3, 1, 1}));
        patterns.put('\'', new BarPattern('\'', 39, new byte[]{2, 1, 1, 3, 1, 3}));
        patterns.put('(', new BarPattern('(', 40, new byte[]{2, 3, 1, 1, 1, 3}));
        patterns.put(')', new BarPattern(')', 41, new byte[]{2, 3, 1, 3, 1, 1}));
        patterns.put('*', new BarPattern('*', 42, new byte[]{1, 1, 2, 1, 3, 3}));
        patterns.put('+', new BarPattern('+', 43, new byte[]{1, 1, 2, 3, 3, 1}));
        patterns.put(',', new BarPattern(',', 44, new byte[]{1, 3, 2, 1, 3, 1}));
        patterns.put('-', new BarPattern('-', 45, new byte[]{1, 1, 3, 1, 2, 3}));
        patterns.put('.', new BarPattern('.', 46, new byte[]{1, 1, 3, 3, 2, 1}));
        patterns.put('/', new BarPattern('/', 47, new byte[]{1, 3, 3, 1, 2, 1}));
        patterns.put('0', new BarPattern('0', 48, new byte[]{3, 1, 3, 1, 2, 1}));
        patterns.put('1', new BarPattern('1', 49, new byte[]{2, 1, 1, 3, 3, 1}));
        patterns.put('2', new BarPattern('2', 50, new byte[]{2, 3, 1, 1, 3, 1}));
        patterns.put('3', new BarPattern('3', 51, new byte[]{2, 1, 3, 1, 1, 3}));
        patterns.put('4', new BarPattern('4', 52, new byte[]{2, 1, 3, 3, 1, 1}));
        patterns.put('5', new BarPattern('5', 53, new byte[]{2, 1, 3, 1, 3, 1}));
        patterns.put('6', new BarPattern('6', 54, new byte[]{3, 1, 1, 1, 2, 3}));
        patterns.put('7', new BarPattern('7', 55, new byte[]{3, 1, 1, 3, 2, 1}));
        patterns.put('8', new BarPattern('8', 56, new byte[]{3, 3, 1, 1, 2, 1}));
        patterns.put('9', new BarPattern('9', 57, new byte[]{3, 1, 2, 1, 1, 3}));
        patterns.put(':', new BarPattern(':', 58, new byte[]{3, 1, 2, 3, 1, 1}));
        patterns.put(';', new BarPattern(';', 59, new byte[]{3, 3, 2, 1, 1, 1}));
        patterns.put('<', new BarPattern('<', 60, new byte[]{3, 1, 4, 1, 1, 1}));
        patterns.put('=', new BarPattern('=', 61, new byte[]{2, 2, 1, 4, 1, 1}));
        patterns.put('>', new BarPattern('>', 62, new byte[]{4, 3, 1, 1, 1, 1}));
        patterns.put('?', new BarPattern('?', 63, new byte[]{1, 1, 1, 2, 2, 4}));
        patterns.put('@', new BarPattern('@', 64, new byte[]{1, 1, 1, 4, 2, 2}));
        patterns.put('A', new BarPattern('A', 65, new byte[]{1, 2, 1, 1, 2, 4}));
        patterns.put('B', new BarPattern('B', 66, new byte[]{1, 2, 1, 4, 2, 1}));
        patterns.put('C', new BarPattern('C', 67, new byte[]{1, 4, 1, 1, 2, 2}));
        patterns.put('D', new BarPattern('D', 68, new byte[]{1, 4, 1, 2, 2, 1}));
        patterns.put('E', new BarPattern('E', 69, new byte[]{1, 1, 2, 2, 1, 4}));
        patterns.put('F', new BarPattern('F', 70, new byte[]{1, 1, 2, 4, 1, 2}));
        patterns.put('G', new BarPattern('G', 71, new byte[]{1, 2, 2, 1, 1, 4}));
        patterns.put('H', new BarPattern('H', 72, new byte[]{1, 2, 2, 4, 1, 1}));
        patterns.put('I', new BarPattern('I', 73, new byte[]{1, 4, 2, 1, 1, 2}));
        patterns.put('J', new BarPattern('J', 74, new byte[]{1, 4, 2, 2, 1, 1}));
        patterns.put('K', new BarPattern('K', 75, new byte[]{2, 4, 1, 2, 1, 1}));
        patterns.put('L', new BarPattern('L', 76, new byte[]{2, 2, 1, 1, 1, 4}));
        patterns.put('M', new BarPattern('M', 77, new byte[]{4, 1, 3, 1, 1, 1}));
        patterns.put('N', new BarPattern('N', 78, new byte[]{2, 4, 1, 1, 1, 2}));
        patterns.put('O', new BarPattern('O', 79, new byte[]{1, 3, 4, 1, 1, 1}));
        patterns.put('P', new BarPattern('P', 80, new byte[]{1, 1, 1, 2, 4, 2}));
        patterns.put('Q', new BarPattern('Q', 81, new byte[]{1, 2, 1, 1, 4, 2}));
        patterns.put('R', new BarPattern('R', 82, new byte[]{1, 2, 1, 2, 4, 1}));
        patterns.put('S', new BarPattern('S', 83, new byte[]{1, 1, 4, 2, 1, 2}));
        patterns.put('T', new BarPattern('T', 84, new byte[]{1, 2, 4, 1, 1, 2}));
        patterns.put('U', new BarPattern('U', 85, new byte[]{1, 2, 4, 2, 1, 1}));
        patterns.put('V', new BarPattern('V', 86, new byte[]{4, 1, 1, 2, 1, 2}));
        patterns.put('W', new BarPattern('W', 87, new byte[]{4, 2, 1, 1, 1, 2}));
        patterns.put('X', new BarPattern('X', 88, new byte[]{4, 2, 1, 2, 1, 1}));
        patterns.put('Y', new BarPattern('Y', 89, new byte[]{2, 1, 2, 1, 4, 1}));
        patterns.put('Z', new BarPattern('Z', 90, new byte[]{2, 1, 4, 1, 2, 1}));
        patterns.put('[', new BarPattern('[', 91, new byte[]{4, 1, 2, 1, 2, 1}));
        patterns.put('\\', new BarPattern('\\', 92, new byte[]{1, 1, 1, 1, 4, 3}));
        patterns.put(']', new BarPattern(']', 93, new byte[]{1, 1, 1, 3, 4, 1}));
        patterns.put('^', new BarPattern('^', 94, new byte[]{1, 3, 1, 1, 4, 1}));
        patterns.put('_', new BarPattern('_', 95, new byte[]{1, 1, 4, 1, 1, 3}));
        patterns.put('`', new BarPattern('`', 96, new byte[]{1, 1, 4, 3, 1, 1}));
        patterns.put('a', new BarPattern('a', 97, new byte[]{4, 1, 1, 1, 1, 3}));
        patterns.put('b', new BarPattern('b', 98, new byte[]{4, 1, 1, 3, 1, 1}));
        patterns.put('c', new BarPattern('c', 99, new byte[]{1, 1, 3, 1, 4, 1}));
        // The shift character has value 102, outside the 0..99 range of digit pairs. It is encoded
        // and weighted as a single symbol of its own, never as part of a pair.
        patterns.put('\u00F0', new BarPattern('\u00F0', 102, new byte[]{4, 1, 1, 1, 3, 1}));
        patterns.put(CODEA, new BarPattern(CODEA, 101, new byte[]{3, 1, 1, 1, 4, 1}));
        patterns.put(CODEB, new BarPattern(CODEB, 100, new byte[]{1, 1, 4, 1, 3, 1}));
        patterns.put(startCharacter, new BarPattern(startCharacter, 105, new byte[]{2, 1, 1, 2, 3, 2}));
        // This is the only entry with seven widths, and its value -1 can never equal a checksum
        // remainder, which lies in 0..102.
        patterns.put('\u00FF', new BarPattern('\u00FF', -1, new byte[]{2, 3, 3, 1, 1, 1, 2}));
    }

    @Override
    public char[] getCheckSumSymbols() {
        if (checksumEnabled) {

            // The start symbol is added once with weight 1. The data weights then also begin at 1.
            int checksum = patterns.get(startCharacter).getValue();

            String dataToEncode = getDataForChecksum();

            List<Integer> codeCShiftIndexes = new ArrayList<Integer>();

            // This collects the index of every shift character in ascending order. With no shift,
            // the whole string is treated as one digit run.
            int index = dataToEncode.indexOf((int) '\u00F0');
            while (index != -1) {
                codeCShiftIndexes.add(index);
                index = dataToEncode.indexOf((int) '\u00F0', index + 1);
            }

            String[] splitDataToEncode = null;
            if (codeCShiftIndexes.isEmpty()) {
                splitDataToEncode = new String[]{dataToEncode};
            } else {
                codeCShiftIndexes.add(0, -1);
                codeCShiftIndexes.add(dataToEncode.length());

                List<String> splitDataToEncodeList = new ArrayList<String>();
                for (int i = 1; i < codeCShiftIndexes.size(); i++) {
                    // The distance between neighbours includes the shift character at the far end,
                    // so one less is the length of the run between them.
                    int lenght = codeCShiftIndexes.get(i) - codeCShiftIndexes.get(i - 1);
                    if (lenght > 0) {
                        lenght--;
                    }

                    String subData = dataToEncode.substring(codeCShiftIndexes.get(i - 1) + 1, codeCShiftIndexes.get(i - 1) + 1 + lenght);
                    if (!subData.isEmpty()) {
                        splitDataToEncodeList.add(subData);
                    }
                    // A shift is added after each run except the last, so the pieces keep every
                    // shift in its original position.
                    if (i < (codeCShiftIndexes.size() - 1)) {
                        splitDataToEncodeList.add("\u00F0");
                    }
                }
                splitDataToEncode = splitDataToEncodeList.toArray(new String[0]);
            }

            // Add 0 at beginning of subData where lenght is odd
            for (int i = 0; i < splitDataToEncode.length; i++) {
                // An odd run gets a leading zero so it splits evenly into pairs. For example,
                // "345" becomes "0345", read as 03 and 45. The shift entry has length 1 and is
                // excluded here.
                if (splitDataToEncode[i].length() % 2 == 1 && !splitDataToEncode[i].equals("\u00F0")) {
                    splitDataToEncode[i] = "0" + splitDataToEncode[i];
                }
            }

            // position is the weight. It goes up by one for every encoded symbol, shift symbols
            // included, so it matches the symbol's place after the start symbol.
            int position = 1;
            for (int i = 0; i < splitDataToEncode.length; i++) {
                String subData = splitDataToEncode[i];
                if (subData.equals("\u00F0")) {
                    checksum += patterns.get('\u00F0').getValue() * position;
                    position++;
                } else {
                    for (int posData = 0; posData < subData.length(); posData += 2) {
                        // Two digits parse to 0..99. A non-numeric pair makes Integer.parseInt
                        // throw NumberFormatException.
                        int codeValue = Integer.parseInt(subData.substring(posData, posData + 2));
                        BarPattern p = patterns.get((char) codeValue);
                        // If no entry is found, nothing is added, but position still advances so
                        // later weights stay aligned.
                        if (p != null) {
                            checksum += p.getValue() * position;
                        }
                        position++;
                    }
                }
            }

            // Example with "1234": 105 + 12×1 + 34×2 = 185, and 185 % 103 = 82. The check symbol
            // is the one whose value is 82. For empty data, only the start value remains, and 105
            // % 103 = 2.
            char checksumChar = getSymbolByValue(checksum % 103);
            return new char[]{checksumChar};
        }
        // When checksums are disabled, no check symbol array is returned at all.
        return null;
    }

    /**
     * @return data used for the checksum calculation
     */
    public String getDataForChecksum() {
        // This returns the raw input with its shift characters, not the pair-encoded form, which
        // is why getCheckSumSymbols repeats the split itself.
        return this.data;
    }

    /**
     * Returns the data to encode.
     * Converts each pair of digits to the character with that code; shift characters are kept.
     *
     * @param data digits, optionally separated by shift characters
     * @return data to encode
     */
    @Override
    protected String getDataToEncode(String data) {
        StringBuilder result = new StringBuilder();

        String dataToEncode = data;

        // This split-and-pad sequence must stay identical to the one in getCheckSumSymbols. If the
        // two differ, the check symbol no longer matches the encoded symbols.
        List<Integer> codeCShiftIndexes = new ArrayList<Integer>();

        int index = dataToEncode.indexOf((int) '\u00F0');
        while (index != -1) {
            codeCShiftIndexes.add(index);
            index = dataToEncode.indexOf((int) '\u00F0', index + 1);
        }

        String[] splitDataToEncode = null;
        if (codeCShiftIndexes.isEmpty()) {
            splitDataToEncode = new String[]{dataToEncode};
        } else {
            codeCShiftIndexes.add(0, -1);
            codeCShiftIndexes.add(dataToEncode.length());

            List<String> splitDataToEncodeList = new ArrayList<String>();
            for (int i = 1; i < codeCShiftIndexes.size(); i++) {
                int lenght = codeCShiftIndexes.get(i) - codeCShiftIndexes.get(i - 1);
                if (lenght > 0) {
                    lenght--;
                }

                String subData = dataToEncode.substring(codeCShiftIndexes.get(i - 1) + 1, codeCShiftIndexes.get(i - 1) + 1 + lenght);
                if (!subData.isEmpty()) {
                    splitDataToEncodeList.add(subData);
                }
                if (i < (codeCShiftIndexes.size() - 1)) {
                    splitDataToEncodeList.add("\u00F0");
                }
            }
            splitDataToEncode = splitDataToEncodeList.toArray(new String[0]);
        }

        // Add 0 at beginning of subData where lenght is odd
        for (int i = 0; i < splitDataToEncode.length; i++) {
            if (splitDataToEncode[i].length() % 2 == 1 && !splitDataToEncode[i].equals("\u00F0")) {
                splitDataToEncode[i] = "0" + splitDataToEncode[i];
            }
        }

        for (int i = 0; i < splitDataToEncode.length; i++) {
            String subData = splitDataToEncode[i];
            if (subData.equals("\u00F0")) {
                // A shift is copied through unchanged as one output character.
                result.append('\u00F0');
            } else {
                for (int posData = 0; posData < subData.length(); posData += 2) {
                    int codeValue = Integer.parseInt(subData.substring(posData, posData + 2));
                    result.append((char) codeValue);
                }
            }
        }

        return result.toString();
    }
}
