package com.evnotor.pdf4java.digitalsignatures;

import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosString;
import com.evnotor.pdf4java.core.exceptions.PDFException;
import com.evnotor.pdf4java.core.internal.utility.CodePointUtils;
import com.evnotor.pdf4java.core.io.Stream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.util.Arrays;

/// A signature computed by the library with the signer's certificate: a detached CMS (adbe.pkcs7.detached).
public class PDFDigitalSignature extends PDFBaseDigitalSignature
{
    private String name;
    private String reason;
    private String location;
    private String contactInfo;
    private LocalDateTime signDate;

    public PDFDigitalSignature()
    {
    }

    /// The signer's name (/Name); null when not set.
    public String getName()
    {
        return name;
    }

    public void setName(String value)
    {
        name = value;
    }

    /// The reason for signing (/Reason); null when not set.
    public String getReason()
    {
        return reason;
    }

    public void setReason(String value)
    {
        reason = value;
    }

    /// Where the document was signed (/Location); null when not set.
    public String getLocation()
    {
        return location;
    }

    public void setLocation(String value)
    {
        location = value;
    }

    /// How to reach the signer (/ContactInfo); null when not set.
    public String getContactInfo()
    {
        return contactInfo;
    }

    public void setContactInfo(String value)
    {
        contactInfo = value;
    }

    /// The signing time (/M); null means the time of the save.
    public LocalDateTime getSignDate()
    {
        return signDate;
    }

    public void setSignDate(LocalDateTime value)
    {
        signDate = value;
    }

    /// Fills the signature dictionary (filter, subfilter, name, date, reason, location) before the file is written.
    public void prepareForSigning()
    {
        cosSignature.put(PDFCosNames.Type, new PDFCosName("/Sig"));
        cosSignature.put(PDFCosNames.Filter, new PDFCosName("/Adobe.PPKLite"));
        cosSignature.put(new PDFCosName("/SubFilter"), new PDFCosName("/adbe.pkcs7.detached"));
        putText("/Name", name);
        putText("/Reason", reason);
        putText("/Location", location);
        putText("/ContactInfo", contactInfo);
    }

    /// Completes the signature dictionary once every entry is known: the signing time.
    public void finishPreparingForSigning()
    {
        cosSignature.put(PDFCosNames.M, new PDFCosString(CodePointUtils.formatDate(signDate != null ? signDate : LocalDateTime.now())));
    }

    /// Signs the bytes of the byte ranges: a detached CMS signed data with the certificate chain.
    @Override
    public byte[] computeSignature(Stream signedData)
    {
        try
        {
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .build(createContentSigner(), (X509Certificate)getCertificate().getCertificate()));
            generator.addCertificates(new JcaCertStore(Arrays.asList(getCertificate().getCertificateChain())));
            return generator.generate(new CMSTypedData()
            {
                @Override
                public ASN1ObjectIdentifier getContentType()
                {
                    return CMSObjectIdentifiers.data;
                }

                @Override
                public void write(OutputStream out) throws IOException
                {
                    byte[] buffer = new byte[65536];
                    signedData.setPosition(0);
                    for (int count; (count = signedData.read(buffer, 0, buffer.length)) > 0; )
                        out.write(buffer, 0, count);
                }

                /// Not null, or the generator would not write the content.
                @Override
                public Object getContent()
                {
                    return signedData;
                }
            }, false).getEncoded();
        }
        catch (Exception e)
        {
            throw new PDFException("The document cannot be signed: " + e.getMessage(), e);
        }
    }

    /// The signer of the digest: SHA-256 with the private key's algorithm (RSA, DSA or ECDSA).
    protected ContentSigner createContentSigner() throws Exception
    {
        PrivateKey key = getCertificate().getPrivateKey();
        String algorithm = key.getAlgorithm().equals("EC") ? "ECDSA" : key.getAlgorithm();
        return new JcaContentSignerBuilder("SHA256with" + algorithm).build(key);
    }

    private void putText(String key, String value)
    {
        cosSignature.put(new PDFCosName(key), value != null ? new PDFCosString(value) : null);
    }
}
