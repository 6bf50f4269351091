/*
 * Checks three rules that PDF signing rests on, using the SignatureJobsTest helpers to build and
 * save signatures and pdfsig to verify them. A ByteRangeStream is read in small pieces to show
 * that it joins only the listed ranges and keeps its position across reads and after a seek. Two
 * saved signatures are compared by the digest pdfsig reports: one signed with only an EC key, and
 * one signed through an RSA calculator set by the caller. A document time stamp aimed at a port
 * with no server must make the save throw PDFException.
 */
package com.evnotor.pdf4java.digitalsignatures;

import static com.evnotor.pdf4java.digitalsignatures.SignatureJobsTest.save;
import static com.evnotor.pdf4java.digitalsignatures.SignatureJobsTest.selfSigned;
import static com.evnotor.pdf4java.digitalsignatures.SignatureJobsTest.signature;
import static com.evnotor.pdf4java.document.DocumentTools.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evnotor.pdf4java.core.exceptions.PDFException;
import com.evnotor.pdf4java.core.io.MemoryStream;
import com.evnotor.pdf4java.digitalsignatures.io.ByteRangeStream;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

/// The rules signing rests on: the byte ranges read, the signer chosen.
public class SignatureRulesTest
{
    @Test
    public void byteRangeStreamReadsOnlyTheRangesAcrossReads()
    {
        byte[] data = "0123456789".getBytes(StandardCharsets.ISO_8859_1);
        // The array holds offset and length pairs, so bytes 0 to 2 give "012" and bytes 7 to 9
        // give "789". The stream's length is therefore 3 + 3 = 6, and bytes 3 to 6 are never read.
        ByteRangeStream ranges = new ByteRangeStream(new MemoryStream(data), new long[] { 0, 3, 7, 3 });
        assertEquals(6, ranges.getLength());
        // Small reads cross from the first range into the second.
        byte[] buffer = new byte[6];
        assertEquals(2, ranges.read(buffer, 0, 2));
        // The first read returned "01". This read starts at logical position 2, takes "2" from the
        // first range and "789" from the second, and returns all four bytes in one call.
        assertEquals(4, ranges.read(buffer, 2, 4));
        assertEquals("012789", new String(buffer, StandardCharsets.ISO_8859_1));
        // Once all six bytes are consumed, a read returns 0 rather than -1.
        assertEquals(0, ranges.read(buffer, 0, 6));
        // Position 4 is counted over the joined ranges, so it lands on '8'. The next read then
        // returns only "89", although six bytes are asked for.
        ranges.setPosition(4);
        assertEquals(2, ranges.read(buffer, 0, 6));
        assertEquals('8', buffer[0]);
    }

    @Test
    public void signerFollowsTheKeyOrTheCalculator() throws Exception
    {
        // Only the EC key decides the signer here, and pdfsig must report the signature as valid
        // with SHA-256 as its digest.
        String report = run("pdfsig", save(signature(selfSigned("EC"))).getPath());
        assertTrue(report, report.contains("Signature is Valid.") && report.contains("SHA-256"));

        // A calculator set by the caller signs instead of the key: its digest is the one used.
        KeyStore.PrivateKeyEntry certificate = selfSigned("RSA");
        PDFCmsDigitalSignature signature = signature(certificate);
        // SHA512withRSA differs from the SHA-256 seen above, so SHA-512 in the report shows that
        // the calculator signed rather than the key.
        signature.setSignatureCalculator(new JcaContentSignerBuilder("SHA512withRSA").build(certificate.getPrivateKey()));
        report = run("pdfsig", save(signature).getPath());
        assertTrue(report, report.contains("Signature is Valid.") && report.contains("SHA-512"));
    }

    @Test(expected = PDFException.class)
    public void timeStampWithoutAnAuthorityFailsTheSave() throws Exception
    {
        int port;
        // Port 0 lets the system pick a free port. The socket is closed when the try block ends,
        // so the URL most likely points at a port where nothing listens.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        PDFDocumentTimeStamp stamp = new PDFDocumentTimeStamp();
        stamp.setTimeStampServerUrl("http://localhost:" + port + "/");
        // With no time-stamp authority answering, the save must throw PDFException, which the
        // expected attribute of the test accepts.
        save(stamp);
    }
}
