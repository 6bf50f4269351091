package com.evnotor.pdf4java.graphics.fonts.truetype.internal;

import com.evnotor.pdf4java.core.io.MemoryStream;
import com.evnotor.pdf4java.core.io.Stream;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import static com.evnotor.pdf4java.graphics.fonts.truetype.internal.OtfTable.s32;
import static com.evnotor.pdf4java.graphics.fonts.truetype.internal.OtfTable.u16;

/// Finds the font files installed on the system.
public class SystemFontLocator
{
    /// The tables loaded to draw text with a TrueType font: cmap, head, hhea, hmtx, maxp, name,
    /// OS/2, post, glyf, loca, cvt, fpgm, prep, kern, and GSUB and GDEF for complex text.
    public static int[] RequiredTableTags =
    {
        0x636D6170, 0x68656164, 0x68686561, 0x686D7478, 0x6D617870, 0x6E616D65, 0x4F532F32,
        0x706F7374, 0x676C7966, 0x6C6F6361, 0x63767420, 0x6670676D, 0x70726570, 0x6B65726E,
        0x47535542, 0x47444546
    };

    /// The folders searched, and the metric-compatible families that stand in for the usual
    /// Windows ones.
    private static final String[] FONT_FOLDERS = { "/usr/share/fonts", "/usr/local/share/fonts", System.getProperty("user.home") + "/.fonts",
        System.getenv("WINDIR") + "/Fonts", "/Library/Fonts", "/System/Library/Fonts" };

    private static final String[][] ALIASES = { { "arial", "liberation sans" }, { "helvetica", "liberation sans" },
        { "times new roman", "liberation serif" }, { "courier new", "liberation mono" } };

    private SystemFontLocator()
    {
    }

    /// Returns the data of the installed font of the family and style (0 regular, 1 bold,
    /// 2 italic, 3 bold italic), or null.
    public static Stream getMatchedFontData(String family, int style)
    {
        String wanted = family.toLowerCase(Locale.ROOT);
        // the files with their families, read once in the first pass for both
        ArrayList<Path> files = new ArrayList<>();
        ArrayList<String> families = new ArrayList<>();
        for (String folder : FONT_FOLDERS)
        {
            for (Path file : fontFiles(folder))
            {
                files.add(file);
                families.add(familyOf(file, style));
                Stream data = wanted.equals(families.get(families.size() - 1)) ? read(file) : null;
                if (data != null)
                {
                    return data;
                }
            }
        }
        // second pass: the stand-in family
        for (String[] alias : ALIASES)
        {
            wanted = alias[0].equals(wanted) ? alias[1] : wanted;
        }
        for (int i = 0; i < files.size(); i++)
        {
            Stream data = wanted.equals(families.get(i)) ? read(files.get(i)) : null;
            if (data != null)
            {
                return data;
            }
        }
        return null;
    }

    /// Returns the data of a font file, or null when it cannot be read.
    private static Stream read(Path file)
    {
        try
        {
            return new MemoryStream(Files.readAllBytes(file));
        }
        catch (IOException e)
        {
            // unreadable: go on with the next file
            return null;
        }
    }

    private static List<Path> fontFiles(String folder)
    {
        Path root = Paths.get(folder);
        if (!Files.isDirectory(root))
        {
            return List.of();
        }
        try (java.util.stream.Stream<Path> files = Files.walk(root, 6))
        {
            return files.filter(p -> p.toString().toLowerCase(Locale.ROOT).matches(".*\\.(ttf|otf)")).sorted().collect(Collectors.toList());
        }
        catch (IOException | RuntimeException e)
        {
            return List.of();
        }
    }

    /// Returns the family name (lower case) of a font file when its style bits are style, else
    /// null; only the table directory, head and name are read.
    private static String familyOf(Path file, int style)
    {
        try (RandomAccessFile f = new RandomAccessFile(file.toFile(), "r"))
        {
            byte[] header = new byte[12];
            f.readFully(header);
            byte[] records = new byte[16 * u16(header, 4)];
            f.readFully(records);
            byte[] head = null, name = null;
            for (int r = 0; r < records.length; r += 16)
            {
                int tag = s32(records, r);
                if (tag == OtfStreamParser.HEAD || tag == OtfStreamParser.NAME)
                {
                    byte[] data = new byte[Math.min(s32(records, r + 12), 1 << 20)];
                    f.seek(s32(records, r + 8) & 0xFFFFFFFFL);
                    f.readFully(data);
                    head = tag == OtfStreamParser.HEAD ? data : head;
                    name = tag == OtfStreamParser.NAME ? data : name;
                }
            }
            if (head == null || name == null || (u16(head, 44) & 3) != style)
            {
                return null;
            }
            String family = OtfStreamParser.readName(name, 1);
            return family != null ? family.toLowerCase(Locale.ROOT) : null;
        }
        catch (IOException | RuntimeException e)
        {
            // not a font file this reader knows
        }
        return null;
    }
}
