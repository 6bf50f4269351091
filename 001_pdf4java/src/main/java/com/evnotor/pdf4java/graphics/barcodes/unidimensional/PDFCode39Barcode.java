/*
 * Defines Code 39 for the one-dimensional barcode base class. initialize() fills the shared
 * patterns map: each symbol gets a numeric value and a nine-entry width array, and '*' serves as
 * both start and stop. getSymbolWidth() and renderSymbol() read those arrays with the same
 * wideToNarrowRatio, so the width measured for layout matches the width drawn. When
 * checksumEnabled is set, getCheckSumSymbols() sums the values of the string returned by
 * getDataToEncode(data), so a subclass that rewrites that string still gets a matching check
 * symbol.
 */
package com.evnotor.pdf4java.graphics.barcodes.unidimensional;

/**
 * Renders a Code 39 barcode.
 * This barcode supports variable width bars and/or spaces.
 * By default, wide elements are 3 X wider than narrow ones.
 * This can be changed using the setWideToNarrowRatio() method.
 *
 */
public class PDFCode39Barcode extends PDF1DBarcode {

	/**
	 * Multiplier for every array entry greater than 1. initialize() sets it to 3.0, and
	 * getSymbolWidth() and renderSymbol() read it on every call, so a new value changes every
	 * symbol measured or drawn after the change.
	 */
	protected double wideToNarrowRatio;

    public PDFCode39Barcode(){
        super();
    }

    public PDFCode39Barcode(String characters){
        super();
        this.setData(characters);
    }

    /**
     * @return the wideToNarrowRatio
     */
    public double getWideToNarrowRatio() {
            return wideToNarrowRatio;
    }

    /**
     * @param wideToNarrowRatio the wideToNarrowRatio to set.
     */
    public void setWideToNarrowRatio(double wideToNarrowRatio) {
            // Any double is stored as given. At 1.0 a wide element is drawn as wide as a narrow
            // one.
            this.wideToNarrowRatio = wideToNarrowRatio;
    }

