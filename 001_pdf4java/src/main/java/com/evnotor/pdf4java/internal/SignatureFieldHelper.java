/*
 * Handles the signature side of saving for signature fields in the form. markSignatureFlags sets
 * SigFlags and prepares each signature that has a certificate, or is a timestamp, with its V
 * entry. writeSignatures runs once the whole file is in the stream: for each signature it
 * overwrites the reserved ByteRange text with the real offsets. Then it computes the signature
 * over the two signed segments and writes it as hex into the reserved contents area.
 */
package com.evnotor.pdf4java.internal;

import com.evnotor.pdf4java.PDFFixedDocument;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.encodings.internal.PdfDocEncodings;
import com.evnotor.pdf4java.core.internal.utility.CodePointUtils;
import com.evnotor.pdf4java.core.io.SeekOrigin;
import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.digitalsignatures.io.ByteRangeStream;
import com.evnotor.pdf4java.digitalsignatures.PDFBaseDigitalSignature;
import com.evnotor.pdf4java.digitalsignatures.PDFCmsDigitalSignature;
import com.evnotor.pdf4java.digitalsignatures.PDFComputedDigitalSignature;
import com.evnotor.pdf4java.digitalsignatures.PDFCustomDigitalSignature;
import com.evnotor.pdf4java.digitalsignatures.PDFDigitalSignature;
import com.evnotor.pdf4java.digitalsignatures.PDFDocumentTimeStamp;
import com.evnotor.pdf4java.forms.PDFField;
import com.evnotor.pdf4java.forms.PDFForm;
import com.evnotor.pdf4java.forms.PDFSignatureField;

public class SignatureFieldHelper {

	public static void markSignatureFlags(PDFFixedDocument document) {
		PDFForm form = document.getForm();
		if (form == null)
			return;

		for (int i = 0; i < form.getFields().size(); i++) {
			PDFField f = form.getFields().get(i);
			PDFSignatureField sf = f instanceof PDFSignatureField ? (PDFSignatureField) f : null;

			if (sf != null) {

				// SigFlags is read again for each signature field, so bits set for an earlier
				// field are kept; with no SigFlags this yields 1.
				int flags = (int) document.getForm().getCosForm().getAsLong(PDFCosNames.SigFlags, 0L) | 1; // SignaturesExist
				document.getForm().getCosForm().put(PDFCosNames.SigFlags, new PDFCosNumber(flags));

				PDFDigitalSignature ds = sf.getSignature() instanceof PDFDigitalSignature
						? (PDFDigitalSignature) sf.getSignature()
						: null;

				if (ds != null) {
					// Adds the append-only bit to the value just computed; starting from no
					// SigFlags, a digital signature field leaves SigFlags at 3.
					document.getForm().getCosForm().put(PDFCosNames.SigFlags, new PDFCosNumber(flags | 2)); // AppendOnly

					if (ds.getCertificate() != null || sf.getSignature() instanceof PDFDocumentTimeStamp) {
						sf.getCosField().put(PDFCosNames.V, ds.getCosSignature());
						// prepareForSigning is called before finishPreparingForSigning, and only
						// after the signature object is set as the field's V.
						ds.prepareForSigning();
						ds.finishPreparingForSigning();
					}
				}
			}
		}
	}

	public static void writeSignatures(PDFFixedDocument document, Stream stream) {
		PDFForm form = document.getForm();
		if (form == null)
			return;

		// The current position is taken as the total file length; the segment after the contents
		// runs from the contents end to this position.
		final long dataLength = stream.getPosition();

		for (int i = 0; i < form.getFields().size(); i++) {
			PDFField f = form.getFields().get(i);
			PDFSignatureField sf = f instanceof PDFSignatureField ? (PDFSignatureField) f : null;

			if (sf == null || sf.getSignature() == null)
				continue;

			PDFBaseDigitalSignature ds = sf.getSignature();

			long digitalSignDataBegin = ds.getContentsStartOffset();
			long digitalSignDataEnd = ds.getContentsEndOffset();
			long digitalSignRemainingLength = dataLength - digitalSignDataEnd;
			long byteRangePos = ds.getByteRangeOffset(); // offset of the ByteRange inside the document

			// The byte range is padded to at least 34 characters
			if (digitalSignDataBegin > 0) {
				// With contents from 1000 to 9194 and a length of 20000, this gives "[0 1000 9194
				// 10806]", 19 characters, which the %34s format right-aligns to 34 with leading
				// spaces.
				String byteRange = String.format("[0 %d %d %d]", digitalSignDataBegin, digitalSignDataEnd,
						digitalSignRemainingLength);
				if (byteRange.length() < 34)
					byteRange = String.format("%1$34s", byteRange);

				stream.seek(byteRangePos, SeekOrigin.BEGIN);
				byte[] buff = PdfDocEncodings.STANDARD.getBytes(byteRange);
				stream.write(buff, 0, buff.length);
			}

			PDFCmsDigitalSignature ds2 = sf.getSignature() instanceof PDFCmsDigitalSignature
					? (PDFCmsDigitalSignature) sf.getSignature()
					: null;
			boolean hasDigestSigner = ds2 != null && ds2.getSignatureCalculator() != null;

			// Because && binds tighter than ||, a timestamp or custom signature is always
			// computed, while any other non-computed signature needs a certificate plus either a
			// private key or a signature calculator.
			if (!(ds instanceof PDFComputedDigitalSignature) && ds.getCertificate() != null
					&& (ds.getCertificate().getPrivateKey() != null || hasDigestSigner)
					|| sf.getSignature() instanceof PDFDocumentTimeStamp
					|| sf.getSignature() instanceof PDFCustomDigitalSignature) {

				// The stream is passed with the same four values written into ByteRange, so the
				// signature covers exactly the bytes it declares.
				byte[] signature = ds.computeSignature(new ByteRangeStream(stream,
						new long[] { 0L, digitalSignDataBegin, digitalSignDataEnd, digitalSignRemainingLength }));

				if (signature != null) {
					// A shorter signature is padded with zero bytes to the reserved length, so the
					// hex text always fills the reserved contents; a longer one throws instead of
					// overwriting bytes past the area.
					if (signature.length < ds.getContentsLength()) {
						byte[] newSignature = new byte[ds.getContentsLength()];
						System.arraycopy(signature, 0, newSignature, 0, signature.length);
						signature = newSignature;
					} else if (signature.length > ds.getContentsLength()) {
						throw new IllegalStateException(
								"Signature length " + signature.length + " exceeds the reserved contents length "
										+ ds.getContentsLength() + ".");
					}

					String hexsig = CodePointUtils.toHexString(signature);

					stream.seek(digitalSignDataBegin, SeekOrigin.BEGIN);
					byte[] wtm = PdfDocEncodings.STANDARD.getBytes(hexsig);
					stream.write(wtm, 0, wtm.length);
				}
			}
		}
	}

}
