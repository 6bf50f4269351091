package com.evnotor.pdf4java.graphics.barcodes.unidimensional;

import com.evnotor.pdf4java.graphics.PDFStringHorizontalAlign;
import com.evnotor.pdf4java.graphics.PDFStringVerticalAlign;
import com.evnotor.pdf4java.graphics.barcodes.PDFBarcode;
import com.evnotor.pdf4java.graphics.colors.PDFColor;
import com.evnotor.pdf4java.graphics.colors.PDFRgbColor;
import com.evnotor.pdf4java.graphics.fonts.PDFFont;
import com.evnotor.pdf4java.graphics.fonts.PDFStandardFont;
import com.evnotor.pdf4java.graphics.fonts.PDFStandardFontFace;

import java.util.HashMap;
import java.util.Map;

/// Base of the linear barcodes. A subclass fills the symbol table and the settings in
/// initialize(), which the constructor calls after setting the defaults; subclasses do not call
/// super.initialize(), so the defaults live in the constructor.
/// The symbols drawn are start, encoded data, check symbols and stop; each symbol is a
/// BarPattern of bar and space widths in modules of `scale` points.
public abstract class PDF1DBarcode extends PDFBarcode
{
    /// The data to encode.
    protected String data = "";
    /// The data lengths allowed, or null for any length.
    protected int[] requiredDataLengths;

    /// The symbol table, keyed by the (encoded) character.
    protected Map<Character, BarPattern> patterns = new HashMap<Character, BarPattern>();
    /// The characters allowed in the data; null or empty allows all.
    protected String validCharacters;
    /// The start symbol, 0 for none.
    protected char startCharacter;
    /// The stop symbol, 0 for none.
    protected char stopCharacter;
    /// Whether the start and stop symbols are drawn.
    protected boolean includeStartStop = true;
    /// Whether check symbols are computed and drawn.
    protected boolean checksumEnabled;
    /// Text put before the data (Code 128 function characters ...).
    protected String dataPrefix = "";
    /// Whether the data is encoded with an extended character set.
    protected boolean extendedEncoding;
    /// Symbol counts of the text groups (EAN, FedEx).
    protected int[] symbolWidths;

    /// The width of a module (the narrowest bar), in points.
    protected double scale = 1;
    /// The height of the bars, in points.
    protected double baseHeight = 50;
    /// The margins around the bars, in modules.
    protected PDFBarcodeMargins margins = new PDFBarcodeMargins();
    /// Extra space around the barcode, in points.
    protected double barcodeMargin;
    /// The gap between symbols, in modules: one narrow space unless the patterns end in a space.
    protected double interCharacterSpacing = 1;
    /// How much each bar is narrowed, in points (for ink spread).
    protected double barInset;

    /// The font of the human-readable text.
    protected PDFFont font;
    /// Where the human-readable text goes.
    protected PDFBarcodeTextPosition textPosition = PDFBarcodeTextPosition.BOTTOM;
    /// Whether the human-readable text is drawn.
    protected boolean showBarcodeText = true;
    /// The colour of the text.
    protected PDFColor color = PDFRgbColor.BLACK;
    /// The colour of the bars.
    protected PDFColor barColor = PDFRgbColor.BLACK;
    /// The background colour, or null for none.
    protected PDFColor background;

    /// Draws the bars, background and text on the canvas.
    protected BarcodeRenderer renderer = new BarcodeRenderer(this);

    /// Creates a barcode with no data.
    public PDF1DBarcode()
    {
        font = new PDFStandardFont(PDFStandardFontFace.HELVETICA, 10);
        initialize();
    }

    /// Creates a barcode for the data.
    public PDF1DBarcode(String data)
    {
        this();
        setData(data);
    }

    /// Sets the symbol table and the settings of the barcode type.
    protected void initialize()
    {
    }

    public String getData()
    {
        return data;
    }

    /// Sets the data; every character must be allowed and the length must be one of the
    /// required lengths.
    public void setData(String value)
    {
        if (value == null)
            value = "";
        if (validCharacters != null && !validCharacters.isEmpty())
        {
            for (int i = 0; i < value.length(); i++)
                if (validCharacters.indexOf(value.charAt(i)) == -1)
                    throw new IllegalArgumentException("Invalid character in barcode data: " + value.charAt(i));
        }
        if (requiredDataLengths != null)
        {
            boolean lengthFound = false;
            for (int length : requiredDataLengths)
                lengthFound |= length == value.length();
            if (!lengthFound)
                throw new IllegalArgumentException("Invalid barcode data length: " + value.length());
        }
        data = value;
    }

    /// Gets the symbol table.
    public Map<Character, BarPattern> getBarcodeSymbolsMap()
    {
        return patterns;
    }

    public char getStartSymbol()
    {
        return startCharacter;
    }

    public char getStopSymbol()
    {
        return stopCharacter;
    }

    /// Gets the characters allowed in the data: the valid characters, else the symbol table keys.
    public String getAllowedSymbols()
    {
        if (validCharacters != null && !validCharacters.isEmpty())
            return validCharacters;
        StringBuilder symbols = new StringBuilder();
        for (Character symbol : patterns.keySet())
            symbols.append(symbol.charValue());
        return symbols.toString();
    }