    /**
     * Initializes the barcode parameters.
     */
    @Override
    protected void initialize() {
        // Start and stop use the same '*' pattern, which is added at the end of this method.
        startCharacter		= '*';
        stopCharacter		= '*';
        wideToNarrowRatio = 3.0;

        // '*' is not in this list and is used only as startCharacter and stopCharacter. The values
        // given below run from 0 to 42 in the order of this string, so each valid character's
        // value equals its index here.
        validCharacters		= "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%";

        //Digits
        patterns.put( '0', new BarPattern( '0', 0, new byte[] {1,1,1,3,3,1,3,1,1} ) );
        patterns.put( '1', new BarPattern( '1', 1, new byte[] {3,1,1,3,1,1,1,1,3} ) );

        patterns.put( '2', new BarPattern( '2', 2, new byte[] {1,1,3,3,1,1,1,1,3} ) );
        patterns.put( '3', new BarPattern( '3', 3, new byte[] {3,1,3,3,1,1,1,1,1} ) );
        patterns.put( '4', new BarPattern( '4', 4, new byte[] {1,1,1,3,3,1,1,1,3} ) );
        patterns.put( '5', new BarPattern( '5', 5, new byte[] {3,1,1,3,3,1,1,1,1} ) );
        patterns.put( '6', new BarPattern( '6', 6, new byte[] {1,1,3,3,3,1,1,1,1} ) );
        patterns.put( '7', new BarPattern( '7', 7, new byte[] {1,1,1,3,1,1,3,1,3} ) );
        patterns.put( '8', new BarPattern( '8', 8, new byte[] {3,1,1,3,1,1,3,1,1} ) );
        patterns.put( '9', new BarPattern( '9', 9, new byte[] {1,1,3,3,1,1,3,1,1} ) );

        //Letters
        patterns.put( 'A', new BarPattern( 'A', 10, new byte[] {3,1,1,1,1,3,1,1,3} ) );
        patterns.put( 'B', new BarPattern( 'B', 11, new byte[] {1,1,3,1,1,3,1,1,3} ) );
        patterns.put( 'C', new BarPattern( 'C', 12, new byte[] {3,1,3,1,1,3,1,1,1} ) );
        patterns.put( 'D', new BarPattern( 'D', 13, new byte[] {1,1,1,1,3,3,1,1,3} ) );
        patterns.put( 'E', new BarPattern( 'E', 14, new byte[] {3,1,1,1,3,3,1,1,1} ) );
        patterns.put( 'F', new BarPattern( 'F', 15, new byte[] {1,1,3,1,3,3,1,1,1} ) );
        patterns.put( 'G', new BarPattern( 'G', 16, new byte[] {1,1,1,1,1,3,3,1,3} ) );
        patterns.put( 'H', new BarPattern( 'H', 17, new byte[] {3,1,1,1,1,3,3,1,1} ) );
        patterns.put( 'I', new BarPattern( 'I', 18, new byte[] {1,1,3,1,1,3,3,1,1} ) );
        patterns.put( 'J', new BarPattern( 'J', 19, new byte[] {1,1,1,1,3,3,3,1,1} ) );
        patterns.put( 'K', new BarPattern( 'K', 20, new byte[] {3,1,1,1,1,1,1,3,3} ) );
        patterns.put( 'L', new BarPattern( 'L', 21, new byte[] {1,1,3,1,1,1,1,3,3} ) );
        patterns.put( 'M', new BarPattern( 'M', 22, new byte[] {3,1,3,1,1,1,1,3,1} ) );
        patterns.put( 'N', new BarPattern( 'N', 23, new byte[] {1,1,1,1,3,1,1,3,3} ) );
        patterns.put( 'O', new BarPattern( 'O', 24, new byte[] {3,1,1,1,3,1,1,3,1} ) );
        patterns.put( 'P', new BarPattern( 'P', 25, new byte[] {1,1,3,1,3,1,1,3,1} ) );
        patterns.put( 'Q', new BarPattern( 'Q', 26, new byte[] {1,1,1,1,1,1,3,3,3} ) );
        patterns.put( 'R', new BarPattern( 'R', 27, new byte[] {3,1,1,1,1,1,3,3,1} ) );
        patterns.put( 'S', new BarPattern( 'S', 28, new byte[] {1,1,3,1,1,1,3,3,1} ) );
        patterns.put( 'T', new BarPattern( 'T', 29, new byte[] {1,1,1,1,3,1,3,3,1} ) );
        patterns.put( 'U', new BarPattern( 'U', 30, new byte[] {3,3,1,1,1,1,1,1,3} ) );
        patterns.put( 'V', new BarPattern( 'V', 31, new byte[] {1,3,3,1,1,1,1,1,3} ) );
        patterns.put( 'W', new BarPattern( 'W', 32, new byte[] {3,3,3,1,1,1,1,1,1} ) );
        patterns.put( 'X', new BarPattern( 'X', 33, new byte[] {1,3,1,1,3,1,1,1,3} ) );
        patterns.put( 'Y', new BarPattern( 'Y', 34, new byte[] {3,3,1,1,3,1,1,1,1} ) );
        patterns.put( 'Z', new BarPattern( 'Z', 35, new byte[] {1,3,3,1,3,1,1,1,1} ) );

        // The punctuation continues the value sequence from 36 to 42, matching positions 36 to 42
        // of validCharacters.
        patterns.put( '-', new BarPattern( '-', 36, new byte[] {1,3,1,1,1,1,3,1,3} ) );
        patterns.put( '.', new BarPattern( '.', 37, new byte[] {3,3,1,1,1,1,3,1,1} ) );
        patterns.put( ' ', new BarPattern( ' ', 38, new byte[] {1,3,3,1,1,1,3,1,1} ) );
        patterns.put( '$', new BarPattern( '$', 39, new byte[] {1,3,1,3,1,3,1,1,1} ) );
        patterns.put( '/', new BarPattern( '/', 40, new byte[] {1,3,1,3,1,1,1,3,1} ) );
        patterns.put( '+', new BarPattern( '+', 41, new byte[] {1,3,1,1,1,3,1,3,1} ) );
        patterns.put( '%', new BarPattern( '%', 42, new byte[] {1,1,1,3,1,3,1,3,1} ) );

        // This entry lets getSymbolWidth() and renderSymbol() measure and draw the start and stop
        // character like any data symbol.
        patterns.put( '*', new BarPattern('*', 0, new byte[] {1,3,1,1,3,1,3,1,1} ) );
    }

