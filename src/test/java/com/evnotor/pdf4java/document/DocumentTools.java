package com.evnotor.pdf4java.document;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/// Runs the Debian tools the document tests check the output with.
public final class DocumentTools
{
    private DocumentTools()
    {
    }

    /// The output of a command; fails when it exits with an error (qpdf's 3 means warnings only).
    public static String run(String... command) throws IOException, InterruptedException
    {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output;
        try (InputStream in = process.getInputStream())
        {
            output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        int code = process.waitFor();
        if (code != 0)
            throw new AssertionError(String.join(" ", command) + " exited with " + code + ": " + output);
        return output;
    }

    public static File temp(String suffix) throws IOException
    {
        File file = File.createTempFile("doc", suffix);
        file.deleteOnExit();
        return file;
    }

    /// Whether page `page` (1-based) of the file, rendered in gray, has dark pixels in its top and
    /// bottom 40 points: the evaluation stamp's header and footer.
    public static boolean hasStamp(File pdf, int page) throws IOException, InterruptedException
    {
        File prefix = temp("");
        run("pdftoppm", "-r", "36", "-gray", "-f", "" + page, "-l", "" + page, "-singlefile", pdf.getPath(), prefix.getPath());
        File pgm = new File(prefix.getPath() + ".pgm");
        byte[] data = Files.readAllBytes(pgm.toPath());
        pgm.delete();
        // Binary PGM: "P5\n<w> <h>\n255\n" then one byte per pixel.
        String[] header = new String(data, 0, 40, StandardCharsets.ISO_8859_1).split("\\s+", 5);
        int width = Integer.parseInt(header[1]), height = Integer.parseInt(header[2]);
        int offset = data.length - width * height;
        return darkRows(data, offset, width, 0, 20) && darkRows(data, offset, width, height - 20, height);
    }

    private static boolean darkRows(byte[] data, int offset, int width, int from, int to)
    {
        for (int i = offset + from * width; i < offset + to * width; i++)
            if ((data[i] & 0xFF) < 128)
                return true;
        return false;
    }

    /// A PDF file of the given objects, numbered from 1; object 1 is the catalog. A content stream
    /// is written as "stream:" followed by its data.
    public static File rawPdf(String... objects) throws IOException
    {
        StringBuilder pdf = new StringBuilder("%PDF-1.5\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++)
        {
            offsets[i] = pdf.length();
            String object = objects[i];
            if (object.startsWith("stream:"))
                object = "<< /Length " + (object.length() - 7) + " >>\nstream\n" + object.substring(7) + "\nendstream";
            pdf.append(i + 1).append(" 0 obj\n").append(object).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets)
            pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        File file = temp(".pdf");
        Files.write(file.toPath(), pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
        return file;
    }
}
