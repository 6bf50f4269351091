/*
 * Writes loaded files back out and checks the results with qpdf and by reopening them. Full saves
 * go through saveFull, which readies any security handler with a fixed id. Incremental saves
 * append to the source stream, and page-by-page sessions pair initSave with endSave. Each save
 * takes the next value of a shared session counter, and the tests also check that encryption
 * settings and library-internal entries come out as expected.
 */
package com.evnotor.pdf4java.core;

import com.evnotor.pdf4java.PDFFixedDocumentFeatures;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosString;
import com.evnotor.pdf4java.core.cos.internal.IntegerCosNumber;
import com.evnotor.pdf4java.core.cos.internal.PDFCustomCosNames;
import com.evnotor.pdf4java.core.exceptions.PDFInvalidPasswordException;
import com.evnotor.pdf4java.core.io.MemoryStream;
import com.evnotor.pdf4java.core.security.PDFAesSecurityHandler;
import com.evnotor.pdf4java.core.security.PDFRc4SecurityHandler;
import com.evnotor.pdf4java.core.security.PDFSecurityHandler;
import com.evnotor.pdf4java.core.security.PDFStandardSecurityHandler;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/// Jobs 3 and 4: full and incremental saves, and encryption on save.
public class PDFFileSaveTest
{
    /**
     * Sixteen ASCII bytes used as both file ids of every full save.
     */
    private static final byte[] ID = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    /// Each save is a write session of its own id.
    private static int sessionId = 1;

    /**
     * The handler gets the document id before init(false), so it is set before init runs; the same
     * ID is then passed to saveFullFile as both file ids.
     */
    private static byte[] saveFull(PDFFile file, PDFSecurityHandler handler, boolean objectStreams)
    {
        if (handler != null)
        {
            handler.setDocumentID(ID);
            handler.init(false);
        }
        MemoryStream out = new MemoryStream();
        file.saveFullFile(out, ID, ID, handler, objectStreams, sessionId++);
        return out.toArray();
    }

    /**
     * Success means exit code 0 and qpdf's clean-check message, both searched in qpdfShow's
     * combined text.
     */
    private static void assertQpdfChecks(byte[] data, String password) throws Exception
    {
        String result = CoreSamples.qpdfShow(data, "--check", "--password=" + password);
        assertTrue(result, result.startsWith("0\n") && result.contains("No syntax or stream encoding errors"));
    }

    /**
     * Reopens the bytes with password and reads /Title, giving "" if absent.
     */
    private static String title(byte[] data, String password)
    {
        return new PDFFile(CoreSamples.stream(data), password).getCosDocumentInformation().getAsString(PDFCosNames.Title, "");
    }

    @Test
    public void fullRewriteOfALoadedFile() throws Exception
    {
        for (boolean objectStreams : new boolean[] { false, true })
        {
            byte[] data = saveFull(new PDFFile(CoreSamples.stream(CoreSamples.threePages(0)), null, null), null, objectStreams);
            assertQpdfChecks(data, "");
            // Output with object streams must declare 1.5 and output without them 1.4.
            assertEquals(objectStreams ? "%PDF-1.5" : "%PDF-1.4", new String(data, 0, 8, StandardCharsets.US_ASCII));
            PDFFile file = new PDFFile(CoreSamples.stream(data));
            assertEquals(3, file.getPageCount());
            assertEquals("Core test", title(data, null));
            assertEquals(CoreSamples.XMP, file.extractXmpMetadata());
        }
    }

