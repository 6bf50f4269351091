/*
 * Encrypts and decrypts PDF strings and streams with the RC4 cipher, and describes that setup in
 * the document's encryption dictionary. Each operation first derives a per-object key from the
 * object and generation numbers with getObjectEncryptionKey, loads it into the inherited rc4State
 * table with setupRC4, and then XORs the data with the keystream generated from that table.
 * Because RC4 is symmetric, the same steps serve both directions. Incremental writing is the one
 * sequenced path: setupObjectKey must run before writeEncryptedBytes, which continues the
 * keystream across calls through rc4I and rc4J.
 */
package com.evnotor.pdf4java.core.security;

import com.evnotor.pdf4java.core.cos.PDFCosBoolean;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosString;
import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.core.io.internal.PDFStream;

public class PDFRc4SecurityHandler extends PDFStandardSecurityHandler {

	/**
	 * Keystream positions for writeEncryptedBytes; they persist between calls so an object's data
	 * can be written in chunks, and only setupObjectKey resets them.
	 */
	private int	rc4I	= 0;
	private int	rc4J	= 0;

	public PDFRc4SecurityHandler() {
		super();
		// Calls the superclass setter directly, skipping the range checks in this class's
		// override.
		super.setKeySize(128);
	}
	
	// 
	//
	// PROPERTIES
	//
	
	//
	// super
	//

	@Override
	public int getKeySize() {
		return super.getKeySize();
	}

	@Override
	public void setKeySize(int keySize) throws IllegalArgumentException {
		
		// Accepts only whole-byte sizes from 40 to 128 bits, so 44 is rejected because 44 % 8 = 4.
		if (keySize < 40 || keySize > 128 || keySize % 8 != 0)
			throw new IllegalArgumentException("Valid values for keySize are 40, 48, 56, 64, 72, 80, 88, 96, 104, 112, 120 and 128.");
		// Unencrypted metadata is written as a version 4 crypt filter setup, and this handler
		// allows only 128-bit keys for it.
		if (super.getEncryptMetadata() == false && keySize != 128)
			throw new IllegalArgumentException("When EncryptMetadata is false the only valid value for KeySize property is 128.");
		
		super.setKeySize(keySize);
	}

	// 
	//
	// PRIVATE
	//
	
	private void rc4Transform(Stream input, Stream output) {
		
		// The counters start at zero on every call and do not touch rc4I and rc4J, so each call
		// uses a fresh keystream from whatever rc4State holds.
		int i = 0;
		int j = 0;
		int k = 0;

		// Reads until readByte returns -1, so the whole input is consumed in one pass.
		while ((k = input.readByte()) != -1) {
			i = (i + 1) & 0xff;
			j = (rc4State[i] + j) & 0xff;
			byte temp = rc4State[i];
			rc4State[i] = rc4State[j];
			rc4State[j] = temp;
			output.writeByte((byte) (k ^ rc4State[(rc4State[i] + rc4State[j]) & 0xff]));
		}
	}
	
	/**
	 * Transforms all of the input at once into an in-memory block rather than returning a lazy
	 * wrapper.
	 */
	private PDFStream rc4Block(Stream input) {
		
		PDFBlockStream block = new PDFBlockStream();
		rc4Transform(input, block);
		return block;
	}
	
	// 
	//
	// PUBLIC
	//
	
	//
	// super
	//
	
	@Override
	public byte[] encryptBytes(byte[] data, int objNum, int objGen) {

		byte[] objKey = getObjectEncryptionKey(objNum, objGen, null);
		setupRC4(objKey, 0, objKey.length);
		byte[] temp = new byte[data.length];
		encryptRC4(data, 0, data.length, temp);
		return temp;
	}

	@Override
	public byte[] decryptBytes(byte[] data, int objNum, int objGen) {

		byte[] objKey = getObjectEncryptionKey(objNum, objGen, null);
		setupRC4(objKey, 0, objKey.length);
		byte[] temp = new byte[data.length];
		// Same steps as encryptBytes, because XOR with an identical keystream undoes the
		// encryption.
		encryptRC4(data, 0, data.length, temp);
		return temp;
	}

	@Override
	public void setupObjectKey(int objNum, int objGen) {

		byte[] objKey = getObjectEncryptionKey(objNum, objGen, null);
		setupRC4(objKey, 0, objKey.length);
		rc4I = 0;
		rc4J = 0;
	}