    /// Gets the symbol with the value, or 0 when there is none; the start and stop symbols,
    /// whose values repeat those of data symbols, are not taken.
    public char getSymbolByValue(int value)
    {
        for (BarPattern pattern : patterns.values())
            if (pattern.getValue() == value && pattern.getSymbol() != startCharacter && pattern.getSymbol() != stopCharacter)
                return pattern.getSymbol();
        return 0;
    }

    /// Gets the check symbols, or null when the barcode has none.
    public char[] getCheckSumSymbols()
    {
        return null;
    }

    /// Converts the data into the symbols that encode it.
    protected String getDataToEncode(String data)
    {
        return data;
    }

    /// Gets all symbols drawn: start, encoded data, check symbols and stop. The data is encoded
    /// first, since encoding may choose the start symbol.
    protected String getBarcodeSymbols()
    {
        StringBuilder symbols = new StringBuilder(getDataToEncode(data));
        char[] checkSum = getCheckSumSymbols();
        if (checkSum != null)
            symbols.append(checkSum);
        if (includeStartStop && startCharacter != 0)
            symbols.insert(0, startCharacter);
        if (includeStartStop && stopCharacter != 0)
            symbols.append(stopCharacter);
        return symbols.toString();
    }

    /// Gets the human-readable text: the data, then the check symbols when they are enabled.
    protected String getBarcodeText()
    {
        char[] checkSum = checksumEnabled ? getCheckSumSymbols() : null;
        return checkSum == null ? data : data + new String(checkSum);
    }

    /// Gets the width of a symbol, in modules.
    public double getSymbolWidth(char symbol)
    {
        BarPattern pattern = patterns.get(symbol);
        return pattern != null ? pattern.getTotalWidth() : 0;
    }

    /// Draws a symbol with x relative to the left of the barcode and returns its advance.
    public double renderSymbol(char symbol, double x, double y, double height, double unitWidth)
    {
        BarPattern pattern = patterns.get(symbol);
        if (pattern == null)
            return 0;
        double advance = 0;
        byte[] widths = pattern.getWidths();
        for (int i = 0; i < widths.length; i++)
        {
            if (i % 2 == 0)
                renderer.fillRect(originX + x + advance + barInset / 2, y, widths[i] * unitWidth - barInset, height, barColor);
            advance += widths[i] * unitWidth;
        }
        return advance;
    }

    /// Gets the width of the bars only; 0 when there is nothing to draw.
    public double getBarcodeWidth()
    {
        String symbols = getBarcodeSymbols();
        double width = 0;
        for (int i = 0; i < symbols.length(); i++)
            width += getSymbolWidth(symbols.charAt(i)) * scale;
        return width == 0 ? 0 : width + (symbols.length() - 1) * interCharacterSpacing * scale;
    }

    /// Gets the width of the barcode with its margins and text.
    public double getWidth()
    {
        return getActualWidth();
    }

    /// Gets the width of the bars plus the left and right margins.
    protected double getActualWidth()
    {
        return getBarcodeWidth() + (margins.getLeft() + margins.getRight()) * scale;
    }

    /// Gets the height of the bars, margins and text; embedded text takes half its height from
    /// the bars.
    protected double getActualHeight()
    {
        double height = baseHeight + (margins.getTop() + margins.getBottom()) * scale;
        if (isTextShown())
            height += isTextEmbedded() ? font.getSize() / 2 : font.getSize();
        return height;
    }

    public boolean getShowBarcodeText()
    {
        return showBarcodeText;
    }

    public void setShowBarcodeText(boolean value)
    {
        showBarcodeText = value;
    }

    private boolean isTextShown()
    {
        return showBarcodeText && textPosition != PDFBarcodeTextPosition.NONE;
    }

    private boolean isTextEmbedded()
    {
        return textPosition == PDFBarcodeTextPosition.TOP_EMBEDDED || textPosition == PDFBarcodeTextPosition.BOTTOM_EMBEDDED;
    }

    /// Draws the background, the symbols left to right from the left margin with the gap
    /// between them, and the text centred above or below the bars.
    @Override
    public void render()
    {
        double barcodeWidth = getBarcodeWidth();
        if (barcodeWidth == 0)
            return;
        if (background != null)
            renderer.fillBackground(originX, originY, getWidth(), getActualHeight(), background);
        boolean textShown = isTextShown();
        boolean textOnTop = textPosition == PDFBarcodeTextPosition.TOP || textPosition == PDFBarcodeTextPosition.TOP_EMBEDDED;
        double size = font.getSize();
        double barTop = originY + margins.getTop() * scale + (textShown && textOnTop ? size : 0);
        double barHeight = textShown && isTextEmbedded() ? baseHeight - size / 2 : baseHeight;
        String symbols = getBarcodeSymbols();
        double x = margins.getLeft() * scale;
        for (int i = 0; i < symbols.length(); i++)
            x += renderSymbol(symbols.charAt(i), x, barTop, barHeight, scale) + interCharacterSpacing * scale;
        if (textShown)
        {
            String text = getBarcodeText();
            double textTop = textOnTop ? barTop - size : barTop + barHeight;
            renderer.drawText(text, font, originX + margins.getLeft() * scale, textTop, barcodeWidth, size, font.measureString(text),
                PDFStringHorizontalAlign.CENTER, textOnTop ? PDFStringVerticalAlign.TOP : PDFStringVerticalAlign.BOTTOM, color, null);
        }
    }
}
