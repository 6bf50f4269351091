/*
 * Builds CMaps from embedded streams, from classpath resources or as identity maps, parsing CMap
 * operators into codespaces, ranges and a shared integer table. decodeCodepoint splits bytes into
 * codes by codespace. getCID and getUnicode find the covering range through a lazily sorted array
 * and binary search. Codes no range covers go to the base CMap set by usecmap or setBaseCmap.
 * parse, apply, addRange and addUnicode fill the same three lists that the lookups read.
 */
package com.evnotor.pdf4java.core.encodings;

import com.evnotor.pdf4java.core.cos.PDFCosStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/// A CMap held as codespaces, ranges and the value lists the ranges point into.
///
public class PDFSystemCmap extends PDFCmap
{
    /**
     * Searched in insertion order at each code length, so the first codespace that matches decides
     * the length.
     */
    private final List<PDFCmapCodespace> codespaces = new ArrayList<>();
    private final List<PDFCmapRange> ranges = new ArrayList<>();
    /**
     * Shared by TABLE and SEQUENCE ranges, whose value is an index into this list.
     */
    private final List<Integer> table = new ArrayList<>();
    /**
     * Answers lookups that find no range, and decoding only when this CMap has no codespaces of
     * its own.
     */
    private PDFCmap baseCmap;
    /**
     * Ranges ordered by unsigned start, built by find on first use and rebuilt only when the count
     * of ranges changes.
     */
    private PDFCmapRange[] sorted;

    public List<PDFCmapCodespace> getCodespaces()
    {
        return codespaces;
    }

    public List<PDFCmapRange> getRanges()
    {
        return ranges;
    }

    /// Gets the values of the TABLE ranges and the sequences of the SEQUENCE ranges (a count, then that
    /// many UTF-16 units).
    public List<Integer> getTable()
    {
        return table;
    }

    /// Sets the CMap (usecmap) that answers for the codes this one does not map.
    ///
    public void setBaseCmap(PDFCmap baseCmap)
    {
        this.baseCmap = baseCmap;
    }

    /// Creates a CMap that maps each code of the given length (1 or 2 bytes) to itself.
    ///
    public static PDFSystemCmap createIdentityCmap(boolean horizontal, int bytes)
    {
        PDFSystemCmap cmap = new PDFSystemCmap();
        int max = bytes == 1 ? 0xff : 0xffff;
        cmap.setName(horizontal ? "Identity-H" : "Identity-V");
        cmap.setHorizontal(horizontal);
        cmap.codespaces.add(new PDFCmapCodespace(bytes, 0, max));
        // The length is the count of codes after start, so the range covers 0..max inclusive; with
        // 2 bytes, code 0x1234 maps to 0x1234.
        cmap.ranges.add(new PDFCmapRange(0, max, PDFCmapRangeType.RANGE, 0));
        return cmap;
    }

    /// Parses a CMap stream embedded in a PDF file.
    ///
    public static PDFSystemCmap loadCmapStream(PDFCosStream stream)
    {
        PDFSystemCmap cmap = new PDFSystemCmap();
        // The name and writing mode come only from /CMapName and /WMode defs in the data; without
        // them the name stays null.
        cmap.parse(stream.getDecodedStream().toArray());
        return cmap;
    }

    /// Parses the predefined CMap of the given name (without slash) from the Adobe CMap resources on the
    /// class path (org/apache/fontbox/cmap), or returns null when there is none.
    ///
    public static PDFSystemCmap loadPredefinedCmap(String name)
    {
        try (InputStream in = PDFSystemCmap.class.getResourceAsStream("/org/apache/fontbox/cmap/" + name))
        {
            if (in == null)
            {
                return null;
            }
            PDFSystemCmap cmap = new PDFSystemCmap();
            // Set before parse, so a /CMapName def in the resource replaces it.
            cmap.setName(name);
            cmap.parse(in.readAllBytes());
            return cmap;
        }
        catch (IOException e)
        {
            // A read failure gives null, just as a missing resource does.
            return null;
        }
    }

