/*
 * Defines Code 93 for the one-dimensional barcode base class. initialize() fills the shared
 * patterns map with values 0 to 46 and six-entry width arrays (seven for the stop symbol), and
 * turns checksums on. getCheckSumSymbols() derives two check symbols from those values; the second
 * is computed over the data with the first appended. Measuring and drawing are not overridden
 * here, and getBarcodeText() returns the raw data.
 */
package com.evnotor.pdf4java.graphics.barcodes.unidimensional;

/**
 * Renders a Code 93 barcode.
 */
public class PDFCode93Barcode extends PDF1DBarcode {

	public PDFCode93Barcode(){
		super();
	}

	public PDFCode93Barcode(String characters){
		this();
		this.setData(characters);
	}

	/**
	 * Initializes the barcode parameters.
	 */
	@Override
	protected void initialize() {
		startCharacter		= '*';
		// (char) 255 is also the key of the seven-entry stop pattern below, and no character of
		// validCharacters has that code.
		stopCharacter		= (char) 255;
		validCharacters		= "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%"; 
		// The two check symbols are produced unless checksumEnabled is cleared afterwards.
		checksumEnabled	= true;
		interCharacterSpacing = 0.0;

		// The entries in these arrays range from 1 to 4. The values 0 to 42 follow the order of
		// validCharacters.
		patterns.put( '0', new BarPattern( '0', 0, new byte[] {1,3,1,1,1,2} ) );
		patterns.put( '1', new BarPattern( '1', 1, new byte[] {1,1,1,2,1,3} ) );
		patterns.put( '2', new BarPattern( '2', 2, new byte[] {1,1,1,3,1,2}  ) );
		patterns.put( '3', new BarPattern( '3', 3, new byte[] {1,1,1,4,1,1} ) );
		patterns.put( '4', new BarPattern( '4', 4, new byte[] {1,2,1,1,1,3}  ) );
		patterns.put( '5', new BarPattern( '5', 5, new byte[] {1,2,1,2,1,2} ) );
		patterns.put( '6', new BarPattern( '6', 6, new byte[] {1,2,1,3,1,1}  ) );
		patterns.put( '7', new BarPattern( '7', 7, new byte[] {1,1,1,1,1,4} ) );
		patterns.put( '8', new BarPattern( '8', 8, new byte[] {1,3,1,2,1,1} ) );
		patterns.put( '9', new BarPattern( '9', 9, new byte[] {1,4,1,1,1,1} ) );

		patterns.put( 'A', new BarPattern( 'A', 10, new byte[] {2,1,1,1,1,3} ) );
		patterns.put( 'B', new BarPattern( 'B', 11, new byte[] {2,1,1,2,1,2} ) );
		patterns.put( 'C', new BarPattern( 'C', 12, new byte[] {2,1,1,3,1,1} ) );
		patterns.put( 'D', new BarPattern( 'D', 13, new byte[] {2,2,1,1,1,2} ) );
		patterns.put( 'E', new BarPattern( 'E', 14, new byte[] {2,2,1,2,1,1} ) );
		patterns.put( 'F', new BarPattern( 'F', 15, new byte[] {2,3,1,1,1,1} ) );
		patterns.put( 'G', new BarPattern( 'G', 16, new byte[] {1,1,2,1,1,3} ) );
		patterns.put( 'H', new BarPattern( 'H', 17, new byte[] {1,1,2,2,1,2} ) );
		patterns.put( 'I', new BarPattern( 'I', 18, new byte[] {1,1,2,3,1,1} ) );
		patterns.put( 'J', new BarPattern( 'J', 19, new byte[] {1,2,2,1,1,2} ) );
		patterns.put( 'K', new BarPattern( 'K', 20, new byte[] {1,3,2,1,1,1} ) );
		patterns.put( 'L', new BarPattern( 'L', 21, new byte[] {1,1,1,1,2,3} ) );
		patterns.put( 'M', new BarPattern( 'M', 22, new byte[] {1,1,1,2,2,2} ) );
		patterns.put( 'N', new BarPattern( 'N', 23, new byte[] {1,1,1,3,2,1} ) );
		patterns.put( 'O', new BarPattern( 'O', 24, new byte[] {1,2,1,1,2,2} ) );
		patterns.put( 'P', new BarPattern( 'P', 25, new byte[] {1,3,1,1,2,1} ) );
		patterns.put( 'Q', new BarPattern( 'Q', 26, new byte[] {2,1,2,1,1,2} ) );
		patterns.put( 'R', new BarPattern( 'R', 27, new byte[] {2,1,2,2,1,1} ) );
		patterns.put( 'S', new BarPattern( 'S', 28, new byte[] {2,1,1,1,2,2} ) );
		patterns.put( 'T', new BarPattern( 'T', 29, new byte[] {2,1,1,2,2,1} ) );
		patterns.put( 'U', new BarPattern( 'U', 30, new byte[] {2,2,1,1,2,1} ) );
		patterns.put( 'V', new BarPattern( 'V', 31, new byte[] {2,2,2,1,1,1} ) );
		patterns.put( 'W', new BarPattern( 'W', 32, new byte[] {1,1,2,1,2,2} ) );
		patterns.put( 'X', new BarPattern( 'X', 33, new byte[] {1,1,2,2,2,1} ) );
		patterns.put( 'Y', new BarPattern( 'Y', 34, new byte[] {1,2,2,1,2,1} ) );
		patterns.put( 'Z', new BarPattern( 'Z', 35, new byte[] {1,2,3,1,1,1} ) );

		patterns.put( '-', new BarPattern( '-', 36, new byte[] {1,2,1,1,3,1} ) );
		patterns.put( '.', new BarPattern( '.', 37, new byte[] {3,1,1,1,1,2} ) );
		patterns.put( ' ', new BarPattern( ' ', 38, new byte[] {3,1,1,2,1,1}  ) );
		patterns.put( '$', new BarPattern( '$', 39, new byte[] {3,2,1,1,1,1} ) );
		patterns.put( '/', new BarPattern( '/', 40, new byte[] {1,1,2,1,3,1} ) );
		patterns.put( '+', new BarPattern( '+', 41, new byte[] {1,1,3,1,2,1} ) );
		patterns.put( '%', new BarPattern( '%', 42, new byte[] {2,1,1,1,3,1} ) );

		patterns.put( '*', new BarPattern( '*', 0, new byte[] {1,1,1,1,4,1} ) );//start symbol
		// Keyed by (char) 0xFF to match stopCharacter. Its seventh entry makes it one entry longer
		// than every other pattern in the table.
		patterns.put( (char)0xFF, new BarPattern( (char)0xFF, 0, new byte[] {1,1,1,1,4,1,1} ) );//stop symbol

		//Control characters
		patterns.put( (char)0xFB, new BarPattern( (char)0xFB, 43, new byte[] {1,2,1,2,2,1} ) );
		// Together with the entry above, these four hold values 43 to 46, the only values above
		// 42. A mod 47 remainder in that range can therefore match only one of them.
		patterns.put( (char)0xFC, new BarPattern( (char)0xFC, 44, new byte[] {3,1,2,1,1,1} ) );
		patterns.put( (char)0xFD, new BarPattern( (char)0xFD, 45, new byte[] {3,1,1,1,2,1} ) );
		patterns.put( (char)0xFE, new BarPattern( (char)0xFE, 46, new byte[] {1,2,2,2,1,1}  ) );
	}