	@Override
	public void writeEncryptedBytes(byte[] data, int offset, int length, Stream output) {
		
		byte[] buffer = new byte[length];

		// the RC4 state is kept across calls for the current object
		for (int l = 0; l < length; l++) {
			// One RC4 output step per byte, the same as in rc4Transform, but using the persistent
			// counters.
			rc4I = (rc4I + 1) & 0xff;
			rc4J = (rc4State[rc4I] + rc4J) & 0xff;
			byte f = rc4State[rc4I];
			rc4State[rc4I] = rc4State[rc4J];
			rc4State[rc4J] = f;
			buffer[l] = (byte) (data[offset + l] ^ rc4State[(rc4State[rc4I] + rc4State[rc4J]) & 0xff]);
		}

		output.write(buffer, 0, length);
	}

	/**
	 * RC4 is a stream cipher with no padding or final block, so nothing is left to flush.
	 */
	@Override
	public void finishStream(Stream output) {
		// do nothing
	}

	@Override
	public void encryptStream(Stream input, Stream output, int objNum, int objGen) {

		byte[] objKey = getObjectEncryptionKey(objNum, objGen, null);
		setupRC4(objKey, 0, objKey.length);
		rc4Transform(input, output);
	}

	@Override
	public Stream wrapEncryptStream(Stream input, int objNum, int objGen) {

		byte[] objKey = getObjectEncryptionKey(objNum, objGen, null);
		setupRC4(objKey, 0, objKey.length);
		return rc4Block(input);
	}

	@Override
	public Stream wrapDecryptStream(Stream input, int objNum, int objGen) {

		byte[] objKey = getObjectEncryptionKey(objNum, objGen, null);
		setupRC4(objKey, 0, objKey.length);
		// Decryption reuses rc4Block, since the RC4 transform is its own inverse.
		return rc4Block(input);
	}
	
	@Override
	public PDFCosDictionaryContainer getCosEncryptObject() {
		
		int length = super.getKeySize();
		
		// encryption version and revision
		int version, revision;
		// For example, with EncryptMetadata true a 40-bit key gives V1 R2 and a 64-bit key gives
		// V2 R3. With EncryptMetadata false the result is always V4 R4.
		if (super.getEncryptMetadata() == false) {
			version = 4;
			revision = 4;
		}
		else if (super.getKeySize() == 40) {
			version = 1;
			revision = 2;
		}
		else {
			// keysize > 40
			version = 2;
			revision = 3;
		}
		
		// encrypt obj
		PDFCosDictionaryContainer encObj = super.getCosEncryptObject();
		encObj.put(PDFCosNames.O, new PDFCosString(ownerValue));
		encObj.put(PDFCosNames.U, new PDFCosString(userValue));
		encObj.put(PDFCosNames.P, new PDFCosNumber((int) getPermissions()));
		encObj.put(PDFCosNames.V, new PDFCosNumber(version));
		encObj.put(PDFCosNames.R, new PDFCosNumber(revision));
		
		// Reached only when EncryptMetadata is false, so the EncryptMetadata entry below is always
		// written in this branch.
		if (version == 4 && revision == 4) {
		
			// streams crypt filter
			encObj.put(PDFCosNames.StmF, new PDFCosName("/StdCF"));
			// strings crypt filter
			encObj.put(PDFCosNames.StrF, new PDFCosName("/StdCF"));
			
			// std crypt filter
			PDFCosDictionary stdFilter = new PDFCosDictionary();
			// V2 selects RC4 for the standard crypt filter, which both streams and strings use.
			stdFilter.put(PDFCosNames.CFM, new PDFCosName("/V2"));
			stdFilter.put(PDFCosNames.AuthEvent, new PDFCosName("/DocOpen"));
			stdFilter.put(PDFCosNames.Length, new PDFCosNumber(length));
			PDFCosDictionary filters = new PDFCosDictionary();
			filters.put(PDFCosNames.StdCF, stdFilter);
			
			encObj.put(PDFCosNames.CF, filters);
			if (super.getEncryptMetadata() == false)
				encObj.put(PDFCosNames.EncryptMetadata, new PDFCosBoolean(false));
		}
		
		return encObj;
	}
}
