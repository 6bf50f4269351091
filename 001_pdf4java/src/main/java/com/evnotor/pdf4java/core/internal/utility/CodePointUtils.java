package com.evnotor.pdf4java.core.internal.utility;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Arrays;

/// Conversions between bytes, text, numbers and PDF dates.
///
public final class CodePointUtils
{
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private CodePointUtils()
    {
    }

    /// Gets count bytes of data starting at offset.
    ///
    public static byte[] extractRange(byte[] data, int offset, int count)
    {
        return Arrays.copyOfRange(data, offset, offset + count);
    }

    /// Parses the ASCII number text of count bytes at offset; invalid text gives 0.
    ///
    public static double parseNumber(byte[] data, int offset, int count)
    {
        return parseDouble(data, offset, count);
    }

    /// Parses the ASCII number text of count bytes at offset (PDF syntax: sign, digits, point); invalid text gives 0.
    ///
    public static double parseDouble(byte[] data, int offset, int count)
    {
        double value = 0;
        double scale = 0;
        boolean negative = false;
        boolean any = false;
        for (int i = offset; i < offset + count; i++)
        {
            int c = data[i];
            if (c >= '0' && c <= '9')
            {
                any = true;
                if (scale == 0)
                {
                    value = value * 10 + (c - '0');
                }
                else
                {
                    value += (c - '0') * scale;
                    scale /= 10;
                }
            }
            else if (c == '.' && scale == 0)
            {
                scale = 0.1;
            }
            else if ((c == '-' || c == '+') && i == offset)
            {
                negative = c == '-';
            }
            else if (any)
            {
                break;
            }
        }
        return negative ? -value : value;
    }

    /// Parses s as a number, or gives def.
    ///
    public static double parseDouble(String s, double def)
    {
        return Utils.doubleParseWithDefault(s, def);
    }

    /// Gets the code points of text.
    ///
    public static int[] toCodePoints(String text)
    {
        return text.codePoints().toArray();
    }

    /// Writes data as the text of a hex string, "<...>".
    ///
    public static String encodeBytes(byte[] data)
    {
        return toHexString(data, 0, data.length);
    }

    /// Writes data as the text of a hex string, "<...>".
    ///
    public static String toHexString(byte[] data)
    {
        return toHexString(data, 0, data.length);
    }

    /// Writes count bytes of data at offset as the text of a hex string, "<...>".
    ///
    public static String toHexString(byte[] data, int offset, int count)
    {
        StringBuilder sb = new StringBuilder(count * 2 + 2).append('<');
        appendHex(data, offset, count, sb);
        return sb.append('>').toString();
    }

    /// Appends count bytes of data at offset as hex digits.
    ///
    public static void appendHex(byte[] data, int offset, int count, StringBuilder sb)
    {
        for (int i = offset; i < offset + count; i++)
        {
            sb.append(HEX[(data[i] >> 4) & 15]).append(HEX[data[i] & 15]);
        }
    }

    /// Gets the bytes of ASCII text.
    ///
    public static byte[] decodeAscii(String text)
    {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    /// Formats a date as a PDF date string, "D:YYYYMMDDHHmmSS".
    ///
    public static String formatDate(LocalDateTime date)
    {
        return String.format("D:%04d%02d%02d%02d%02d%02d", date.getYear(), date.getMonthValue(), date.getDayOfMonth(),
                date.getHour(), date.getMinute(), date.getSecond());
    }

    /// Parses a PDF date string ("D:YYYYMMDDHHmmSS", later parts optional, time zone ignored);
    /// text that is not a date gives LocalDateTime.MIN.
    ///
    public static LocalDateTime parseDate(String text)
    {
        if (text == null)
        {
            return LocalDateTime.MIN;
        }
        String s = text.startsWith("D:") ? text.substring(2) : text;
        int[] parts = { 0, 1, 1, 0, 0, 0 };
        int[] widths = { 4, 2, 2, 2, 2, 2 };
        int pos = 0;
        for (int i = 0; i < parts.length && pos + widths[i] <= s.length(); i++)
        {
            String digits = s.substring(pos, pos + widths[i]);
            if (!digits.chars().allMatch(Character::isDigit))
            {
                break;
            }
            parts[i] = Integer.parseInt(digits);
            pos += widths[i];
        }
        if (pos < 4)
        {
            return LocalDateTime.MIN;
        }
        try
        {
            return LocalDateTime.of(parts[0], parts[1], parts[2], parts[3], parts[4], parts[5]);
        }
        catch (RuntimeException e)
        {
            return LocalDateTime.MIN;
        }
    }
}
