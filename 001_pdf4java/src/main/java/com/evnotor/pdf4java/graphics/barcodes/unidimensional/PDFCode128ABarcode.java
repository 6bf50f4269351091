package com.evnotor.pdf4java.graphics.barcodes.unidimensional;

public class PDFCode128ABarcode extends PDFCode128Barcode {
    
    public static final char SHIFT = 244;
    public static final char CODEC = 252;
    public static final char CODEB = 251;
    
    public PDFCode128ABarcode() { super(); extendedEncoding = false; useChecksumOffset = false; }
    public PDFCode128ABarcode(String initialData) { super(initialData); extendedEncoding = false; useChecksumOffset = false; }
    
    @Override
    protected void initialize() {
        super.initialize();
        // start code A
        startCharacter = '\u00f9';
        dataPrefix = "";
        
        // control characters map to values 64-95 in code set A
        patterns.put('\0',     new BarPattern('\0',     64, new byte[] {  1, 1, 1, 4, 2, 2 }));        
        patterns.put('\u0001', new BarPattern('\u0001', 65, new byte[] {  1, 2, 1, 1, 2, 4 }));
        patterns.put('\u0002', new BarPattern('\u0002', 66, new byte[] {  1, 2, 1, 4, 2, 1 }));
        patterns.put('\u0003', new BarPattern('\u0003', 67, new byte[] {  1, 4, 1, 1, 2, 2 }));
        patterns.put('\u0004', new BarPattern('\u0004', 68, new byte[] {  1, 4, 1, 2, 2, 1 }));        
        patterns.put('\u0005', new BarPattern('\u0005', 69, new byte[] {  1, 1, 2, 2, 1, 4 }));
        patterns.put('\u0006', new BarPattern('\u0006', 70, new byte[] {  1, 1, 2, 4, 1, 2 }));
        patterns.put('\u0007', new BarPattern('\u0007', 71, new byte[] {  1, 2, 2, 1, 1, 4 }));
        patterns.put('\b',     new BarPattern('\b',     72, new byte[] {  1, 2, 2, 4, 1, 1 }));        
        patterns.put('\t',     new BarPattern('\t',     73, new byte[] {  1, 4, 2, 1, 1, 2 }));        
        patterns.put('\n',     new BarPattern('\n',     74, new byte[] {  1, 4, 2, 2, 1, 1 }));
        patterns.put('\u000b', new BarPattern('\u000b', 75, new byte[] {  2, 4, 1, 2, 1, 1 }));
        patterns.put('\f',     new BarPattern('\f',     76, new byte[] {  2, 2, 1, 1, 1, 4 }));
        patterns.put('\r',     new BarPattern('\r',     77, new byte[] {  4, 1, 3, 1, 1, 1 }));
        patterns.put('\u000e', new BarPattern('\u000e', 78, new byte[] {  2, 4, 1, 1, 1, 2 }));
        patterns.put('\u000f', new BarPattern('\u000f', 79, new byte[] {  1, 3, 4, 1, 1, 1 }));
        patterns.put('\u0010', new BarPattern('\u0010', 80, new byte[] {  1, 1, 1, 2, 4, 2 }));
        patterns.put('\u0011', new BarPattern('\u0011', 81, new byte[] {  1, 2, 1, 1, 4, 2 }));
        patterns.put('\u0012', new BarPattern('\u0012', 82, new byte[] {  1, 2, 1, 2, 4, 1 }));
        patterns.put('\u0013', new BarPattern('\u0013', 83, new byte[] {  1, 1, 4, 2, 1, 2 }));
        patterns.put('\u0014', new BarPattern('\u0014', 84, new byte[] {  1, 2, 4, 1, 1, 2 }));
        patterns.put('\u0015', new BarPattern('\u0015', 85, new byte[] {  1, 2, 4, 2, 1, 1 }));
        patterns.put('\u0016', new BarPattern('\u0016', 86, new byte[] {  4, 1, 1, 2, 1, 2 }));
        patterns.put('\u0017', new BarPattern('\u0017', 87, new byte[] {  4, 2, 1, 1, 1, 2 }));
        patterns.put('\u0018', new BarPattern('\u0018', 88, new byte[] {  4, 2, 1, 2, 1, 1 }));
        patterns.put('\u0019', new BarPattern('\u0019', 89, new byte[] {  2, 1, 2, 1, 4, 1 }));
        patterns.put('\u001a', new BarPattern('\u001a', 90, new byte[] {  2, 1, 4, 1, 2, 1 }));
        patterns.put('\u001b', new BarPattern('\u001b', 91, new byte[] {  4, 1, 2, 1, 2, 1 }));
        patterns.put('\u001c', new BarPattern('\u001c', 92, new byte[] {  1, 1, 1, 1, 4, 3 }));
        patterns.put('\u001d', new BarPattern('\u001d', 93, new byte[] {  1, 1, 1, 3, 4, 1 }));
        patterns.put('\u001e', new BarPattern('\u001e', 94, new byte[] {  1, 3, 1, 1, 4, 1 }));
        patterns.put('\u001f', new BarPattern('\u001f', 95, new byte[] {  1, 1, 4, 1, 1, 3 }));
                
        patterns.put(' ',   new BarPattern(' ',    0, new byte[] {  2, 1, 2, 2, 2, 2 }));
        patterns.put('!',   new BarPattern('!',    1, new byte[] {  2, 2, 2, 1, 2, 2 }));
        patterns.put('"',   new BarPattern('"',    2, new byte[] {  2, 2, 2, 2, 2, 1 }));
        patterns.put('#',   new BarPattern('#',    3, new byte[] {  1, 2, 1, 2, 2, 3 }));
        patterns.put('$',   new BarPattern('$',    4, new byte[] {  1, 2, 1, 3, 2, 2 }));
        patterns.put('%',   new BarPattern('%',    5, new byte[] {  1, 3, 1, 2, 2, 2 }));
        patterns.put('&',   new BarPattern('&',    6, new byte[] {  1, 2, 2, 2, 1, 3 }));
        patterns.put('\'',  new BarPattern('\'',   7, new byte[] {  1, 2, 2, 3, 1, 2 }));
        patterns.put('(',   new BarPattern('(',    8, new byte[] {  1, 3, 2, 2, 1, 2 }));
        patterns.put(')',   new BarPattern(')',    9, new byte[] {  2, 2, 1, 2, 1, 3 }));
        patterns.put('*',   new BarPattern('*',    10, new byte[] {  2, 2, 1, 3, 1, 2 }));
        patterns.put('+',   new BarPattern('+',    11, new byte[] {  2, 3, 1, 2, 1, 2 }));
        patterns.put(',',   new BarPattern(',',    12, new byte[] {  1, 1, 2, 2, 3, 2 }));
        patterns.put('-',   new BarPattern('-',    13, new byte[] {  1, 2, 2, 1, 3, 2 }));
        patterns.put('.',   new BarPattern('.',    14, new byte[] {  1, 2, 2, 2, 3, 1 }));
        patterns.put('/',   new BarPattern('/',    15, new byte[] {  1, 1, 3, 2, 2, 2 }));
        patterns.put('0',   new BarPattern('0',    16, new byte[] {  1, 2, 3, 1, 2, 2 }));
        patterns.put('1',   new BarPattern('1',    17, new byte[] {  1, 2, 3, 2, 2, 1 }));
        patterns.put('2',   new BarPattern('2',    18, new byte[] {  2, 2, 3, 2, 1, 1 }));
        patterns.put('3',   new BarPattern('3',    19, new byte[] {  2, 2, 1, 1, 3, 2 }));
        patterns.put('4',   new BarPattern('4',    20, new byte[] {  2, 2, 1, 2, 3, 1 }));
        patterns.put('5',   new BarPattern('5',    21, new byte[] {  2, 1, 3, 2, 1, 2 }));
        patterns.put('6',   new BarPattern('6',    22, new byte[] {  2, 2, 3, 1, 1, 2 }));
        patterns.put('7',   new BarPattern('7',    23, new byte[] {  3, 1, 2, 1, 3, 1 }));
        patterns.put('8',   new BarPattern('8',    24, new byte[] {  3, 1, 1, 2, 2, 2 }));
        patterns.put('9',   new BarPattern('9',    25, new byte[] {  3, 2, 1, 1, 2, 2 }));
        patterns.put(':',   new BarPattern(':',    26, new byte[] {  3, 2, 1, 2, 2, 1 }));
        patterns.put(';',   new BarPattern(';',    27, new byte[] {  3, 1, 2, 2, 1, 2 }));
        patterns.put('<',   new BarPattern('<',    28, new byte[] {  3, 2, 2, 1, 1, 2 }));
        patterns.put('=',   new BarPattern('=',    29, new byte[] {  3, 2, 2, 2, 1, 1 }));
        patterns.put('>',   new BarPattern('>',    30, new byte[] {  2, 1, 2, 1, 2, 3 }));
        patterns.put('?',   new BarPattern('?',    31, new byte[] {  2, 1, 2, 3, 2, 1 }));
        
        patterns.put('@',   new BarPattern('@',    32, new byte[] {  2, 3, 2, 1, 2, 1 }));
        patterns.put('A',   new BarPattern('A',    33, new byte[] {  1, 1, 1, 3, 2, 3 }));
        patterns.put('B',   new BarPattern('B',    34, new byte[] {  1, 3, 1, 1, 2, 3 }));
        patterns.put('C',   new BarPattern('C',    35, new byte[] {  1, 3, 1, 3, 2, 1 }));
        patterns.put('D',   new BarPattern('D',    36, new byte[] {  1, 1, 2, 3, 1, 3 }));
        patterns.put('E',   new BarPattern('E',    37, new byte[] {  1, 3, 2, 1, 1, 3 }));
        patterns.put('F',   new BarPattern('F',    38, new byte[] {  1, 3, 2, 3, 1, 1 }));
        patterns.put('G',   new BarPattern('G',    39, new byte[] {  2, 1, 1, 3, 1, 3 }));
        patterns.put('H',   new BarPattern('H',    40, new byte[] {  2, 3, 1, 1, 1, 3 }));
        patterns.put('I',   new BarPattern('I',    41, new byte[] {  2, 3, 1, 3, 1, 1 }));
        patterns.put('J',   new BarPattern('J',    42, new byte[] {  1, 1, 2, 1, 3, 3 }));
        patterns.put('K',   new BarPattern('K',    43, new byte[] {  1, 1, 2, 3, 3, 1 }));
        patterns.put('L',   new BarPattern('L',    44, new byte[] {  1, 3, 2, 1, 3, 1 }));
        patterns.put('M',   new BarPattern('M',    45, new byte[] {  1, 1, 3, 1, 2, 3 }));
        patterns.put('N',   new BarPattern('N',    46, new byte[] {  1, 1, 3, 3, 2, 1 }));
        patterns.put('O',   new BarPattern('O',    47, new byte[] {  1, 3, 3, 1, 2, 1 }));
        patterns.put('P',   new BarPattern('P',    48, new byte[] {  3, 1, 3, 1, 2, 1 }));
        patterns.put('Q',   new BarPattern('Q',    49, new byte[] {  2, 1, 1, 3, 3, 1 }));
        patterns.put('R',   new BarPattern('R',    50, new byte[] {  2, 3, 1, 1, 3, 1 }));
        patterns.put('S',   new BarPattern('S',    51, new byte[] {  2, 1, 3, 1, 1, 3 }));
        patterns.put('T',   new BarPattern('T',    52, new byte[] {  2, 1, 3, 3, 1, 1 }));
        patterns.put('U',   new BarPattern('U',    53, new byte[] {  2, 1, 3, 1, 3, 1 }));
        patterns.put('V',   new BarPattern('V',    54, new byte[] {  3, 1, 1, 1, 2, 3 }));
        patterns.put('W',   new BarPattern('W',    55, new byte[] {  3, 1, 1, 3, 2, 1 }));
        patterns.put('X',   new BarPattern('X',    56, new byte[] {  3, 3, 1, 1, 2, 1 }));
        patterns.put('Y',   new BarPattern('Y',    57, new byte[] {  3, 1, 2, 1, 1, 3 }));
        patterns.put('Z',   new BarPattern('Z',    58, new byte[] {  3, 1, 2, 3, 1, 1 }));        
        patterns.put('[',   new BarPattern('[',    59, new byte[] {  3, 3, 2, 1, 1, 1 }));
        patterns.put('\\',  new BarPattern('\\',   60, new byte[] {  3, 1, 4, 1, 1, 1 }));
        patterns.put(']',  new BarPattern(']',    61, new byte[] {  2, 2, 1, 4, 1, 1 }));
        patterns.put('^',  new BarPattern('^',    62, new byte[] {  4, 3, 1, 1, 1, 1 }));
        patterns.put('_',  new BarPattern('_',    63, new byte[] {  1, 1, 1, 2, 2, 4 }));
      
        // function and code set switching characters
        patterns.put('\u00f0', new BarPattern('\u00f0', 102, new byte[] {  4, 1, 1, 1, 3, 1 }));
        patterns.put('\u00f1', new BarPattern('\u00f1', 97, new byte[] {  4, 1, 1, 1, 1, 3 }));
        patterns.put('\u00f2', new BarPattern('\u00f2', 96, new byte[] {  1, 1, 4, 3, 1, 1 }));
        patterns.put('\u00f3', new BarPattern('\u00f3', 101, new byte[] {  3, 1, 1, 1, 4, 1 }));
        patterns.put(SHIFT, new BarPattern(SHIFT, 98, new byte[] {  4, 1, 1, 3, 1, 1 }));
        patterns.put(CODEC, new BarPattern(CODEC, 99, new byte[] {  1, 1, 3, 1, 4, 1 }));
        patterns.put(CODEB, new BarPattern(CODEB, 100, new byte[] {  1, 1, 4, 1, 3, 1 }));
        
        // start code A and stop code
        patterns.put('\u00f9', new BarPattern('\u00f9', 103, new byte[] {  2, 1, 1, 4, 1, 2 }));
        patterns.put('\u00ff', new BarPattern('\u00ff', -1, new byte[] { 2, 3, 3, 1, 1, 1, 2 }));           
    }

    @Override
    protected String getDataToEncode(String initialData) {
        return initialData;
    }
}