    @Test
    public void incrementalUpdateOfClassicAndXrefStreamFiles() throws Exception
    {
        byte[] plain = CoreSamples.threePages(0);
        // Covers a classic table, object streams with an xref stream, 128-bit RC4, and 256-bit
        // AES, all with user u and owner o.
        byte[][] sources = {
            plain,
            CoreSamples.qpdf(plain, "--object-streams=generate"),
            CoreSamples.qpdf(plain, "--object-streams=generate", "--encrypt", "u", "o", "128", "--use-aes=n"),
            CoreSamples.qpdf(plain, "--object-streams=generate", "--encrypt", "u", "o", "256"),
        };
        for (byte[] source : sources)
        {
            MemoryStream s = CoreSamples.stream(source);
            PDFFile file = new PDFFile(s, "u", new PDFFixedDocumentFeatures());
            file.getCosDocumentInformation().put(PDFCosNames.Title, new PDFCosString("Changed"));
            // The update is appended to the same stream s, keeps the source's ids and handler, and
            // numbers new objects from the current xref size.
            file.saveIncrementalFile(s, file.getCosFile().getFileId(0), file.getCosFile().getFileId(1),
                    file.getSecurityHandler(), file.getCosFile().getXrefSize());
            byte[] data = s.toArray();
            // The original bytes must stay an exact prefix, since the update only appends.
            assertArrayEquals(source, Arrays.copyOf(data, source.length));
            assertQpdfChecks(data, "u");
            assertEquals("Changed", title(data, "u"));
            // The owner password must also open the updated file.
            assertEquals(3, new PDFFile(CoreSamples.stream(data), "o").getPageCount());
        }
    }

    @Test
    public void incrementalUpdateOfAFileOpenedWithoutFeatures() throws Exception
    {
        MemoryStream s = CoreSamples.stream(CoreSamples.threePages(0));
        PDFFile file = new PDFFile(s);
        file.getCosDocumentInformation().put(PDFCosNames.Title, new PDFCosString("Changed"));
        // an entry that is never written, put after the change, leaves it to be saved
        file.getCosDocumentInformation().put(PDFCustomCosNames.SessionID, new IntegerCosNumber(1));
        file.saveIncrementalFile(s, file.getCosFile().getFileId(0), file.getCosFile().getFileId(1), null, file.getCosFile().getXrefSize());
        assertQpdfChecks(s.toArray(), "");
        assertEquals("Changed", title(s.toArray(), null));
        assertEquals(3, new PDFFile(CoreSamples.stream(s.toArray())).getPageCount());
    }

    @Test
    public void pageByPageSessionsOfAnXrefStreamFile() throws Exception
    {
        byte[] source = CoreSamples.qpdf(CoreSamples.threePages(0), "--object-streams=generate", "--encrypt", "u", "o", "128", "--use-aes=n");
        // full: initSave from object 1, then endSave; no previous section
        PDFFile file = new PDFFile(CoreSamples.stream(source), "u", new PDFFixedDocumentFeatures());
        // Every reference is resolved before the full session, which starts at object 1 with no
        // handler.
        file.getCosFile().resolveAllReferences();
        MemoryStream out = new MemoryStream();
        // initSave's result is passed to endSave; no handler means the output is unencrypted, so
        // it is checked with an empty password.
        file.endSave(file.initSave(out, null, 1, sessionId++), ID, ID);
        assertQpdfChecks(out.toArray(), "");
        assertFalse(new String(out.toArray(), StandardCharsets.ISO_8859_1).contains("/Prev"));
        // incremental: initSave from the first free number
        MemoryStream s = CoreSamples.stream(source);
        file = new PDFFile(s, "u", new PDFFixedDocumentFeatures());
        file.getCosDocumentInformation().put(PDFCosNames.Title, new PDFCosString("Paged"));
        // Reuses the loaded handler and ids so the appended section matches the source's
        // encryption.
        file.endSave(file.initSave(s, file.getSecurityHandler(), file.getCosFile().getXrefSize(), sessionId++),
                file.getCosFile().getFileId(0), file.getCosFile().getFileId(1));
        assertQpdfChecks(s.toArray(), "u");
        assertEquals("Paged", title(s.toArray(), "o"));
    }