    @Override
    public int decodeCodepoint(byte[] data, int offset, int[] used)
    {
        if (codespaces.isEmpty() && baseCmap != null)
        {
            return baseCmap.decodeCodepoint(data, offset, used);
        }
        int code = 0;
        // Grows the code one byte at a time, up to 4 and never past the data. With codespaces
        // <00>-<80> and <8140>-<9FFC>, bytes 81 40 fail at n=1 (0x81 > 0x80), then 0x8140 matches
        // at n=2, so used[0]=2.
        for (int n = 1; n <= 4 && offset + n <= data.length; n++)
        {
            code = (code << 8) | (data[offset + n - 1] & 0xff);
            for (PDFCmapCodespace space : codespaces)
            {
                if (space.contains(code, n))
                {
                    used[0] = n;
                    return code;
                }
            }
        }
        // No codespace holds the bytes: take one code of the shortest length.
        int n = 4;
        for (PDFCmapCodespace space : codespaces)
        {
            n = Math.min(n, space.getNumBytes());
        }
        // Uses the shortest codespace length, at least 1 and at most the bytes left, so offset
        // must be below data.length. With a 2-byte shortest codespace and 1 byte left, n=1.
        n = Math.max(1, Math.min(codespaces.isEmpty() ? 1 : n, data.length - offset));
        code = 0;
        for (int i = 0; i < n; i++)
        {
            code = (code << 8) | (data[offset + i] & 0xff);
        }
        used[0] = n;
        return code;
    }

    @Override
    public int getCID(int code)
    {
        PDFCmapRange range = find(code);
        if (range == null)
        {
            // -1 only when neither this CMap nor a base maps the code.
            return baseCmap != null ? baseCmap.getCID(code) : -1;
        }
        return value(range, code);
    }

    /// Gets the value that range maps code to.
    private int value(PDFCmapRange range, int code)
    {
        // For a RANGE starting at 0x20 with value 1, code 0x25 gives d=5 and the result 6.
        int d = code - range.getStart();
        switch (range.getType())
        {
            case SINGLE:
                return range.getValue();
            case RANGE:
                return range.getValue() + d;
            case TABLE:
                return table.get(range.getValue() + d);
            default:
                // SEQUENCE: the table holds the count at value, so value+1 is the first UTF-16
                // unit.
                return table.get(range.getValue() + 1);
        }
    }

    @Override
    public String getUnicode(int code)
    {
        PDFCmapRange range = find(code);
        if (range == null)
        {
            return baseCmap != null ? baseCmap.getUnicode(code) : null;
        }
        if (range.getType() != PDFCmapRangeType.SEQUENCE)
        {
            // One UTF-16 unit: casting to char keeps the low 16 bits of the value.
            return String.valueOf((char) value(range, code));
        }
        int at = range.getValue();
        StringBuilder text = new StringBuilder();
        // Units follow the count: table [2, 0x66, 0x69] at index 0 gives "fi".
        for (int i = 1; i <= table.get(at); i++)
        {
            text.append((char) table.get(at + i).intValue());
        }
        return text.toString();
    }

    private PDFCmapRange find(int code)
    {
        if (sorted == null || sorted.length != ranges.size())
        {
            sorted = ranges.toArray(new PDFCmapRange[0]);
            // Unsigned order, so 4-byte codes stored as negative ints sort after smaller codes.
            Arrays.sort(sorted, (a, b) -> Integer.compareUnsigned(a.getStart(), b.getStart()));
        }
        // The last range starting at or before the code.
        int lo = 0;
        int hi = sorted.length - 1;
        while (lo <= hi)
        {
            int mid = (lo + hi) >>> 1;
            if (Integer.compareUnsigned(sorted[mid].getStart(), code) <= 0)
            {
                lo = mid + 1;
            }
            else
            {
                hi = mid - 1;
            }
        }
        // A later range may end before the code while an earlier, longer one covers it. For ranges
        // 00-FF and 41-41, code 0x42 stops at 41-41, which misses, and steps back to 00-FF. Where
        // ranges overlap, the greater start wins. With equal starts the stable sort keeps
        // insertion order, so the range added last wins.
        while (hi >= 0 && !sorted[hi].contains(code))
        {
            hi--;
        }
        return hi >= 0 ? sorted[hi] : null;
    }

