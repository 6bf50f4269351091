package com.evnotor.pdf4java.graphics.barcodes.unidimensional;

/// A symbol of a barcode alphabet and its value (used for check sums).
public class BarcodeSymbol
{
    private char symbol;
    private int value;

    public BarcodeSymbol(char symbol, int value)
    {
        this.symbol = symbol;
        this.value = value;
    }

    public char getSymbol()
    {
        return symbol;
    }

    public int getValue()
    {
        return value;
    }
}
