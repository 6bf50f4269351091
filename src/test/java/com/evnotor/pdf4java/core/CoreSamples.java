/*
 * Builds the PDF inputs of the core tests as Latin-1 bytes and runs the qpdf command-line tool on
 * them. threePages fixes the object set and passes it to build, which numbers objects from 1 and
 * writes a classic xref table from their offsets. qpdf converts bytes through temporary files, and
 * qpdfShow returns the tool's exit code and output for assertions.
 */
package com.evnotor.pdf4java.core;

import com.evnotor.pdf4java.core.io.MemoryStream;
import com.evnotor.pdf4java.core.io.Stream;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/// Input files of the core tests, made in code (and with Debian's qpdf).
final class CoreSamples
{
    /**
     * Tests compare this string whole: after extraction, after full saves, and in the clear when
     * metadata is not encrypted.
     */
    static final String XMP = "<?xpacket begin=\"\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?><x:xmpmeta xmlns:x=\"adobe:ns:meta/\"/><?xpacket end=\"w\"?>";

    /// A 3-page file with document information, XMP, an outline, a named destination, a JavaScript
    /// block and an attachment, an optional-content group on page 3; every xref offset is moved by shift.
    static byte[] threePages(int shift)
    {
        String content = "BT /F1 24 Tf 72 720 Td (Hello) Tj ET";
        // Objects are numbered by position: object 7 is the information dictionary that build's
        // trailer names, 18 is the root's indirect /Rotate 270, and 19 is the indirect /Length 5
        // of the attachment stream.
        return build(shift, "xref\n0 ",
                "<< /Type /Catalog /Pages 2 0 R /Outlines 8 0 R /Names 10 0 R /Metadata 17 0 R >>",
                "<< /Type /Pages /Kids [3 0 R 4 0 R 5 0 R] /Count 3 /MediaBox [0 0 612 792] /Rotate 18 0 R >>",
                "<< /Type /Page /Parent 2 0 R /Contents 6 0 R /Resources << /Font << /F1 << /Type /Font /Subtype /Type1 /BaseFont /Helvetica >> >> >> >>",
                "<< /Type /Page /Parent 2 0 R /Rotate 90 /CropBox [10 10 500 700] >>",
                "<< /Type /Page /Parent 2 0 R /Resources << /Properties << /oc1 20 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Title (Core test) /Author (Tester) >>",
                "<< /Type /Outlines /First 9 0 R /Last 9 0 R /Count 1 >>",
                "<< /Title (Chapter 1) /Parent 8 0 R /Dest [4 0 R /Fit] >>",
                "<< /Dests 11 0 R /JavaScript 12 0 R /EmbeddedFiles 14 0 R >>",
                "<< /Names [(intro) [3 0 R /XYZ 0 792 0]] >>",
                "<< /Names [(js1) 13 0 R] >>",
                "<< /S /JavaScript /JS (app.alert\\('hi'\\);) >>",
                "<< /Names [(a.txt) 15 0 R] >>",
                "<< /Type /Filespec /F (a.txt) /EF << /F 16 0 R >> >>",
                "<< /Type /EmbeddedFile /Length 19 0 R >>\nstream\nhello\nendstream",
                "<< /Type /Metadata /Subtype /XML /Length " + XMP.length() + " >>\nstream\n" + XMP + "\nendstream",
                "270",
                "5",
                "<< /Type /OCG /Name (Layer 1) >>");
    }

    /// A file of the given objects (numbered from 1) with a classic xref table whose offsets are
    /// moved by shift and whose section starts with xrefHead.
    static byte[] build(int shift, String xrefHead, String... objects)
    {
        // Offsets are taken from the char count, which equals the byte count because each char
        // becomes one Latin-1 byte.
        StringBuilder sb = new StringBuilder("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++)
        {
            offsets.add(sb.length());
            sb.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        // The section covers objects 0 to n, hence objects.length + 1 entries, starting with the
        // free entry for object 0.
        sb.append(xrefHead).append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets)
        {
            // Each entry is 20 bytes; with shift 3, offset 15 is written as 0000000018, while
            // startxref still holds the real table position.
            sb.append(String.format("%010d 00000 n \n", offset + shift));
        }
        // The trailer always names object 1 as the catalog and object 7 as the information
        // dictionary.
        sb.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R /Info 7 0 R /ID [<00112233445566778899AABBCCDDEEFF> <00112233445566778899AABBCCDDEEFF>] >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /// Runs `qpdf ARGS in.pdf out.pdf` (or `qpdf ARGS -- in.pdf out.pdf` after --encrypt) and returns out.pdf.
    static byte[] qpdf(byte[] input, String... args) throws Exception
    {
        File in = File.createTempFile("core", ".pdf");
        File out = File.createTempFile("core", ".pdf");
        try
        {
            Files.write(in.toPath(), input);
            // Lets qpdf accept weak-encryption requests such as 128-bit RC4 with --use-aes=n.
            List<String> cmd = new ArrayList<>(List.of("qpdf", "--allow-weak-crypto"));
            cmd.addAll(List.of(args));
            // --encrypt takes a list of options ended by --, so the marker goes before the file
            // names.
            if (cmd.contains("--encrypt"))
            {
                cmd.add("--");
            }
            cmd.add(in.getPath());
            cmd.add(out.getPath());
            // Merged stderr is read in full before waitFor, so a full pipe cannot stall the
            // process.
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // Exit codes 0 to 3 pass; higher ones fail with the command and output.
            if (p.waitFor() > 3)
            {
                throw new AssertionError(String.join(" ", cmd) + ": " + text);
            }
            return Files.readAllBytes(out.toPath());
        }
        finally
        {
            in.delete();
            out.delete();
        }
    }

    /// Runs qpdf with args on a file holding data; returns its output and exit code as "CODE\nOUTPUT".
    static String qpdfShow(byte[] data, String... args) throws Exception
    {
        File in = File.createTempFile("core", ".pdf");
        try
        {
            Files.write(in.toPath(), data);
            // No output file is given, so qpdf only reports on the input.
            List<String> cmd = new ArrayList<>(List.of("qpdf"));
            cmd.addAll(List.of(args));
            cmd.add(in.getPath());
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return p.waitFor() + "\n" + text;
        }
        finally
        {
            in.delete();
        }
    }

    static MemoryStream stream(byte[] data)
    {
        MemoryStream s = new MemoryStream();
        s.write(data, 0, data.length);
        s.setPosition(0);
        return s;
    }

    static byte[] bytes(Stream s)
    {
        // Throws ClassCastException for any Stream that is not a MemoryStream.
        return ((MemoryStream) s).toArray();
    }
}