	@Override
	public char[] getCheckSumSymbols(){
		if(checksumEnabled){
			//The checksum algorithm is the Mod 47 with weights and two symbols.
			char[] checkChars = new char[2];
			// Both sums work on the string from getDataToEncode(data), not on data directly.
			String dataToEncode = getDataToEncode(data);
					int sum = 0, len = dataToEncode.length();
					char dataChar;
					int weight;

			//Find char that represent the check-symbol C and append it to the encoded data
			for(int i=0; i< len; i++){
				// Weights count from the rightmost character, start at 1 and wrap after 20. With
				// 22 characters, the first two get weights 2 and 1, and the third gets 20.
				weight = (len - i) % 20;
				weight = (weight == 0) ? 20 : weight;

				dataChar = dataToEncode.charAt(i);
				BarPattern pattern = patterns.get(Character.valueOf(dataChar));

				// A character without a pattern adds nothing to the sum but still uses up a weight
				// position.
				if(pattern != null){
					sum += pattern.getValue() * weight; 
				}
			}

			// Example: "AB" gives 10 × 2 + 11 × 1 = 31, and 31 % 47 = 31, the value of 'V'.
			char checkChar = getSymbolByValue(sum%47);

			if(checkChar != 0){
				checkChars[0] = checkChar;

				// K must include C, so C is appended to the local copy before the second pass. If
				// no symbol was found for C, K is computed over the data alone and checkChars[0]
				// stays (char) 0.
				dataToEncode += checkChar; 
			}

			//Find char that represent the check-symbol K
			len = dataToEncode.length();
			sum = 0;

			for(int i=0; i< len; i++){
				// Same scheme, with weights that wrap after 15. Continuing the example, "ABV"
				// gives 10 × 3 + 11 × 2 + 31 × 1 = 83, and 83 % 47 = 36, the value of '-'.
				weight = (len - i) % 15;
				weight = (weight == 0) ? 15 : weight;

				dataChar = dataToEncode.charAt(i);
				BarPattern pattern = patterns.get(Character.valueOf(dataChar));

				if(pattern != null){
					sum += pattern.getValue() * weight; 
				}
			}

			checkChar = getSymbolByValue(sum%47);

			if(checkChar != 0){
				checkChars[1] = checkChar;
			}

			// When checksums are on, the array always has two entries. An entry stays (char) 0
			// where getSymbolByValue() returned 0.
			return checkChars;
		}

		return null;
	}

	/**
	 * The text is the data alone; the two check symbols are not shown.
	 */
	@Override
	protected String getBarcodeText() {
		return data;
	}
}
