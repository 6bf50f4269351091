package com.evnotor.pdf4java.graphics.barcodes.unidimensional;

public class PDFFedExGround96Barcode extends PDFCode128CBarcode {
	public PDFFedExGround96Barcode() {}
	
	public PDFFedExGround96Barcode(String data) {
		super(data);
	}
	
	@Override
	protected void initialize() {
		super.initialize();
		
		validCharacters = "0123456789";
		symbolWidths = new int[] { 21 };
		showBarcodeText = true;
		checksumEnabled = true;
	}
	
	@Override
	protected String getBarcodeText() {
		String dataForChecksum = getDataForChecksum().substring(1);
		// The data and check digit are displayed as "(first 7) next 7 rest".
		return "(" + dataForChecksum.substring(0, 7) + ") " + dataForChecksum.substring(7, 14) + " " + dataForChecksum.substring(14);
	}
	
	/**
	 * The check digit is computed over data[7..21): even offsets weigh 1 and odd offsets weigh 3.
	 * The outer % 10 turns a sum ending in 0 into '0' rather than 10. data must be at least 21
	 * characters. The result starts with the FNC1 drawn before the data, which the Code 128 check
	 * symbol covers too.
	 */
	@Override
	public String getDataForChecksum() {
		String s = data.substring(7, 21);
		
		int s1 = 0;
		int s2 = 0;
		
		for(int i=0; i < s.length(); i++) {
			if((i % 2) == 0)
				s1 += s.charAt(i) - 0x30;
			else
				s2 += 3 * (s.charAt(i) - 0x30);
		}
		
		int checksum = (10 - ((s1 + s2) % 10)) % 10;
		
		return (char)0xF0 + data + (char)(checksum + 0x30);
	}
	
	@Override
	protected String getBarcodeSymbols() {
		String start = "";
		String stop = "";
		
		if(startCharacter != 0x00 && includeStartStop)
			start = String.valueOf(startCharacter);
		if(stopCharacter != 0x00 && includeStartStop)
			stop = String.valueOf(stopCharacter);
		
		char[] checkSumSymbols = getCheckSumSymbols();
		String dataForChecksum = getDataForChecksum();
		
		return start + getDataToEncode(dataForChecksum) + checkSumSymbols[0] + stop;
	}
}