    @Override
    public char[] getCheckSumSymbols(){
        // When checksums are off, the method returns null and no check symbol is produced.
        if(checksumEnabled){
            //The checksum algorithm is the Mod 43 of the symbol values.
                int sum = 0, len = getDataToEncode(data).length();
            char dataChar;

            for(int i=0; i< len; i++){
                dataChar = getDataToEncode(data).charAt(i);
                // Every encoded character must have an entry in patterns, because getValue() is
                // called directly on the lookup result.
                sum += patterns.get(Character.valueOf(dataChar)).getValue();
            }

            // Example: "AB" gives 10 + 11 = 21, and 21 % 43 = 21, which is the value of 'L' in the
            // table.
            char checkChar = getSymbolByValue(sum%43);

            // A 0 from getSymbolByValue() gives null instead of a one-element array.
            return(checkChar != 0) ? new char[]{checkChar} : null;
        }

        return null;
    }

    @Override
    public double getSymbolWidth(char symbol) {
            BarPattern pattern = patterns.get(Character.valueOf(symbol));

            // An unknown symbol measures 0 and adds nothing to a layout. renderSymbol() also draws
            // nothing for it.
            return (pattern != null) ? pattern.getWidth(wideToNarrowRatio) : 0;
    }

    @Override
    public double renderSymbol(char symbol, double xPos, double yPos, double symbolHeight, double barWidth) {
            // Drawing starts at xPos shifted by originX. The return value removes both offsets, so
            // the caller gets only the width this symbol used.
            double currentPos	= xPos + originX;
            double originalPos	= xPos;
            BarPattern pattern	= patterns.get(Character.valueOf(symbol));

            if(pattern != null){
                   for(int i=0; i< pattern.getWidths().length; i++){
                           //Bars
                           if(i%2 == 0){
                              if(pattern.getWidths()[i] > 1){
                                      // The bar is made narrower by barInset and shifted right by
                                      // half of it, so it stays centred in its slot while
                                      // currentPos still moves by the full slot. Example: barWidth
                                      // 1, ratio 3 and barInset 0.2 draw a wide bar 2.8 wide,
                                      // offset by 0.1, and advance 3.
                                      renderer.fillRect(currentPos + barInset/2, yPos, 
                                                      barWidth * wideToNarrowRatio - barInset, symbolHeight, barColor);

                                      currentPos += barWidth * wideToNarrowRatio;
                              } else{
                                      renderer.fillRect(currentPos + barInset/2, yPos, 
                                                      barWidth - barInset, symbolHeight, barColor);

                                      currentPos += barWidth;
                              }
                           }
                           //Spaces
                           else{
                                   // Spaces only move the position; nothing is drawn for them.
                                   if(pattern.getWidths()[i] > 1){
                                           currentPos += barWidth * wideToNarrowRatio;
                                   } else{
                                           currentPos += barWidth;
                                   }
                           }			
                   }
            }

            // For '0' at barWidth 1 and ratio 3, the result is 6 × 1 + 3 × 3 = 15. For a symbol
            // with no pattern it is 0.
            return (currentPos - originX - originalPos);
    }
}