    @Test
    public void encryptsOnSaveWithPermissions() throws Exception
    {
        PDFStandardSecurityHandler[] handlers = { new PDFRc4SecurityHandler(), new PDFRc4SecurityHandler(),
            new PDFAesSecurityHandler(), new PDFAesSecurityHandler() };
        int[] keySizes = { 40, 128, 128, 256 };
        // The text qpdf prints for each handler and key size, matched by index with handlers and
        // keySizes.
        String[] shown = { "R = 2", "R = 3", "AESv2", "AESv3" };
        for (int i = 0; i < handlers.length; i++)
        {
            PDFStandardSecurityHandler h = handlers[i];
            h.setKeySize(keySizes[i]);
            h.setUserPassword("uu");
            h.setOwnerPassword("oo");
            // Printing and content extraction are denied, while annotation changes stay allowed,
            // and qpdf must report exactly that.
            h.setEnablePrint(false);
            h.setEnableContentExtraction(false);
            // Only the 256-bit AES case is written with object streams.
            byte[] data = saveFull(new PDFFile(CoreSamples.stream(CoreSamples.threePages(0)), null, null), h, i == 3);
            String name = shown[i];
            assertQpdfChecks(data, "uu");
            String info = CoreSamples.qpdfShow(data, "--show-encryption", "--password=oo");
            assertTrue(name + info, info.contains(name) && info.contains("Supplied password is owner password")
                    && info.contains("print low resolution: not allowed") && info.contains("extract for any purpose: not allowed")
                    && info.contains("modify annotations: allowed"));
            // The key size read back from the file must equal the one requested.
            assertEquals(name, keySizes[i], PDFFile.getPDFFileEncryptionInfo(CoreSamples.stream(data)).getKeySize());
            assertEquals(name, "Core test", title(data, "uu"));
            assertEquals(name, "Core test", title(data, "oo"));
            // A wrong password must raise PDFInvalidPasswordException; returning normally fails
            // the test.
            try
            {
                title(data, "u");
                fail(name);
            }
            catch (PDFInvalidPasswordException expected)
            {
            }
        }
    }

    @Test
    public void metadataStaysInClearWhenEncryptMetadataIsFalse() throws Exception
    {
        PDFStandardSecurityHandler[] handlers = { new PDFRc4SecurityHandler(), new PDFAesSecurityHandler(), new PDFAesSecurityHandler() };
        int[] keySizes = { 128, 128, 256 };
        for (int i = 0; i < handlers.length; i++)
        {
            handlers[i].setKeySize(keySizes[i]);
            // With metadata left unencrypted, the XMP packet must appear verbatim in the raw bytes
            // while the rest stays encrypted.
            handlers[i].setEncryptMetadata(false);
            handlers[i].setUserPassword("uu");
            byte[] data = saveFull(new PDFFile(CoreSamples.stream(CoreSamples.threePages(0)), null, null), handlers[i], false);
            assertTrue(new String(data, StandardCharsets.ISO_8859_1).contains(CoreSamples.XMP));
            assertQpdfChecks(data, "uu");
            PDFFile file = new PDFFile(CoreSamples.stream(data), "uu");
            assertEquals(CoreSamples.XMP, file.extractXmpMetadata());
            assertEquals("Core test", title(data, "uu"));
        }
    }

    @Test
    public void libraryInternalEntriesAreNeverWritten() throws Exception
    {
        PDFFile file = new PDFFile(CoreSamples.stream(CoreSamples.threePages(0)), null, null);
        // SessionID and Visited are library-internal names; their values are unique markers to
        // search for in the output.
        file.getDocumentCatalog().put(PDFCustomCosNames.SessionID, new IntegerCosNumber(424242));
        PDFCosDictionary page = (PDFCosDictionary) file.getDocumentCatalog().getAsCosDictionary(PDFCosNames.Pages, null);
        page.put(PDFCustomCosNames.Visited, new PDFCosString("internal"));
        for (boolean objectStreams : new boolean[] { false, true })
        {
            byte[] data = saveFull(file, null, objectStreams);
            assertQpdfChecks(data, "");
            // Output with object streams is expanded and uncompressed by qpdf first, so the
            // markers would show as plain text if written.
            String text = new String(objectStreams ? CoreSamples.qpdf(data, "--object-streams=disable", "--stream-data=uncompress") : data,
                    StandardCharsets.ISO_8859_1);
            assertFalse(text.contains("424242"));
            assertFalse(text.contains("internal"));
        }
    }
}
