/*
 * Turns the signature into a document time stamp. prepareForSigning relabels the dictionary's type
 * and subfilter after the base class fills it. computeSignature hashes the signed byte ranges with
 * SHA-256, posts an RFC 3161 request to the configured authority over HTTP and returns the encoded
 * token as the signature value. The URL must be set before computeSignature runs.
 */
package com.evnotor.pdf4java.digitalsignatures;

import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.exceptions.PDFException;
import com.evnotor.pdf4java.core.io.Stream;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;

import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.MessageDigest;
import java.security.SecureRandom;

/// A document time stamp (/DocTimeStamp) obtained from a time stamp authority.
public class PDFDocumentTimeStamp extends PDFDigitalSignature
{
    private String timeStampServerUrl;

    public PDFDocumentTimeStamp()
    {
    }

    /// The URL of the RFC 3161 time stamp authority the request is posted to; null when not set.
    public String getTimeStampServerUrl()
    {
        return timeStampServerUrl;
    }

    public void setTimeStampServerUrl(String value)
    {
        timeStampServerUrl = value;
    }

    /// Fills the signature dictionary as a document time stamp (ETSI.RFC3161).
    @Override
    public void prepareForSigning()
    {
        // The base call runs first so the two puts below replace its /Sig and /adbe.pkcs7.detached
        // values.
        super.prepareForSigning();
        cosSignature.put(PDFCosNames.Type, new PDFCosName("/DocTimeStamp"));
        cosSignature.put(new PDFCosName("/SubFilter"), new PDFCosName("/ETSI.RFC3161"));
    }

    /// Sends the SHA-256 digest of the byte ranges to the time stamp authority and returns its time-stamp token.
    @Override
    public byte[] computeSignature(Stream signedData)
    {
        try
        {
            // Rewinds first, since the stream may already have been read; readToEnd holds all
            // signed bytes in memory at once.
            signedData.setPosition(0);
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signedData.readToEnd());
            TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
            // Asks the authority to include its certificate in the token.
            generator.setCertReq(true);
            // A random 64-bit nonce; validate below checks that the response matches this request.
            TimeStampRequest request = generator.generate(NISTObjectIdentifiers.id_sha256, digest, new BigInteger(64, new SecureRandom()));
            HttpResponse<byte[]> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(timeStampServerUrl))
                    .header("Content-Type", "application/timestamp-query")
                    .POST(HttpRequest.BodyPublishers.ofByteArray(request.getEncoded())).build(), HttpResponse.BodyHandlers.ofByteArray());
            // Only HTTP 200 is accepted; any other status stops the signing and puts the code in
            // the message.
            if (answer.statusCode() != 200)
                throw new PDFException("The time stamp authority answered HTTP " + answer.statusCode() + ".");
            TimeStampResponse response = new TimeStampResponse(answer.body());
            response.validate(request);
            // A response without a token is a rejection, and its status text goes into the
            // exception.
            if (response.getTimeStampToken() == null)
                throw new PDFException("The time stamp authority refused the request: " + response.getStatusString());
            return response.getTimeStampToken().getEncoded();
        }
        catch (PDFException e)
        {
            // Rethrown unchanged so these messages are not wrapped a second time by the general
            // handler below.
            throw e;
        }
        catch (Exception e)
        {
            // Any other failure, such as a network error, a null URL or a failed validation,
            // becomes a PDFException that keeps the cause.
            throw new PDFException("The document cannot be time-stamped: " + e.getMessage(), e);
        }
    }
}
