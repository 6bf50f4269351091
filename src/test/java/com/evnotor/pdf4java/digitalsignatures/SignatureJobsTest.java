/*
 * Exercises signing as a caller would: a document with a signature field is saved, and the written
 * bytes are checked. Each test checks its file one or more ways: Bouncy Castle over the bytes
 * outside the /ByteRange gap, a comparison of a time-stamp token's message imprint with a digest
 * of those bytes, or the pdfsig command run through run. The helpers build the pieces: a throwaway
 * key and self-signed certificate, a one-page document signed during save, a configured CMS
 * signature, and a detached CMS computed outside the library. The tests cover CMS, unsigned,
 * document time-stamp, custom and computed signatures.
 */
package com.evnotor.pdf4java.digitalsignatures;

import static com.evnotor.pdf4java.document.DocumentTools.run;
import static com.evnotor.pdf4java.document.DocumentTools.temp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evnotor.pdf4java.PDFFixedDocument;
import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.core.io.FileMode;
import com.evnotor.pdf4java.core.io.FileStream;
import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.forms.PDFSignatureField;
import com.evnotor.pdf4java.graphics.PDFStandardRectangle;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

/// The job of the signatures area, tried as a user would: sign on save, then verify.
public class SignatureJobsTest
{
    /// A new key of the algorithm ("RSA", "EC") with a self-signed certificate, as a key store entry.
    static KeyStore.PrivateKeyEntry selfSigned(String algorithm) throws Exception
    {
        KeyPair pair = KeyPairGenerator.getInstance(algorithm).generateKeyPair();
        X500Name subject = new X500Name("CN=Test Signer");
        long now = System.currentTimeMillis();
        // The certificate is valid from one day (86400000 ms) before to one day after now, so it
        // is valid when the test runs. Issuer and subject are the same name, with serial 1.
        X509CertificateHolder holder = new JcaX509v3CertificateBuilder(subject, BigInteger.ONE, new Date(now - 86400000L),
            new Date(now + 86400000L), subject, pair.getPublic())
            .build(new JcaContentSignerBuilder(algorithm.equals("EC") ? "SHA256withECDSA" : "SHA256withRSA").build(pair.getPrivate()));
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(holder);
        return new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[] { certificate });
    }

    /// A new document with a signature field on its page, signed on save with the signature.
    static File save(PDFBaseDigitalSignature signature) throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument();
        PDFPage page = document.getPages().add();
        PDFSignatureField field = new PDFSignatureField("Signature1");
        field.getWidgets().get(0).setPDFRectangle(new PDFStandardRectangle(50, 600, 250, 650));
        page.getFields().add(field);
        // Only the signature object is attached here; the signing itself happens inside
        // document.save.
        field.setSignature(signature);
        File file = temp(".pdf");
        document.save(file.getPath());
        return file;
    }

    static PDFCmsDigitalSignature signature(KeyStore.PrivateKeyEntry certificate)
    {
        PDFCmsDigitalSignature signature = new PDFCmsDigitalSignature();
        signature.setCertificate(certificate);
        signature.setName("Test Signer");
        signature.setReason("Approval");
        signature.setLocation("Lab");
        return signature;
    }

    @Test
    public void signedOnSaveVerifiesOverTheByteRange() throws Exception
    {
        File file = save(signature(selfSigned("RSA")));
        byte[] pdf = Files.readAllBytes(file.toPath());
        String text = new String(pdf, StandardCharsets.ISO_8859_1);
        Matcher range = Pattern.compile("/ByteRange\\s*\\[\\s*(\\d+) (\\d+) (\\d+) (\\d+)\\s*\\]").matcher(text);
        assertTrue(range.find());
        // The four numbers are the start and length of the first signed part, then the start and
        // length of the second. begin is where the gap starts and end is where the second part
        // starts.
        int begin = Integer.parseInt(range.group(2)), end = Integer.parseInt(range.group(3));
        assertEquals(0, Integer.parseInt(range.group(1)));
        // The first part starts at 0 and the second runs to the end of the file, so only the gap
        // is left unsigned.
        assertEquals(pdf.length, end + Integer.parseInt(range.group(4)));
        // The gap is exactly the /Contents hex string.
        assertEquals('<', pdf[begin]);
        assertEquals('>', pdf[end - 1]);
        assertEquals("/Contents ", text.substring(begin - 10, begin));
        assertTrue(text.contains("/Reason (Approval)") && text.contains("/Location (Lab)") && text.contains("/SubFilter /adbe.pkcs7.detached"));

        // The signed data is the file with the gap cut out.
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        signed.write(pdf, 0, begin);
        signed.write(pdf, end, pdf.length - end);
        // The reserved room after the DER value is zero padding.
        ASN1Primitive der = new ASN1InputStream(Hex.decode(text.substring(begin + 1, end - 1))).readObject();
        // The signature is detached, so the signed content is supplied separately from the CMS
        // value.
        CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signed.toByteArray()), ContentInfo.getInstance(der));
        SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
        // The signer's certificate is found in the CMS by the signer identifier.
        X509CertificateHolder certificate = (X509CertificateHolder)cms.getCertificates().getMatches(signer.getSID()).iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));

        // An external verifier must also accept the file as valid and covering the whole document.
        String report = run("pdfsig", file.getPath());
        assertTrue(report, report.contains("Signature Validation: Signature is Valid."));
        assertTrue(report, report.contains("Signer full Distinguished Name: CN=Test Signer"));
        assertTrue(report, report.contains("Total document signed"));
    }

    @Test
    public void fieldWithoutCertificateIsSavedUnsigned() throws Exception
    {
        // With a null certificate the field is written as a signature field but nothing is signed.
        File file = save(signature(null));
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.contains("/FT /Sig"));
        assertFalse(text.contains("/ByteRange"));
        assertTrue(run("pdfsig", file.getPath()).contains("The signature form field is not signed."));
    }

    /// A detached CMS signature of the data, as a caller computes it outside the library.
    static byte[] cms(byte[] data, KeyStore.PrivateKeyEntry certificate) throws Exception
    {
        // Uses SHA-256 with RSA, so the entry must hold an RSA key.
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(certificate.getPrivateKey()), (X509Certificate)certificate.getCertificate()));
        // The chain is embedded so that a verifier finds the signer certificate inside the CMS.
        generator.addCertificates(new JcaCertStore(Arrays.asList(certificate.getCertificateChain())));
        // false keeps the content out of the CMS, which makes the signature detached.
        return generator.generate(new CMSProcessableByteArray(data), false).getEncoded();
    }

    @Test
    public void documentTimeStampAfterACertificateSignature() throws Exception
    {
        // The stand-in authority on a port the system picks; it prints its URL once it listens.
        Process authority = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            "stubs/TimeStampAuthority.java", "0").redirectErrorStream(true).start();
        try
        {
            // Blocks until the server prints its first line, then strips everything up to " at ",
            // leaving the URL.
            String url = new BufferedReader(new InputStreamReader(authority.getInputStream())).readLine().replaceFirst(".* at ", "");
            PDFDocumentTimeStamp[] stamps = { new PDFDocumentTimeStamp(), new PDFDocumentTimeStamp() };
            for (PDFDocumentTimeStamp stamp : stamps)
                stamp.setTimeStampServerUrl(url);
            // files[1] is only a path for the incremental save below, created with CREATE_NEW.
            File[] files = { save(stamps[0]), temp(".pdf") };
            assertTrue(run("pdfsig", files[0].getPath()).contains("Signer full Distinguished Name: CN=Stand-in Time Stamp Authority"));

            // Signed with a certificate, then time-stamped in an incremental save: both are kept.
            PDFFixedDocument document = new PDFFixedDocument(save(signature(selfSigned("RSA"))).getPath());
            PDFSignatureField field = new PDFSignatureField("TimeStamp1");
            document.getPage(0).getFields().add(field);
            field.setSignature(stamps[1]);
            try (FileStream stream = new FileStream(files[1].getPath(), FileMode.CREATE_NEW))
            {
                document.saveIncremental(stream);
            }
            String report = run("pdfsig", files[1].getPath());
            // The report must show both the earlier CMS signature and a second signature from the
            // time-stamp server.
            assertTrue(report, report.contains("Signature Type: adbe.pkcs7.detached") && report.contains("Signature is Valid.")
                && report.contains("Signature #2:") && report.contains("CN=Stand-in Time Stamp Authority"));

            // Each token's message imprint is the SHA-256 of the bytes outside its /Contents.
            for (int i = 0; i < 2; i++)
            {
                byte[] pdf = Files.readAllBytes(files[i].toPath());
                String text = new String(pdf, StandardCharsets.ISO_8859_1);
                assertTrue(text.contains("/Type /DocTimeStamp") && text.contains("/SubFilter /ETSI.RFC3161"));
                // Each stamp records its /Contents offsets when saved, and they are relative to
                // that stamp's own file.
                int begin = (int)stamps[i].getContentsStartOffset(), end = (int)stamps[i].getContentsEndOffset();
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.update(pdf, 0, begin);
                digest.update(pdf, end, pdf.length - end);
                // The token is read from the hex between the brackets, like the CMS value earlier.
                TimeStampToken token = new TimeStampToken(ContentInfo.getInstance(new ASN1InputStream(Hex.decode(text.substring(begin + 1, end - 1))).readObject()));
                assertArrayEquals(digest.digest(), token.getTimeStampInfo().getMessageImprintDigest());
            }
        }
        finally
        {
            // The server process is stopped even when an assertion fails.
            authority.destroy();
        }
    }

    @Test
    public void customAndComputedSignaturesVerify() throws Exception
    {
        KeyStore.PrivateKeyEntry certificate = selfSigned("RSA");
        PDFCustomDigitalSignature custom = new PDFCustomDigitalSignature()
        {
            @Override
            public byte[] computeSignature(Stream signedData)
            {
                try
                {
                    // The data is read from position 0 so that readToEnd returns all of it.
                    signedData.setPosition(0);
                    return cms(signedData.readToEnd(), certificate);
                }
                catch (Exception e)
                {
                    // computeSignature cannot throw checked exceptions, so they are wrapped.
                    throw new RuntimeException(e);
                }
            }
        };
        custom.setCertificate(certificate);
        String report = run("pdfsig", save(custom).getPath());
        assertTrue(report, report.contains("Signature is Valid.") && report.contains("Total document signed"));

        // The computed signature is left for the caller to write at the offsets it reports.
        PDFComputedDigitalSignature computed = new PDFComputedDigitalSignature();
        computed.setCertificate(certificate);
        File file = save(computed);
        byte[] pdf = Files.readAllBytes(file.toPath());
        int begin = (int)computed.getContentsStartOffset(), end = (int)computed.getContentsEndOffset();
        String text = new String(pdf, StandardCharsets.ISO_8859_1);
        // %34s left-pads the array with spaces to 34 characters, so /ByteRange takes the same
        // width whatever its numbers.
        assertTrue(text.contains("/ByteRange " + String.format("%34s", "[0 " + begin + " " + end + " " + (pdf.length - end) + "]")));
        // The reserved value is all zeros, two hex digits for each byte of getContentsLength.
        assertEquals("<" + "0".repeat(2 * computed.getContentsLength()) + ">", text.substring(begin, end));
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        signed.write(pdf, 0, begin);
        signed.write(pdf, end, pdf.length - end);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw"))
        {
            // begin + 1 skips the '<'. The hex replaces the leading zeros in place, so the file
            // length and /ByteRange stay as they were, and the remaining zeros act as padding.
            out.seek(begin + 1);
            out.write(Hex.encode(cms(signed.toByteArray(), certificate)));
        }
        report = run("pdfsig", file.getPath());
        assertTrue(report, report.contains("Signature is Valid."));
    }
}
