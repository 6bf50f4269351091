/*
 * Holds a PDF number as a double and picks its text form on output. isWhole chooses between the
 * integer and real forms for both save and toString.
 */
package com.evnotor.pdf4java.core.cos;

import com.evnotor.pdf4java.core.internal.CosOutputWriter;
import com.evnotor.pdf4java.core.internal.utility.PdfStreamWriter;

import java.math.BigDecimal;

/// A PDF number (integer or real).
///
public class PDFCosNumber extends PDFCosObject
{
    private double value;

    public PDFCosNumber()
    {
        this(0);
    }

    public PDFCosNumber(double value)
    {
        this.value = value;
        objectType = PDFCosObjectType.NUMBER;
    }

    public double getValue()
    {
        return value;
    }

    public void setValue(double value)
    {
        this.value = value;
    }

    private boolean isWhole()
    {
        // Whole means no fractional part and a magnitude below 1E18, so the cast to long cannot
        // overflow; e.g. 3.0 is whole, 3.5 is not, and 1E19 takes the real path. NaN and
        // infinities also fail this test.
        return value == Math.rint(value) && Math.abs(value) < 1E18;
    }

    /// Writes an integer when the value is whole, else a real.
    ///
    @Override
    public void save(CosOutputWriter writer, long documentEncryptionId)
    {
        if (isWhole())
        {
            PdfStreamWriter.writeLong(writer.getStream(), (long) value);
        }
        else
        {
            PdfStreamWriter.writeReal(writer.getStream(), value);
        }
    }

    /// Gets the number text: an integer when whole, else a plain decimal.
    ///
    @Override
    public String toString()
    {
        if (isWhole())
        {
            return Long.toString((long) value);
        }
        // Non-finite values have no decimal form, so their text is reported as 0.
        if (Double.isNaN(value) || Double.isInfinite(value))
        {
            return "0";
        }
        // toPlainString avoids exponent notation, e.g. 1.25E-7 gives 0.000000125.
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    @Override
    public boolean isLogicalMatch(PDFCosObject other)
    {
        // With ==, 0.0 and -0.0 match, but NaN never matches itself.
        return other instanceof PDFCosNumber && ((PDFCosNumber) other).value == value;
    }
}
