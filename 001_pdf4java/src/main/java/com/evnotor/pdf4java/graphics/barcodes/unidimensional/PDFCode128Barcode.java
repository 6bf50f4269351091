/*
 * Builds a Code 128 barcode that switches among code sets A, B and C while it walks the data, and
 * computes the modulo-103 check symbol. getDataToEncode clears and refills the inherited patterns
 * map. Each character of the string it returns is a key into that map, bound to a bar pattern
 * taken from the A, B or C helper barcodes. It also sets startCharacter, stopCharacter and
 * checksumOffset as side effects. getCheckSumSymbols calls getDataToEncode again, weights the
 * values of the returned keys by position, and uses checksumOffset to turn the checksum into the
 * key under which the check pattern was stored.
 */
package com.evnotor.pdf4java.graphics.barcodes.unidimensional;

public class PDFCode128Barcode extends PDF1DBarcode
{
    /**
     * When true, getCheckSumSymbols returns checksum plus checksumOffset, which is the key
     * getDataToEncode used for the check pattern. When false it falls back to the inherited
     * getSymbolByValue lookup. The no-argument constructor sets it to true.
     */
    protected boolean useChecksumOffset;

    /**
     * Distance from the checksum value to the key its pattern was stored under. Because
     * nextUnusedKey steps by 256, it is 0, 256, 512 and so on. Only getDataToEncode writes it, and
     * only for non-empty data; getCheckSumSymbols reads it.
     */
    private int checksumOffset;

    public PDFCode128Barcode()
    {
	    super();
        // These run after super(), so the margins and the offset mode hold whatever the base
        // constructor set before them.
        margins.setLeft(10.0);
        margins.setRight(10.0);
		useChecksumOffset = true;
    }

	/**
	 * Simple constructor of the class, setting the data for the barcode.
	 * @param aData String representing the data to be shown inside the bar code image.
	 */
	public PDFCode128Barcode(String aData)
	{
		// Chains to the no-argument constructor so margins and useChecksumOffset are in place
		// before the data is stored.
		this();
		// Setting its data
		setData(aData);
	}

    /* (non-Javadoc)
     * @see com.evnotor.pdf4java.graphics.barcodes.unidimensional.PDF1DBarcode#initialize()
     */
    @Override
    protected void initialize()
    {
        // The stopCharacter given here is replaced whenever getDataToEncode runs, and that method
        // also chooses startCharacter for the data.
        this.stopCharacter = (char) 255;
        this.dataPrefix = "";
        this.interCharacterSpacing = 0;
        // The checksum is on by default, so getCheckSumSymbols returns one symbol unless a caller
        // turns it off.
        this.checksumEnabled = true;
        this.showBarcodeText = false;
    }

    /* (non-Javadoc)
     * @see com.evnotor.pdf4java.graphics.barcodes.unidimensional.PDF1DBarcode#getCheckSumSymbols()
     */
    @Override
    public char[] getCheckSumSymbols()
    {
        if (checksumEnabled)
        {
            // The data is re-encoded here instead of using a cached string, because this call
            // rebuilds patterns, startCharacter and checksumOffset, which the lines below read.
            String dataToEncode = getDataToEncode(data);
            // The start symbol's value is added unweighted, and each key at index i is then
            // weighted i + 1. This mirrors how getDataToEncode seeds totalSum and increments
            // weight for every key it appends, switch and shift characters included.
            int checksum = patterns.get(startCharacter).getValue();
            for (int i = 0; i < dataToEncode.length(); i++)
            {
                // A character with no pattern adds nothing to the sum.
                if (patterns.containsKey(dataToEncode.charAt(i)))
                {
                    checksum += patterns.get(dataToEncode.charAt(i)).getValue() * (i + 1);
                }
            }
            // Worked example: a seed of 104 and two symbols of value 33 and 34 give 104 + 33*1 +
            // 34*2 = 205, and 205 % 103 = 102.
            checksum = checksum % 103;
			char checksumSymbol = 00;
			// With the offset, checksum + checksumOffset gives back what nextUnusedKey returned
			// for this sum. For example, sum 5 is stored at 5 + 256 = 261 when key 5 was already
			// taken, so the returned character is the key of the check pattern.
			if (useChecksumOffset)
				checksumSymbol = (char)(checksum + checksumOffset);
			else
				checksumSymbol = getSymbolByValue(checksum);
            return new char[] {checksumSymbol};
        }
        else
        {
            // Disabled checksums give null, not an empty array.
            return null;
        }
    }