    /// Reads the operators of a CMap program: codespace, CID and bf ranges and chars, usecmap, CMapName, WMode.
    ///
    private void parse(byte[] data)
    {
        // Operands gather until an operator word. array is one level only: a '[' starts a new list
        // and replaces any list still open.
        List<Object> operands = new ArrayList<>();
        List<Object> array = null;
        int i = 0;
        while (i < data.length)
        {
            int c = data[i] & 0xff;
            if (c == '%')
            {
                while (i < data.length && data[i] != '\n' && data[i] != '\r')
                {
                    i++;
                }
            }
            else if (c <= ' ' || c == '{' || c == '}')
            {
                i++;
            }
            else if (c == '<' && i + 1 < data.length && data[i + 1] == '<' || c == '>')
            {
                i += c == '<' ? 2 : 1;
            }
            else if (c == '<')
            {
                // Non-hex characters are dropped and an odd digit count is padded with 0, so <123>
                // gives bytes 12 30.
                StringBuilder hex = new StringBuilder();
                for (i++; i < data.length && data[i] != '>'; i++)
                {
                    if (Character.digit(data[i], 16) >= 0)
                    {
                        hex.append((char) data[i]);
                    }
                }
                i++;
                if (hex.length() % 2 != 0)
                {
                    hex.append('0');
                }
                byte[] bytes = new byte[hex.length() / 2];
                for (int k = 0; k < bytes.length; k++)
                {
                    bytes[k] = (byte) Integer.parseInt(hex.substring(2 * k, 2 * k + 2), 16);
                }
                (array != null ? array : operands).add(bytes);
            }
            else if (c == '(')
            {
                // Strings (registry, ordering) are not needed: skip them, nested parentheses and escapes included.
                int depth = 0;
                // The opening '(' itself raises depth to 1. A backslash skips the byte after it,
                // and the loop stops at the matching ')'.
                for (; i < data.length; i++)
                {
                    if (data[i] == '\\')
                    {
                        i++;
                    }
                    else if (data[i] == '(')
                    {
                        depth++;
                    }
                    else if (data[i] == ')' && --depth == 0)
                    {
                        break;
                    }
                }
                i++;
                // A placeholder keeps the other operands at their positions.
                operands.add("()");
            }
            else if (c == '[')
            {
                array = new ArrayList<>();
                i++;
            }
            else if (c == ']')
            {
                // A ']' with no open list pushes an empty list.
                operands.add(array != null ? array : new ArrayList<>());
                array = null;
                i++;
            }
            else
            {
                int start = i;
                for (i++; i < data.length && data[i] > ' ' && "/<>[](){}%".indexOf(data[i]) < 0; i++)
                {
                }
                String word = new String(data, start, i - start, java.nio.charset.StandardCharsets.ISO_8859_1);
                // Inside an array every word is kept as a string, including names and words that
                // look like operators.
                if (array != null)
                {
                    array.add(word);
                }
                else if (c == '/' || c == '-' || c == '.' || Character.isDigit(c))
                {
                    operands.add(word);
                }
                else
                {
                    // Names and numbers stay operands and any other word is an operator. The
                    // begin* operators clear the operands too, so each end* operator sees only the
                    // entries after its begin.
                    apply(word, operands);
                    operands.clear();
                }
            }
        }
    }

