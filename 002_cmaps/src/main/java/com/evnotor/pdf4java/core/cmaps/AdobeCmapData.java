package com.evnotor.pdf4java.core.cmaps;

import com.evnotor.pdf4java.core.encodings.PDFCmapRange;
import com.evnotor.pdf4java.core.encodings.PDFCmapRangeType;
import com.evnotor.pdf4java.core.encodings.PDFSystemCmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/// The data of the tables this package lacks, read at run time from the Adobe CMap resources
/// (org/apache/fontbox/cmap) by PDFSystemCmap's parser and put into the packed rows
/// {start, length << 2 | type, value} and the value lists that the builders read.
class AdobeCmapData
{
    private static final Map<String, TreeMap<Integer, int[]>> codes = new HashMap<>();
    private static final Map<String, PDFSystemCmap> resources = new HashMap<>();

    /// Gets the parsed Adobe resource of a CMap, read once.
    ///
    private static synchronized PDFSystemCmap resource(String name)
    {
        return resources.computeIfAbsent(name, PDFSystemCmap::loadPredefinedCmap);
    }

    /// Gets each code of a CMap (unsigned order) with its value: {cid}, or the UTF-16 units it maps to.
    ///
    private static synchronized TreeMap<Integer, int[]> codes(String name)
    {
        TreeMap<Integer, int[]> map = codes.get(name);
        if (map == null)
        {
            PDFSystemCmap cmap = resource(name);
            map = new TreeMap<>(Integer::compareUnsigned);
            for (PDFCmapRange range : cmap.getRanges())
            {
                for (int d = 0; d <= range.getLength(); d++)
                {
                    int code = range.getStart() + d;
                    boolean units = range.getType() == PDFCmapRangeType.SEQUENCE;
                    map.put(code, units ? cmap.getUnicode(code).chars().toArray() : new int[] {cmap.getCID(code)});
                }
            }
            codes.put(name, map);
        }
        return map;
    }

    /// Builds the named CMap with the resource's writing mode and codespaces, the given rows and values.
    ///
    static PDFSystemCmap build(String name, int[][][] chunks, int[]... values)
    {
        PDFSystemCmap resource = resource(name);
        PDFSystemCmap cmap = new PDFSystemCmap();
        cmap.setName(name);
        cmap.setHorizontal(resource.isHorizontal());
        cmap.getCodespaces().addAll(resource.getCodespaces());
        for (int[][] chunk : chunks)
        {
            for (int[] row : chunk)
            {
                cmap.getRanges().add(new PDFCmapRange(row[0], (row[1] >> 2) & 0xffff,
                        PDFCmapRangeType.fromValue(row[1] & 3), row[2]));
            }
        }
        for (int[] list : values)
        {
            for (int value : list)
            {
                cmap.getTable().add(value);
            }
        }
        return cmap;
    }

    /// Builds the named CMap from the present chunks and the rows of the codes they leave out.
    ///
    static PDFSystemCmap complete(String name, int[][]... present)
    {
        int[][][] chunks = Arrays.copyOf(present, present.length + 1);
        chunks[present.length] = rows(name, 0, 0xFFFFFFFF, end(present), present);
        return build(name, chunks, values(name, 0, chunks));
    }

    /// Gets the rows of the codes first..last (unsigned) that no row of the present chunks holds: runs of
    /// consecutive values are type 1, a lone code type 0, neighbouring lone codes one type-2 run whose table
    /// values start at tableBase, and a code mapped to several units type 3, whose count and units follow.
    static int[][] rows(String name, int first, int last, int tableBase, int[][]... present)
    {
        int[][] rows = pack(name, first, last, tableBase, 0, present);
        return pack(name, first, last, tableBase, Math.max(tableBase, end(rows)), present);
    }

