package com.evnotor.pdf4java.core.security;

import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;
import com.evnotor.pdf4java.core.io.Stream;

/**
 * Base class for security handlers.
 * Its default operations perform no encryption and it's intended to be extended
 * for custom security handlers.
 *
 */
public abstract class PDFSecurityHandler {

	// 
	//
	// CONSTRUCTORS
	//
	
	protected long 		sourceObjectNumber	= 0;
	protected byte[]	documentID;
	
	public PDFSecurityHandler() {

		super();
	}

	// 
	//
	// PROPERTIES
	//
	
	public long getSourceObjectNumber() {
		
		return sourceObjectNumber;
	}

	public void setSourceObjectNumber(long sourceObjectNumber) {
		
		this.sourceObjectNumber = sourceObjectNumber;
	}
	
	public byte[] getDocumentID() {
		
		return documentID;
	}

	public void setDocumentID(byte[] documentID) {
		
		this.documentID = documentID;
	}

	//
	// PUBLIC
	//

	public void init(boolean serializing) {
		
		// do nothing.
	}

	public byte[] encryptBytes(byte[] data, int objNum, int objGen) {

		// do nothing.
		return null;
	}

	public byte[] decryptBytes(byte[] data, int objNum, int objGen) {

		// do nothing.
		return null;
	}

	public void setupObjectKey(int objNum, int objGen) {
		
		// do nothing
	}
	
	public void writeEncryptedBytes(byte[] data, int offset, int length, Stream output) {
		
		output.write(data, offset, length);
	}
	
	public void finishStream(Stream output) {
		
		// do nothing
	}
	
	public void encryptStream(Stream input, Stream output, int objNum, int objGen) {
		
		// do nothing
	}
	
	public Stream wrapEncryptStream(Stream input, int objNum, int objGen) {
		
		// do nothing
		return null;
	}
	
	public Stream wrapDecryptStream(Stream input, int objNum, int objGen) {
		
		// do nothing
		return null;
	}

	public PDFCosDictionaryContainer getCosEncryptObject() {

		// do nothing. return null.
		return null;
	}

	public byte[] encrypt(byte[] value, int generationNumber, int objectNumber) {

		return value;
	}

	public byte[] decrypt(byte[] value, int generationNumber, int objectNumber) {

		return value;
	}

	public Stream encrypt(Stream data, int generationNumber, int objectNumber) {

		return null;
	}

	public Stream decrypt(Stream data, int generationNumber, int objectNumber) {

		return null;
	}
}