    private void apply(String operator, List<Object> ops)
    {
        int n = ops.size();
        switch (operator)
        {
            case "endcodespacerange":
                // Codespace length comes from the byte count of the low string.
                for (int k = 0; k + 1 < n; k += 2)
                {
                    if (ops.get(k) instanceof byte[] && ops.get(k + 1) instanceof byte[])
                    {
                        byte[] low = (byte[]) ops.get(k);
                        int high = toCode((byte[]) ops.get(k + 1));
                        codespaces.add(new PDFCmapCodespace(low.length, toCode(low), high));
                    }
                }
                break;
            case "endcidrange":
                // Triples of low code, high code and starting CID.
                for (int k = 0; k + 2 < n; k += 3)
                {
                    addRange(toCode(ops.get(k)), toCode(ops.get(k + 1)), toNumber(ops.get(k + 2)));
                }
                break;
            case "endcidchar":
                for (int k = 0; k + 1 < n; k += 2)
                {
                    int code = toCode(ops.get(k));
                    addRange(code, code, toNumber(ops.get(k + 1)));
                }
                break;
            case "endbfchar":
                for (int k = 0; k + 1 < n; k += 2)
                {
                    addUnicode(toCode(ops.get(k)), ops.get(k + 1), 0);
                }
                break;
            case "endbfrange":
                for (int k = 0; k + 2 < n; k += 3)
                {
                    int low = toCode(ops.get(k));
                    int high = toCode(ops.get(k + 1));
                    Object target = ops.get(k + 2);
                    // A target of at most 2 bytes maps consecutive codes to consecutive values:
                    // <20> <7E> <0020> becomes start 0x20, length 0x5E, value 0x20.
                    if (target instanceof byte[] && ((byte[]) target).length <= 2)
                    {
                        addRange(low, high, toCode(target));
                    }
                    else
                    {
                        // Otherwise each code low..high (unsigned) gets its own entry. A list
                        // target supplies element d; longer hex text gets d added to its last
                        // unit, so <01> <02> <00660069> gives "fi" then "fj".
                        for (int d = 0; Integer.toUnsignedLong(d) <= Integer.toUnsignedLong(high - low); d++)
                        {
                            if (target instanceof List)
                            {
                                List<?> list = (List<?>) target;
                                if (d < list.size())
                                {
                                    addUnicode(low + d, list.get(d), 0);
                                }
                            }
                            else
                            {
                                addUnicode(low + d, target, d);
                            }
                        }
                    }
                }
                break;
            case "usecmap":
                if (n > 0 && ops.get(n - 1) instanceof String)
                {
                    // The slash is dropped and the name is looked up on the class path only, so an
                    // unknown name leaves baseCmap null.
                    baseCmap = loadPredefinedCmap(((String) ops.get(n - 1)).substring(1));
                }
                break;
            case "def":
                if (n >= 2 && "/WMode".equals(ops.get(n - 2)))
                {
                    // Only WMode 0 is horizontal; any other value, including an unparsable one
                    // (-1), sets vertical.
                    setHorizontal(toNumber(ops.get(n - 1)) == 0);
                }
                else if (n >= 2 && "/CMapName".equals(ops.get(n - 2)) && ops.get(n - 1) instanceof String)
                {
                    setName(((String) ops.get(n - 1)).substring(1));
                }
                break;
            default:
                break;
        }
    }

    private void addRange(int low, int high, int value)
    {
        int length = high - low;
        // Equal codes give a SINGLE; contains compares codes as unsigned against this length.
        PDFCmapRangeType type = length == 0 ? PDFCmapRangeType.SINGLE : PDFCmapRangeType.RANGE;
        ranges.add(new PDFCmapRange(low, length, type, value));
    }

    /// Maps a code to UTF-16 text given as bytes, with delta added to its last unit; glyph names are skipped.
    ///
    private void addUnicode(int code, Object target, int delta)
    {
        if (!(target instanceof byte[]))
        {
            // Glyph-name targets (strings) and placeholders add nothing.
            return;
        }
        byte[] bytes = (byte[]) target;
        if (bytes.length <= 2)
        {
            ranges.add(new PDFCmapRange(code, 0, PDFCmapRangeType.SINGLE, toCode(bytes) + delta));
            return;
        }
        // Units are rounded up, so a trailing odd byte becomes a high byte: 00 66 69 gives units
        // 0x0066 and 0x6900.
        int units = (bytes.length + 1) / 2;
        // The range points at the index the count is about to take, so it is added before the
        // table grows.
        ranges.add(new PDFCmapRange(code, 0, PDFCmapRangeType.SEQUENCE, table.size()));
        table.add(units);
        for (int u = 0; u < units; u++)
        {
            int unit = (bytes[2 * u] & 0xff) << 8 | (2 * u + 1 < bytes.length ? bytes[2 * u + 1] & 0xff : 0);
            table.add(u == units - 1 ? unit + delta : unit);
        }
    }

    private static int toCode(Object bytes)
    {
        // Big-endian. Anything other than byte[] gives 0, and past 4 bytes the leading bytes shift
        // out.
        int code = 0;
        if (bytes instanceof byte[])
        {
            for (byte b : (byte[]) bytes)
            {
                code = (code << 8) | (b & 0xff);
            }
        }
        return code;
    }

    private static int toNumber(Object word)
    {
        try
        {
            // Parsed as a double and truncated, so "1.9" gives 1; non-strings and bad numbers give
            // -1.
            return word instanceof String ? (int) Double.parseDouble((String) word) : -1;
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }
}
