package com.evnotor.pdf4java.core.internal.utility;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/// General helpers.
///
public final class Utils
{
    private static final String NAME_DELIMITERS = "()<>[]{}/%#";

    private Utils()
    {
    }

    /// Gets the current time in 100-nanosecond ticks since 0001-01-01.
    ///
    public static long getTimeTicks()
    {
        return System.currentTimeMillis() * 10000L + 621355968000000000L;
    }

    /// Gets whether count bytes of a at aOffset equal those of b at bOffset.
    ///
    public static boolean arrayCompare(byte[] a, int aOffset, byte[] b, int bOffset, int count)
    {
        if (aOffset < 0 || bOffset < 0 || aOffset + count > a.length || bOffset + count > b.length)
        {
            return false;
        }
        for (int i = 0; i < count; i++)
        {
            if (a[aOffset + i] != b[bOffset + i])
            {
                return false;
            }
        }
        return true;
    }

    /// Gets the index of the first occurrence of pattern in data at or after start, or -1.
    ///
    public static int arrayIndexOf(byte[] data, int start, byte[] pattern)
    {
        for (int i = Math.max(start, 0); i + pattern.length <= data.length; i++)
        {
            if (arrayCompare(data, i, pattern, 0, pattern.length))
            {
                return i;
            }
        }
        return -1;
    }

    public static int arrayIndexOf(long[] data, long value)
    {
        for (int i = 0; i < data.length; i++)
        {
            if (data[i] == value)
            {
                return i;
            }
        }
        return -1;
    }

    public static int arrayIndexOf(String[] data, String value)
    {
        for (int i = 0; i < data.length; i++)
        {
            if (data[i] != null && data[i].equals(value))
            {
                return i;
            }
        }
        return -1;
    }

    /// Gets whether c is a PDF white-space character (NUL, TAB, LF, FF, CR, space).
    ///
    public static boolean isWhiteSpace(int c)
    {
        return c == 0 || c == 9 || c == 10 || c == 12 || c == 13 || c == 32;
    }

    public static char[] stringToChars(String s)
    {
        return s.toCharArray();
    }

    /// Decodes the #xx escapes of a name (the bytes are read as UTF-8).
    ///
    public static String decodePDFName(String name)
    {
        if (name == null || name.indexOf('#') < 0)
        {
            return name;
        }
        byte[] out = new byte[name.length() * 3];
        int n = 0;
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            if (c == '#' && i + 2 < name.length() && Character.digit(name.charAt(i + 1), 16) >= 0
                    && Character.digit(name.charAt(i + 2), 16) >= 0)
            {
                out[n++] = (byte) Integer.parseInt(name.substring(i + 1, i + 3), 16);
                i += 2;
            }
            else
            {
                int len = Character.charCount(name.codePointAt(i));
                byte[] b = name.substring(i, i + len).getBytes(StandardCharsets.UTF_8);
                System.arraycopy(b, 0, out, n, b.length);
                n += b.length;
                i += len - 1;
            }
        }
        return new String(out, 0, n, StandardCharsets.UTF_8);
    }

    /// Writes name in PDF name syntax with #xx escapes, adding the leading slash unless hasSlash.
    ///
    public static String encodePDFName(String name, boolean hasSlash)
    {
        StringBuilder sb = new StringBuilder("/");
        byte[] bytes = (hasSlash ? name.substring(1) : name).getBytes(StandardCharsets.UTF_8);
        for (byte b : bytes)
        {
            int c = b & 0xFF;
            if (c < 0x21 || c > 0x7E || NAME_DELIMITERS.indexOf(c) >= 0)
            {
                sb.append(String.format("#%02X", c));
            }
            else
            {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    public static double doubleParseWithDefault(String s, double def)
    {
        double[] result = new double[1];
        return doubleTryParse(s, result) ? result[0] : def;
    }

    /// Parses s into result[0]; returns false when s is not a number.
    ///
    public static boolean doubleTryParse(String s, double[] result)
    {
        if (s == null)
        {
            return false;
        }
        try
        {
            result[0] = Double.parseDouble(s.trim());
            return true;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    public static int hexIntParseWithDefault(String s, int def)
    {
        try
        {
            return Integer.parseInt(s.trim(), 16);
        }
        catch (RuntimeException e)
        {
            return def;
        }
    }

    public static int intParseWithDefault(String s, int def)
    {
        int[] result = new int[1];
        return intTryParse(s, result) ? result[0] : def;
    }

    /// Parses s into result[0]; returns false when s is not an integer.
    ///
    public static boolean intTryParse(String s, int[] result)
    {
        if (s == null)
        {
            return false;
        }
        try
        {
            result[0] = Integer.parseInt(s.trim());
            return true;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    public static int[] integerListToArray(List<Integer> list)
    {
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = list.get(i);
        }
        return result;
    }

    /// Gets the index of the first of chars in s at or after start, or -1.
    ///
    public static int stringIndexOfAny(String s, int start, char[] chars)
    {
        for (int i = Math.max(start, 0); i < s.length(); i++)
        {
            for (char c : chars)
            {
                if (s.charAt(i) == c)
                {
                    return i;
                }
            }
        }
        return -1;
    }

    public static boolean stringIsNullOrEmpty(String s)
    {
        return s == null || s.isEmpty();
    }

    /// Splits s around matches of regex; with removeEmpty, empty parts are left out.
    ///
    public static String[] stringSplit(String s, String regex, boolean removeEmpty)
    {
        String[] parts = s.split(regex, -1);
        if (!removeEmpty)
        {
            return parts;
        }
        ArrayList<String> result = new ArrayList<>();
        for (String part : parts)
        {
            if (!part.isEmpty())
            {
                result.add(part);
            }
        }
        return result.toArray(new String[0]);
    }

    /// Removes leading white space.
    ///
    public static String stringStripLeading(String s)
    {
        return s == null ? null : s.stripLeading();
    }

    /// Removes trailing white space.
    ///
    public static String stringStripTrailing(String s)
    {
        return s == null ? null : s.stripTrailing();
    }
}