    /* (non-Javadoc)
     * @see com.evnotor.pdf4java.graphics.barcodes.unidimensional.PDF1DBarcode#getDataToEncode(java.lang.String)
     */
    @Override
    protected String getDataToEncode(String data)
    {
        // The three helper barcodes only supply lookups: allowed characters, start and stop
        // symbols, and the pattern maps of code sets A, B and C.
        PDFCode128ABarcode a=new PDFCode128ABarcode();
        PDFCode128BBarcode b=new PDFCode128BBarcode();
        PDFCode128CBarcode c=new PDFCode128CBarcode();
        // patterns is rebuilt from scratch on every call, so keys from an earlier call no longer
        // apply, and nextUnusedKey starts from an empty map.
        patterns.clear();
        // Empty or null data yields only A's start and stop patterns plus A's pattern for
        // character 0. checksumOffset is not assigned on this path.
        if(data==null || data.equals(""))
        {
            startCharacter=a.getStartSymbol();
            patterns.put(a.getStartSymbol(),a.getBarcodeSymbolsMap().get(a.getStartSymbol()));
            stopCharacter=a.getStopSymbol();
            patterns.put(a.getStopSymbol(),a.getBarcodeSymbolsMap().get(a.getStopSymbol()));
            patterns.put((char) 000,a.getBarcodeSymbolsMap().get((char) 000));
            return "";
        }
        // a character of neither code set A nor B would never be consumed below
        for (int k = 0; k < data.length(); k++)
            if (a.getAllowedSymbols().indexOf(data.charAt(k)) == -1 && b.getAllowedSymbols().indexOf(data.charAt(k)) == -1)
                throw new IllegalArgumentException("Invalid character in barcode data: " + data.charAt(k));

        int sum;
        String out;
        // A single character is emitted as itself, not as a remapped key. Code set A is tried
        // before B, and the check pattern is also stored in this branch.
        if(data.length()==1){
            int totalSum;
            if (a.getAllowedSymbols().indexOf(data.charAt(0))!=-1)
            {
                // Seed 103 is the start value of set A. The lone character has weight 1, so sum =
                // (103 + value) % 103, which equals value % 103.
                totalSum=103;
                startCharacter=a.getStartSymbol();
                patterns.put(a.getStartSymbol(),a.getBarcodeSymbolsMap().get(a.getStartSymbol()));
                stopCharacter=a.getStopSymbol();
                patterns.put(a.getStopSymbol(),a.getBarcodeSymbolsMap().get(a.getStopSymbol()));
                patterns.put(data.charAt(0), a.getBarcodeSymbolsMap().get(data.charAt(0)));
                sum=(totalSum+((BarcodeSymbol)a.getBarcodeSymbolsMap().get(data.charAt(0))).getValue())%103;
                char checksumSymbol=a.getSymbolByValue(sum);
                // The check pattern needs a key of its own. nextUnusedKey moves it up by 256 when
                // the sum collides with an existing key, and the offset records by how much.
                char checksumChar=nextUnusedKey((char)sum);
                checksumOffset=checksumChar-sum;
                patterns.put(checksumChar, a.getBarcodeSymbolsMap().get(checksumSymbol));
                out=data;
            }
            else
            {
                // Seed 104 is the start value of set B, so sum = (104 + value) % 103 = (1 + value)
                // % 103.
                totalSum=104;
                startCharacter=b.getStartSymbol();
                patterns.put(b.getStartSymbol(),b.getBarcodeSymbolsMap().get(b.getStartSymbol()));
                stopCharacter=b.getStopSymbol();
                patterns.put(b.getStopSymbol(),b.getBarcodeSymbolsMap().get(b.getStopSymbol()));
                patterns.put(data.charAt(0), b.getBarcodeSymbolsMap().get(data.charAt(0)));
                sum=(totalSum+((BarcodeSymbol)b.getBarcodeSymbolsMap().get(data.charAt(0))).getValue())%103;
                char checksumSymbol=b.getSymbolByValue(sum);
                char checksumChar=nextUnusedKey((char)sum);
                checksumOffset=checksumChar-sum;
                patterns.put(checksumChar, b.getBarcodeSymbolsMap().get(checksumSymbol));
                out=data;

            }

        }else{
            // code holds the active set as "A", "B" or "C". weight is the position of the next
            // appended key, starting at 1 right after the start symbol. totalSum collects the seed
            // plus each value times its weight.
            String code = "";
            int startIndex=0;
            StringBuilder sb = new StringBuilder();
            int totalSum=0;
            int weight = 1;

            // Start set choice: two leading digits pick C; otherwise two B characters pick B;
            // otherwise two A characters pick A; otherwise the first character alone decides, with
            // B tried before A. Only two digits are needed here, but a later switch into C needs a
            // run of four.
            if(Character.isDigit(data.charAt(0))&&Character.isDigit(data.charAt(1))){
                code="C";
                totalSum=105;
                startCharacter=c.getStartSymbol();
                patterns.put(c.getStartSymbol(),c.getBarcodeSymbolsMap().get(c.getStartSymbol()));
                // Two ASCII digits become one C value; for example '4' and '2' give 4*10 + 2 = 42.
                // That number is also the first key tried, moved up by 256 if it is already used.
                char value=(char)((data.charAt(0)-48)*10+(data.charAt(1)-48));
                char value2=nextUnusedKey(value);
                patterns.put(value2 ,c.getBarcodeSymbolsMap().get(value));
                sb.append(value2);
                startIndex+=2;
                totalSum+=((BarcodeSymbol)c.getBarcodeSymbolsMap().get(value)).getValue()*weight;
                ++weight;
            }else if (b.getAllowedSymbols().indexOf(data.charAt(0))!=-1&&b.getAllowedSymbols().indexOf(data.charAt(1))!=-1){
                code="B";
                totalSum = 104;
                startCharacter=b.getStartSymbol();
                patterns.put(b.getStartSymbol(),b.getBarcodeSymbolsMap().get(b.getStartSymbol()));
                // Every data character gets its own key through nextUnusedKey. A repeated 'x'
                // therefore lands at 'x' + 256, and a pattern taken from another set's map never
                // overwrites an earlier one.
                char value = nextUnusedKey(data.charAt(0));
                patterns.put(value, b.getBarcodeSymbolsMap().get(data.charAt(0)));
                sb.append(value);
                char value2 = nextUnusedKey(data.charAt(1));
                patterns.put(value2, b.getBarcodeSymbolsMap().get(data.charAt(1)));
                sb.append(value2);
                startIndex+=2;
                totalSum += ((BarcodeSymbol)b.getBarcodeSymbolsMap().get(data.charAt(0))).getValue() * weight;
                ++weight;
                totalSum += ((BarcodeSymbol)b.getBarcodeSymbolsMap().get(data.charAt(1))).getValue() * weight;
                ++weight;
            }else if(a.getAllowedSymbols().indexOf(data.charAt(0))!=-1&&a.getAllowedSymbols().indexOf(data.charAt(1))!=-1){
                code="A";
                totalSum = 103;
                startCharacter = a.getStartSymbol();
                patterns.put(a.getStartSymbol(), a.getBarcodeSymbolsMap().get(a.getStartSymbol()));
                char value = nextUnusedKey(data.charAt(0));
                patterns.put(value, a.getBarcodeSymbolsMap().get(data.charAt(0)));
                sb.append(value);
                char value2 = nextUnusedKey(data.charAt(1));
                patterns.put(value2, a.getBarcodeSymbolsMap().get(data.charAt(1)));
                sb.append(value2);
                startIndex+=2;
                totalSum += ((BarcodeSymbol)a.getBarcodeSymbolsMap().get(data.charAt(0))).getValue() * weight;
                ++weight;
                totalSum += ((BarcodeSymbol)a.getBarcodeSymbolsMap().get(data.charAt(1))).getValue() * weight;
                ++weight;
            }else if(b.getAllowedSymbols().indexOf(data.charAt(0))!=-1){
                code="B";
                totalSum = 104;
                startCharacter=b.getStartSymbol();
                patterns.put(b.getStartSymbol(),b.getBarcodeSymbolsMap().get(b.getStartSymbol()));
                char value = nextUnusedKey(data.charAt(0));
                patterns.put(value, b.getBarcodeSymbolsMap().get(data.charAt(0)));
                sb.append(value);
                ++startIndex;
                totalSum += ((BarcodeSymbol)b.getBarcodeSymbolsMap().get(data.charAt(0))).getValue() * weight;
                ++weight;
            }else{
                code="A";
                totalSum = 103;
                startCharacter = a.getStartSymbol();
                patterns.put(a.getStartSymbol(), a.getBarcodeSymbolsMap().get(a.getStartSymbol()));
                char value = nextUnusedKey(data.charAt(0));
                patterns.put(value, a.getBarcodeSymbolsMap().get(data.charAt(0)));
                sb.append(value);
                ++startIndex;
                totalSum += ((BarcodeSymbol)a.getBarcodeSymbolsMap().get(data.charAt(0))).getValue() * weight;
                ++weight;
            }

            // '\u00fc', '\u00fb' and '\u00fa' switch to code set C, B and A, '\u00f4' shifts a single character
            int i=startIndex;
            // Each pass either encodes characters and advances i, or only appends a switch
            // character and continues. In the second case the next pass reads the same position
            // again under the new set.
            while(i<data.length())
					{

                /*Check whether the next four or more chars are numbers, if yes switch and encode these by code128C*/
                if(code.equals("A")){
                    // In A, a run of four or more digits starting at i, as in "A12345", switches
                    // to C before any of those digits is encoded. Shorter runs stay in A one
                    // character at a time.
                    int numbercount=0;
                    while((i+numbercount<data.length())&&Character.isDigit(data.charAt(i+numbercount))){ numbercount++;}
                    if(numbercount>=4){
                        code="C";
                        sb.append('\u00fc');
                        patterns.put('\u00fc',a.getBarcodeSymbolsMap().get('\u00fc'));
                        totalSum += ((BarcodeSymbol)a.getBarcodeSymbolsMap().get('\u00fc')).getValue()*weight;
                        ++weight;
                        continue;
                    }
                }
                /* If the start is charA*/
                if(code.equals("A")){
                    // A character allowed in both A and B stays in A, so no switch symbol is spent
                    // on it.
                    if(a.getAllowedSymbols().indexOf(data.charAt(i))!=-1)
                    {
                        char value = nextUnusedKey(data.charAt(i));
                        sb.append(value);
                        patterns.put(value, a.getBarcodeSymbolsMap().get(data.charAt(i)));
                        totalSum += ((BarcodeSymbol)a.getBarcodeSymbolsMap().get(data.charAt(i))).getValue() * weight;
                        ++weight;
                        ++i;
                    }else if (b.getAllowedSymbols().indexOf(data.charAt(i)) != -1)
                    {
                        if (i + 1 < data.length() && b.getAllowedSymbols().indexOf(data.charAt(i + 1)) !=-1)
                        {
                            code = "B";
                            sb.append('\u00fb');
                            patterns.put('\u00fb', a.getBarcodeSymbolsMap().get('\u00fb'));
                            totalSum += ((BarcodeSymbol)a.getBarcodeSymbolsMap().get('\u00fb')).getValue() * weight;
                            ++weight;
                            continue;
                        } else {
                            sb.append('\u00f4');
                            patterns.put('\u00f4', a.getBarcodeSymbolsMap().get('\u00f4'));
                            char value = nextUnusedKey(data.charAt(i));
                            sb.append(value);
                            patterns.put(value, b.getBarcodeSymbolsMap().get(data.charAt(i)));
                            // The shift and the shifted character each take a weight; at weight 3
                            // they add v(shift)*3 + v(char)*4.
                            totalSum += ((BarcodeSymbol)a.getBarcodeSymbolsMap().get('\u00f4')).getValue() * weight;
                            ++weight;
                            totalSum += ((BarcodeSymbol)b.getBarcodeSymbolsMap().get(data.charAt(i))).getValue() * weight;
                            ++weight;
                            ++i;
                        }

                    }
                }
                /* If the start is charB*/
                if(code.equals("B")&&i<data.length()){
                    // The same four-digit rule as in A applies, then the mirror of the A logic: B
                    // characters are encoded directly, and A-only characters either switch to A
                    // when the next is also A or are shifted singly.
                    int numbercount=0;
                    while((i+numbercount<data.length())&&Character.isDigit(data.charAt(i+numbercount))){ numbercount++;}
                    if(numbercount>=4){
                        code="C";
                        sb.append('\u00fc');
                        patterns.put('\u00fc',b.getBarcodeSymbolsMap().get('\u00fc'));
                        totalSum += ((BarcodeSymbol)b.getBarcodeSymbolsMap().get('\u00fc')).getValue()*weight;
                        ++weight;
                        continue;
                    }
                    if(b.getAllowedSymbols().indexOf(data.charAt(i)) != -1)
                    {
                        char value = nextUnusedKey(data.charAt(i));
                        sb.append(value);
                        patterns.put(value, b.getBarcodeSymbolsMap().get(data.charAt(i)));
                        totalSum += ((BarcodeSymbol)b.getBarcodeSymbolsMap().get(data.charAt(i))).getValue() * weight;
                        ++weight;
                        ++i;
                    }else if (a.getAllowedSymbols().indexOf(data.charAt(i))!= -1)
                    {
                        if (i + 1 < data.length() && a.getAllowedSymbols().indexOf(data.charAt(i + 1)) != -1)
                        {
                            code = "A";
                            sb.append('\u00fa');
                            patterns.put('\u00fa', b.getBarcodeSymbolsMap().get('\u00fa'));
                            totalSum += ((BarcodeSymbol)b.getBarcodeSymbolsMap().get('\u00fa')).getValue() * weight;
                            ++weight;
                            continue;
                        } else {
                            sb.append('\u00f4');
                            patterns.put('\u00f4', b.getBarcodeSymbolsMap().get('\u00f4'));
                            char value = nextUnusedKey(data.charAt(i));
                            sb.append(value);
                            patterns.put(value, a.getBarcodeSymbolsMap().get(data.charAt(i)));
                            totalSum += ((BarcodeSymbol)b.getBarcodeSymbolsMap().get('\u00f4')).getValue() * weight;
                            ++weight;
                            totalSum += ((BarcodeSymbol)a.getBarcodeSymbolsMap().get(data.charAt(i))).getValue() * weight;
                            ++weight;
                            ++i;
                        }
                    }
                }
                /* If the start char is charC and at least 2 chars left*/
                if(code.equals("C")&&(i+1<data.length())&&Character.isDigit(data.charAt(i))&&Character.isDigit(data.charAt(i + 1))){

                    char value=(char)((data.charAt(i)-48)*10+(data.charAt(i+1)-48));
                    char value2=nextUnusedKey(value);
                    patterns.put(value2, c.getBarcodeSymbolsMap().get(value));
                    sb.append(value2);
                    i+=2;
                    totalSum += ((BarcodeSymbol)c.getBarcodeSymbolsMap().get(value)).getValue() * weight;
                    ++weight;
                    continue;
                }else if(code.equals("C")&&(i+1<data.length())&&b.getAllowedSymbols().indexOf(data.charAt(i))!=-1&&b.getAllowedSymbols().indexOf(data.charAt(i+1))!=-1){
                    code="B";
                    sb.append('\u00fb');
                    patterns.put('\u00fb',c.getBarcodeSymbolsMap().get('\u00fb'));
                    totalSum += ((BarcodeSymbol)c.getBarcodeSymbolsMap().get('\u00fb')).getValue()*weight;
                    ++weight;
                    continue;
                }else if(code.equals("C")&&(i+1<data.length())&&a.getAllowedSymbols().indexOf(data.charAt(i))!=-1&&a.getAllowedSymbols().indexOf(data.charAt(i+1))!=-1){
                    code="A";
                    sb.append('\u00fa');
                    patterns.put('\u00fa',c.getBarcodeSymbolsMap().get('\u00fa'));
                    totalSum += ((BarcodeSymbol)c.getBarcodeSymbolsMap().get('\u00fa')).getValue()*weight;
                    ++weight;
                    continue;
                }else if(code.equals("C")&&(i<data.length())&&(b.getAllowedSymbols().indexOf(data.charAt(i))!=-1)){
                    code="B";
                    sb.append('\u00fb');
                    patterns.put('\u00fb',c.getBarcodeSymbolsMap().get('\u00fb'));
                    totalSum += ((BarcodeSymbol)c.getBarcodeSymbolsMap().get('\u00fb')).getValue()*weight;
                    ++weight;
                    continue;
                }else if(code.equals("C")&&(i<data.length())){
                    code = "A";
                    sb.append('\u00fa');
                    patterns.put('\u00fa', c.getBarcodeSymbolsMap().get('\u00fa'));
                    totalSum += ((BarcodeSymbol)c.getBarcodeSymbolsMap().get('\u00fa')).getValue()*weight;
                    ++weight;
                }

            }
            // This is the same weighted sum that getCheckSumSymbols recomputes from the returned
            // keys. The check pattern and the stop pattern both come from A's map, whatever set is
            // active at the end.
            sum=totalSum%103;
            char checksumSymbol=a.getSymbolByValue(sum);
            // The check pattern is keyed after all data keys, so it never replaces one;
            // checksumOffset = checksumChar - sum, a multiple of 256.
            char checksumChar=nextUnusedKey((char)sum);
            checksumOffset=checksumChar-sum;
            patterns.put(checksumChar, a.getBarcodeSymbolsMap().get(checksumSymbol));
            stopCharacter=a.getStopSymbol();
            patterns.put(a.getStopSymbol(),a.getBarcodeSymbolsMap().get(a.getStopSymbol()));
            // The result is a string of keys, not the data. C pairs collapse into one key and
            // switch or shift characters are interleaved, so its length can differ from the
            // data's.
            out=sb.toString();
        }

        return out;

    }

    /// The text is the data alone: the check symbol stands for no character of it.
    @Override
    protected String getBarcodeText()
    {
        // The raw data is returned because the encoded string holds remapped keys (digit-pair
        // values, +256 moves, switch characters) rather than the input text.
        return data;
    }

    /**
     * Returns value itself when it is unused, otherwise value + 256, value + 512 and so on; for
     * example 'x' (120), when taken, gives 376. Char arithmetic wraps past 65535, and every
     * candidate stays congruent to value modulo 256.
     */
    private char nextUnusedKey(char value){
        char c=value;
        while(true){
            if(!patterns.containsKey(c))
                return c;
            c=(char)(c + 256);
        }
    }

}
