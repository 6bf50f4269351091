package com.evnotor.pdf4java.digitalsignatures;

import static com.evnotor.pdf4java.document.DocumentTools.run;
import static com.evnotor.pdf4java.document.DocumentTools.temp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evnotor.pdf4java.PDFFixedDocument;
import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.forms.PDFSignatureField;
import com.evnotor.pdf4java.graphics.PDFStandardRectangle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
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
        int begin = Integer.parseInt(range.group(2)), end = Integer.parseInt(range.group(3));
        assertEquals(0, Integer.parseInt(range.group(1)));
        assertEquals(pdf.length, end + Integer.parseInt(range.group(4)));
        // The gap is exactly the /Contents hex string.
        assertEquals('<', pdf[begin]);
        assertEquals('>', pdf[end - 1]);
        assertEquals("/Contents ", text.substring(begin - 10, begin));
        assertTrue(text.contains("/Reason (Approval)") && text.contains("/Location (Lab)") && text.contains("/SubFilter /adbe.pkcs7.detached"));

        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        signed.write(pdf, 0, begin);
        signed.write(pdf, end, pdf.length - end);
        // The reserved room after the DER value is zero padding.
        ASN1Primitive der = new ASN1InputStream(Hex.decode(text.substring(begin + 1, end - 1))).readObject();
        CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signed.toByteArray()), ContentInfo.getInstance(der));
        SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder certificate = (X509CertificateHolder)cms.getCertificates().getMatches(signer.getSID()).iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));

        String report = run("pdfsig", file.getPath());
        assertTrue(report, report.contains("Signature Validation: Signature is Valid."));
        assertTrue(report, report.contains("Signer full Distinguished Name: CN=Test Signer"));
        assertTrue(report, report.contains("Total document signed"));
    }

    @Test
    public void fieldWithoutCertificateIsSavedUnsigned() throws Exception
    {
        File file = save(signature(null));
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.contains("/FT /Sig"));
        assertFalse(text.contains("/ByteRange"));
        assertTrue(run("pdfsig", file.getPath()).contains("The signature form field is not signed."));
    }
}
