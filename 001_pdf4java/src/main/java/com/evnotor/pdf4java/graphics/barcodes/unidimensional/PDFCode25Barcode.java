/*
 * Describes a digits-only barcode drawn with two element widths. In each pattern, 1 means narrow
 * and any larger number means wide. initialize sets the start and stop keys, the ten digit
 * patterns and a default wide-to-narrow ratio of 3. getSymbolWidth and renderSymbol both scale
 * wide elements by wideToNarrowRatio, so changing the ratio changes the measured width and the
 * drawn width together. The optional check digit is a weighted sum of the data digits.
 */
package com.evnotor.pdf4java.graphics.barcodes.unidimensional;

public class PDFCode25Barcode extends PDF1DBarcode {

    /**
     * Each wide element is drawn this many unit widths wide. renderSymbol only checks whether a
     * stored width exceeds 1, so the 3s in the patterns do not set the scale.
     */
    protected double wideToNarrowRatio;

    public PDFCode25Barcode() {
        super();
    }

    public PDFCode25Barcode(String data) {
        super(data);
    }

    public double getWideToNarrowRatio() {
        return wideToNarrowRatio;
    }

    public void setWideToNarrowRatio(double wideToNarrowRatio) {
        this.wideToNarrowRatio = wideToNarrowRatio;
    }

    @Override
    protected void initialize() {
        startCharacter = 0xFE;
        stopCharacter = 0xFF;

        validCharacters = "0123456789";
        wideToNarrowRatio = 3;

        patterns.put('0', new BarPattern('0', 0, new byte[]{1, 1, 1, 1, 3, 1, 3, 1, 1}));
        patterns.put('1', new BarPattern('1', 1, new byte[]{3, 1, 1, 1, 1, 1, 1, 1, 3}));
        patterns.put('2', new BarPattern('2', 2, new byte[]{1, 1, 3, 1, 1, 1, 1, 1, 3}));
        patterns.put('3', new BarPattern('3', 3, new byte[]{3, 1, 3, 1, 1, 1, 1, 1, 1}));
        patterns.put('4', new BarPattern('4', 4, new byte[]{1, 1, 1, 1, 3, 1, 1, 1, 3}));
        patterns.put('5', new BarPattern('5', 5, new byte[]{3, 1, 1, 1, 3, 1, 1, 1, 1}));
        patterns.put('6', new BarPattern('6', 6, new byte[]{1, 1, 3, 1, 3, 1, 1, 1, 1}));
        patterns.put('7', new BarPattern('7', 7, new byte[]{1, 1, 1, 1, 1, 1, 3, 1, 3}));
        patterns.put('8', new BarPattern('8', 8, new byte[]{3, 1, 1, 1, 1, 1, 3, 1, 1}));
        patterns.put('9', new BarPattern('9', 9, new byte[]{1, 1, 3, 1, 1, 1, 3, 1, 1}));

        // The start and stop values are 0 and play no part in the checksum, which reads digits
        // straight from data.
        patterns.put(startCharacter, new BarPattern(startCharacter, 0, new byte[]{3, 1, 3, 1, 1}));
        patterns.put(stopCharacter, new BarPattern(stopCharacter, 0, new byte[]{3, 1, 1, 1, 3}));
    }

    @Override
    public char[] getCheckSumSymbols() {
        if (checksumEnabled) {

            char[] checksum = new char[1];

            int sum = 0;
            int position = 1;
            for (int i = data.length() - 1; i >= 0; i--) {

                // Weights alternate 3, 1, 3, … starting from the rightmost digit. For example,
                // "1234" gives 4×3 + 3×1 + 2×3 + 1×1 = 22.
                int tmp = position != 0 ? 3 : 1;

                int symbolNum = data.charAt(i) - '0';
                sum += symbolNum * tmp;
                position = position == 0 ? 1 : 0;
            }

            if (sum % 10 == 0) {
                checksum[0] = '0';
            } else {
                // The result is one digit in 1..9 that brings the sum up to a multiple of ten. For
                // a sum of 22, that is '0' + 10 - 2 = '8'.
                checksum[0] = (char) ('0' + 10 - (sum % 10));
            }

            return checksum;
        }
        return null;
    }

    @Override
    public double getSymbolWidth(char symbol) {
        BarPattern p = patterns.get(symbol);
        // A symbol with no pattern measures 0 wide, which matches renderSymbol drawing nothing for
        // it.
        return p != null ? p.getWidth(wideToNarrowRatio) : 0;
    }

    @Override
    public double renderSymbol(char symbol, double xpos, double ypos, double height, double unitWidth) {
        BarPattern p = patterns.get(symbol);
        double x = xpos;
        // The origin offsets the drawing but is removed again, so the returned advance covers
        // bars and spaces only.
        x += originX;

        if (p != null) {
            for (int i = 0; i < p.getWidths().length; i++) {
                // Even indexes are bars and odd indexes are spaces, so each pattern starts and
                // ends with a bar.
                if (i % 2 == 0) {
                    if (p.getWidths()[i] > 1) {
                        // Bars are narrowed by barInset and centred by half of it. The advance is
                        // not reduced.
                        renderer.fillRect(x + barInset / 2.0, ypos, unitWidth * wideToNarrowRatio - barInset, height, barColor);
                        x += unitWidth * wideToNarrowRatio;
                    } else {
                        renderer.fillRect(x + barInset / 2.0, ypos, unitWidth - barInset, height, barColor);
                        x += unitWidth;
                    }
                } else {
                    if (p.getWidths()[i] > 1) {
                        // Spaces only move x forward. They use the same narrow or wide step as
                        // bars, so bars and spaces stay on the same grid.
                        x += unitWidth * wideToNarrowRatio;
                    } else {
                        x += unitWidth;
                    }
                }
            }
        }
        x -= originX;
        // When there is no pattern, x returns to xpos after the origin is removed, and the advance
        // is 0.
        return x - xpos;
    }
}