    /// Gets the rows of the codes first..last with their sequences from sequenceBase on and their type-2
    /// values ending where those of next begin.
    static int[][] rowsBefore(String name, int first, int last, int sequenceBase, int[][] next)
    {
        int begin = end(next);
        for (int[] row : next)
        {
            begin = (row[1] & 3) == 2 ? Math.min(begin, row[2]) : begin;
        }
        int count = end(pack(name, first, last, 0, sequenceBase));
        return pack(name, first, last, begin - count, sequenceBase);
    }

    private static int[][] pack(String name, int first, int last, int tableBase, int sequenceBase,
            int[][]... present)
    {
        List<int[]> rows = new ArrayList<>();
        List<Map.Entry<Integer, int[]>> list = new ArrayList<>(
                codes(name).subMap(first, true, last, true).entrySet());
        Set<Integer> held = new HashSet<>();
        for (int[][] chunk : present)
        {
            for (int[] row : chunk)
            {
                for (int d = 0; d <= row[1] >> 2; d++)
                {
                    held.add(row[0] + d);
                }
            }
        }
        list.removeIf(entry -> held.contains(entry.getKey()));
        for (int i = 0; i < list.size(); )
        {
            int code = list.get(i).getKey();
            int[] value = list.get(i).getValue();
            int j = i;
            if (value.length != 1)
            {
                rows.add(new int[] {code, 3, sequenceBase});
                sequenceBase += value.length + 1;
            }
            else if (follows(list, i, true))
            {
                while (follows(list, j, true))
                {
                    j++;
                }
                rows.add(new int[] {code, (j - i) << 2 | 1, value[0]});
            }
            else
            {
                while (follows(list, j, false) && !follows(list, j + 1, true))
                {
                    j++;
                }
                rows.add(j == i ? new int[] {code, 0, value[0]} : new int[] {code, (j - i) << 2 | 2, tableBase});
                tableBase += j == i ? 0 : j - i + 1;
            }
            i = j + 1;
        }
        return rows.toArray(new int[0][]);
    }

    /// Gets whether the entry after i holds the next code with one unit and, if consecutive, the next value.
    ///
    private static boolean follows(List<Map.Entry<Integer, int[]>> list, int i, boolean consecutive)
    {
        if (i + 1 >= list.size() || list.get(i + 1).getKey() != list.get(i).getKey() + 1
                || list.get(i).getValue().length != 1 || list.get(i + 1).getValue().length != 1)
        {
            return false;
        }
        return !consecutive || list.get(i + 1).getValue()[0] == list.get(i).getValue()[0] + 1;
    }

    /// Gets the table from position from on with the values of the chunks' type-2 codes and the counts and
    /// units of their type-3 codes.
    static int[] values(String name, int from, int[][]... chunks)
    {
        List<Integer> values = new ArrayList<>();
        for (int[][] chunk : chunks)
        {
            for (int[] row : chunk)
            {
                int type = row[1] & 3;
                for (int d = 0; type == 2 && d <= row[1] >> 2; d++)
                {
                    int[] value = codes(name).get(row[0] + d);
                    set(values, row[2] + d - from, value != null ? value[0] : 0);
                }
                int[] units = codes(name).getOrDefault(row[0], new int[0]);
                for (int i = 0; type == 3 && i <= units.length; i++)
                {
                    set(values, row[2] + i - from, i == 0 ? units.length : units[i - 1]);
                }
            }
        }
        return values.stream().mapToInt(Integer::intValue).toArray();
    }

    private static void set(List<Integer> values, int at, int value)
    {
        while (values.size() <= at)
        {
            values.add(0);
        }
        values.set(at, value);
    }

    /// Gets the table position after the last value the chunks' type-2 rows use.
    ///
    static int end(int[][]... chunks)
    {
        int end = 0;
        for (int[][] chunk : chunks)
        {
            for (int[] row : chunk)
            {
                end = (row[1] & 3) == 2 ? Math.max(end, row[2] + (row[1] >> 2) + 1) : end;
            }
        }
        return end;
    }
}
