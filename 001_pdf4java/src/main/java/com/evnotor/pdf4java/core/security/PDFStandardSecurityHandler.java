package com.evnotor.pdf4java.core.security;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosString;
import com.evnotor.pdf4java.core.encodings.internal.PdfDocEncodings;
import com.evnotor.pdf4java.core.exceptions.PDFInvalidPasswordException;
import com.evnotor.pdf4java.core.exceptions.PDFSecurityException;
import com.evnotor.pdf4java.core.io.MemoryStream;
import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.core.security.crypto.text.PasswordNormalizer;
import com.evnotor.pdf4java.core.security.crypto.Digest;
import com.evnotor.pdf4java.core.security.crypto.Sha256Digest;
import com.evnotor.pdf4java.core.security.crypto.AesEngine;
import com.evnotor.pdf4java.core.security.crypto.Md5Hash;
import com.evnotor.pdf4java.core.security.crypto.Sha2Digest;

import java.nio.charset.StandardCharsets;
import java.util.Random;

public abstract class PDFStandardSecurityHandler extends PDFSecurityHandler
{
	public PDFStandardSecurityHandler()
	{
		// -4 sets every bit except the lowest two, so all permissions start enabled.
		permissions = -4L;
		userPassword = null;
		ownerPassword = null;
		keySize = 128;
		encryptMetadata = true;
	}

	/**
	 * A flag that determines the encryption status of metadata (XMP)
	 */
	private boolean encryptMetadata;
	public boolean getEncryptMetadata()
	{
		return encryptMetadata;
	}
	/**
	 * Turning encryption on only raises the key size to 128. It never lowers it, and turning
	 * encryption off leaves it unchanged.
	 */
	public void setEncryptMetadata( boolean encryptMetadata )
	{
		this.encryptMetadata = encryptMetadata;
		// encrypted metadata requires at least a 128 bit key
		if(this.encryptMetadata && keySize < 128)
			keySize = 128;
	}
	
	/**
	 * During initialization the provided user password is used to encrypt the
	 * document. This password must be entered when this document is decrypted.
	 */
	private String userPassword = null;
	public String getUserPassword()
	{
		return userPassword;
	}
	public void setUserPassword( String userPassword )
	{
		// The encoded bytes are cached here. A null password clears them, and preparePasswords
		// then uses the padding alone.
		this.userPassword = userPassword;
		if(this.userPassword == null)
			this.userPasswordBytes = null;
		else
			this.userPasswordBytes = PdfDocEncodings.PDF_DOC_ENCODING.getBytes(this.userPassword);
	}
	
	/**
	 * During initialization the provided owner password is used to encrypt the
	 * document. This password may be provided when this document is decrypted.
	 */
	private String ownerPassword = null;
	public String getOwnerPassword()
	{
		return ownerPassword;
	}

	public void setOwnerPassword( String ownerPassword )
	{
		this.ownerPassword = ownerPassword;
	}
	
	/**
	 * The length in bits of the key used to encrypt the document.
	 */
	private int keySize;
	public int getKeySize()
	{
		return keySize;
	}
	public void setKeySize( int keyLen )
	{
		this.keySize = keyLen;
	}
	
	/**
	 * This will get the permissions to print the document.
	 *
	 * @return true If the document can be printed.
	 *
	 */
	public boolean getEnablePrint()
	{
		// Each permission is one bit of permissions. Setters change only their own bit.
		return (permissions & (1 << 2)) == (1 << 2);
	}
	public void setEnablePrint( boolean value )
	{
		if (value)
		{
			permissions |= (1 << 2);
		}
		else
		{
			permissions &= ~(1 << 2);
		}
	}
	
	/**
	 * This will get the permissions to print in high quality.
	 *
	 * @return true If the document can be printed in high quality.
	 *
	 */
	public boolean getHighQualityPrint()
	{
		return (permissions & (1 << 11)) == (1 << 11);
	}
	public void setHighQualityPrint( boolean value )
	{
		if (value)
		{
			permissions |= (1 << 11);
		}
		else
		{
			permissions &= ~(1 << 11);
		}
	}
	
	/**
	 * This will get the permissions to modify the document.
	 *
	 * @return true If the document can be modified.
	 *
	 */
	public boolean getEnableDocumentChange()
	{
		return (permissions & (1 << 3)) == (1 << 3);
	}
	public void setEnableDocumentChange( boolean value )
	{
		if (value)
		{
			permissions |= (1 << 3);
		}
		else
		{
			permissions &= ~(1 << 3);
		}
	}
	
	/**
	 * This will get the permissions to add annotations and fill in form fields.
	 *
	 * @return true If annotations/fields can be added.
	 *
	 */
	public boolean getEnableAnnotationsAndFieldsEdit()
	{
		return (permissions & (1 << 5)) == (1 << 5);
	}
	public void setEnableAnnotationsAndFieldsEdit( boolean value )
	{
		if (value)
		{
			permissions |= (1 << 5);
		}
		else
		{
			permissions &= ~(1 << 5);
		}
	}
	
	/**
	 * This will get the permissions to fill in form fields.
	 *
	 * @return true If fields can be filled in.
	 *
	 */
	public boolean getEnableFormsFill()
	{
		return (permissions & (1 << 8)) == (1 << 8);
	}
	public void setEnableFormsFill( boolean value )
	{
		if (value)
		{
			permissions |= (1 << 8);
		}
		else
		{
			permissions &= ~(1 << 8);
		}
	}
	
	/**
	 * This will get the permissions to assemble a document.
	 *
	 * @return true If the document can be assembled.
	 *
	 */
	public boolean getEnableDocumentAssembly()
	{
		return (permissions & (1 << 10)) == (1 << 10);
	}
	public void setEnableDocumentAssembly( boolean value )
	{
		if (value)
		{
			permissions |= (1 << 10);
		}
		else
		{
			permissions &= ~(1 << 10);
		}
	}
	
	/**
	 * This will get the permissions to extract content from the document.
	 *
	 * @return true If content can be extracted
	 *
	 */
	public boolean getEnableContentExtraction()
	{
		return (permissions & (1 << 4)) == (1 << 4);
	}
	public void setEnableContentExtraction( boolean value )
	{
		if (value)
		{
			permissions |= (1 << 4);
		}
		else
		{
			permissions &= ~(1 << 4);
		}
	}
	
	/**
	 * This will get the permissions to extract content for accessibility.
	 *
	 * @return true If content can be extracted for accessibility
	 *
	 */
	public boolean getEnableContentExtractionForAccessibility()
	{
		return (permissions & (1 << 9)) == (1 << 9);
	}
	public void setEnableContentExtractionForAccessibility( boolean value )
	{
		if (value)
		{
			permissions |= (1 << 9);
		}
		else
		{
			permissions &= ~(1 << 9);
		}
	}
	
	/**
	 * The 32 byte password padding.
	 */
	private byte[] passwordPadding =
	{
		(byte)0x28, (byte)0xBF, (byte)0x4E, (byte)0x5E, (byte)0x4E, (byte)0x75, (byte)0x8A, (byte)0x41,
		(byte)0x64, (byte)0x00, (byte)0x4E, (byte)0x56, (byte)0xFF, (byte)0xFA, (byte)0x01, (byte)0x08,
		(byte)0x2E, (byte)0x2E, (byte)0x00, (byte)0xB6, (byte)0xD0, (byte)0x68, (byte)0x3E, (byte)0x80,
		(byte)0x2F, (byte)0x0C, (byte)0xA9, (byte)0xFE, (byte)0x64, (byte)0x53, (byte)0x69, (byte)0x7A
	};

	/**
	 * 256 byte RC4 table.
	 */
	protected byte[] rc4State = new byte[256];

	/** This is the digest that is used in many parts of the Pdf Password specification. */
	protected Md5Hash digest;

	/**
	 * The encoded user password.
	 */
	private byte[] userPasswordBytes;
	
	/**
	 * The /O entry value.
	 */
	protected byte[] ownerValue = new byte[32];
	
	/**
	 * A 32 byte padded owner password created during the key generation phase.
	 */
	private byte[] ownerPaddedPassword = new byte[32];

	/**
	 * The /U entry value.
	 */
    protected byte[] userValue = new byte[32];

	/**
	 * A 32 byte padded user password created during the key generation phase.
	 */
	private byte[] userPaddedPassword = new byte[32];
	
	private void preparePasswords()
	{
		// The padded user password is always 32 bytes: the password cut to 32, then padding.
		// Example: "abc" is followed by the first 29 padding bytes.
		if(userPasswordBytes == null)
		{
			//fill with padding only
			System.arraycopy(passwordPadding, 0, userPaddedPassword, 0, 32);
		}
		else 
		{
			//create the pad for the user password
			System.arraycopy(userPasswordBytes, 0, userPaddedPassword, 0, Math.min(userPasswordBytes.length, 32));
			if(userPasswordBytes.length < 32)
			{
				System.arraycopy(passwordPadding, 0, userPaddedPassword, userPasswordBytes.length, 32 - userPasswordBytes.length);
			}
		}
		
		{
			byte[] buffer = ownerPassword == null ? null : PdfDocEncodings.PDF_DOC_ENCODING.getBytes(ownerPassword);
			// A null or empty owner password gives pure padding.
			if(buffer != null && buffer.length != 0)
			{
				System.arraycopy(buffer, 0, ownerPaddedPassword, 0, Math.min(buffer.length, 32));
			
				if(buffer.length < 32)
				{
					System.arraycopy(passwordPadding, 0, ownerPaddedPassword, buffer.length, 32 - buffer.length);
				}
			}
			else
			{
				//Just fill it with padding
				System.arraycopy(passwordPadding, 0, ownerPaddedPassword, 0, 32);
			}

		}
	}

	/**
	 * This will compute the encryption key for this document.
	 *
	 */
	private void computeEncryptionKey()
	{
		int length = keySize/8;
		encryptionKey = new byte[length];
		
		MemoryStream byteBuffer = new MemoryStream();

		//add the user password
		byteBuffer.write(userPaddedPassword, 0, userPaddedPassword.length);

		//add the owner key
		byteBuffer.write(ownerValue, 0, ownerValue.length);

		// add the permissions, low order byte first
		long perms = getPermissions();
		
		byte[] buffer = new byte[4];
		// Low-order byte first. The default permissions of -4 give FC FF FF FF.
		buffer[0] = (byte)perms;
		buffer[1] = (byte)(perms >> 8);
		buffer[2] = (byte)(perms >> 16);
		buffer[3] = (byte)(perms >> 24);
		byteBuffer.write(buffer, 0, 4);

		//add the ID of our document
		if( documentID != null )
			byteBuffer.write(documentID, 0, documentID.length);
		
		// When metadata stays unencrypted, four 0xFF bytes join the hash input.
		if(!encryptMetadata)
		{
			byteBuffer.writeByte((byte)0xFF);
			byteBuffer.writeByte((byte)0xFF);
			byteBuffer.writeByte((byte)0xFF);
			byteBuffer.writeByte((byte)0xFF);
		}
		
		buffer = digest.digest(byteBuffer.toArray());
		
		//below we are going to use the 128bit md5 algo to hash certain pieces more than once
		//as stated in the spec and we are going to do it 50 times
		if( keySize == 40 && revision != 3 )
		{
			//do nothing
		}
		else
		{
			//now do the 50 times rounds
			for( int i=0; i<50; i++ )
			{
				// Each round hashes only the first length bytes of the previous result. A 128-bit
				// key uses all 16 bytes.
				buffer = digest.digestPart(buffer, 0, length);
				digest.reset();
			}
		}
		
		// The key is the first keySize/8 bytes of the MD5 result, for example 5 bytes for 40 bits.
		System.arraycopy(buffer, 0, encryptionKey, 0, encryptionKey.length);
		
	}
	
	/**
	 * Compute the owner key.
	 *
	 * @param ownerValue An existing owner value to use, or null to compute it from the passwords.
	 */
	private void computeOwnerValue(byte[] ownerValue)
	{
		if(ownerValue == null)
		{
			//calculate the OWNER Entry
			byte[] buffer = digest.digest(ownerPaddedPassword);
			
			if( keySize == 40 && revision != 3 )
			{
				//do nothing
			}
			else
			{
				for( int i=0; i<50; i++ )
				{
					buffer = digest.digest(buffer);
				}
			}
			
			//Reset our rc4 key to the value based on the owner password
			byte[] rc4Key = new byte[keySize/8];
			System.arraycopy(buffer, 0, rc4Key, 0, rc4Key.length);
			setupRC4(rc4Key, 0, rc4Key.length);
			//encrypt the padded user password using rc4 and our new key
			encryptRC4(userPaddedPassword, 0, this.ownerValue.length,this.ownerValue);
			
			if( keySize == 40 && revision != 3 )
			{
				//do nothing
			}
			else
			{
				// Rounds 1 to 19 XOR every key byte with the round number. With the first pass
				// this makes 20 RC4 passes, which validateOwnerPassword undoes by running from 19
				// down to 0.
				for( int i=1; i<20; i++ )
				{
					for( int j=0; j<rc4Key.length; j++ )
					{
						rc4Key[j] = (byte)(buffer[j]^i);
					}
					setupRC4( rc4Key, 0, rc4Key.length );
					encryptRC4(this.ownerValue, 0, this.ownerValue.length,this.ownerValue);
				}
			}
			
		}
		else
		{
			// Only the first 32 bytes of a given /O value are used, so it must be at least that
			// long.
			System.arraycopy(ownerValue, 0, this.ownerValue, 0, this.ownerValue.length);
		}
	}

	/**
	 * Compute the user value from the encryption key.
	 */
	private void computeUserValue()
	{
		if( keySize == 40 && revision != 3 )
		{
			//revision 2
			setupRC4( encryptionKey, 0, encryptionKey.length );
			encryptRC4( passwordPadding, 0, passwordPadding.length, userValue );
		}
		else
		{
			//revision 3 or higher
			MemoryStream baos = new MemoryStream();
			baos.write(passwordPadding, 0, passwordPadding.length);
			
			//add the document id to this hash
			if( documentID != null )
				baos.write(documentID, 0, documentID.length);
			
			// For revision 3 and above, only the first 16 bytes of /U are computed. Validation
			// compares just these 16 bytes.
			byte[] buffer = digest.digest(baos.toArray());
			System.arraycopy(buffer, 0, userValue, 0, 16);
			
			setupRC4( encryptionKey, 0, encryptionKey.length );
			encryptRC4( userValue, 0, userValue.length, userValue );
			
			// buffer is the 16-byte MD5 result, reused here as key storage. This holds because the
			// encryption key is never longer than 16 bytes.
			for( int i=1; i<20; i++ )
			{
				for (int j=0; j<encryptionKey.length; j++)
				{
					buffer[j] = (byte)(encryptionKey[j]^i);
				}
				setupRC4( buffer, 0, encryptionKey.length );
				encryptRC4( userValue, 0, 16, userValue );
			}
			
			//Implementations shall not assume the value of these bytes
			Random rnd = new Random();
			for( int i=16; i<32; i++ )
				userValue[i] = (byte)rnd.nextInt(256);
		}
	}

	/**
	 * This is the user RC4 key.
	 */
	private byte[] encryptionKey;
	
	/**
	 * The length in bytes of the key used for a single object.
	 */
	private int objectKeyLength;
	
	/**
	 * The revision of the standard security handler.
	 */
	 private int revision;
	 int getRevision()
	{
		return revision;
	}

	void setRevision(int r)
	{
		this.revision = r;
	}
	
	/**
	 * Flag for enhanced password validation.
	 */
    private boolean useEnhancedPasswordValidation = false;
	 
	boolean getUseEnhancedPasswordValidation()
	{
		return useEnhancedPasswordValidation;
	}
	
	void setUseEnhancedPasswordValidation2(boolean value)
	{
		this.useEnhancedPasswordValidation = value;
	}
	
	/**
	 * This will get the permissions that are applied to the PDF document.
	 * @return Value of permission bit set
	 */
    private long permissions;
	long getPermissions()
	{
		return permissions;
	}
	
	/**
	 * This will set the permissions that are required to decrypt the document.
	 *
	 * @param permission The new permission bit set.
	 */
	 public void setPermissions(long permission)
	{
		permissions = permission;
	}
	
	@Override
	public void init(boolean forceAES256)
	{
		initialize(null, forceAES256);
	}
	
	void initialize(byte[] overrideOValue, boolean forceAES256)
	{
		//Begin by creating a md5 hash
		digest = new Md5Hash();
		
		preparePasswords();
		
		//now prepare the O-entry
		//we always need it for revision 2 as the owner value
		//is used as a key for the user value
		computeOwnerValue(overrideOValue);
		
		// The encryption key hashes ownerValue, and the user value is encrypted with that key, so
		// this order must be kept.
		computeEncryptionKey();
		computeUserValue();
		
		if( keySize == 128 )
		{
			objectKeyLength = 16;
		}
		else
		{
			// The key grows by 5 bytes for the object and generation numbers but is capped at the
			// 16-byte MD5 output. A 40-bit key gives 10 bytes.
			objectKeyLength = Math.min( keySize/8 + 5, 16); 
		}
	}

	/**
	 * Requires initialize to have run, since it sets encryptionKey, digest and objectKeyLength.
	 */
	protected byte[] getObjectEncryptionKey(int objNum, int objGen, byte[] AdditionalBuffer)
	{
		byte[] bits = new byte[5];
		
		// Low three bytes of the object number and low two bytes of the generation, low-order byte
		// first.
		bits[0] = (byte)objNum;
		bits[1] = (byte)(objNum >> 8);
		bits[2] = (byte)(objNum >> 16);
		
		bits[3] = (byte)objGen;
		bits[4] = (byte)(objGen >> 8);
		
		MemoryStream b = new MemoryStream();
		b.write(encryptionKey, 0, encryptionKey.length);
		b.write(bits, 0, bits.length);
		
		if(AdditionalBuffer != null)
			b.write(AdditionalBuffer, 0, AdditionalBuffer.length);
		
		byte[] buffer = b.toArray();
		
		buffer = digest.digest(buffer);

		byte[] objectKey = new byte[objectKeyLength];
		System.arraycopy(buffer,0,objectKey,0,objectKeyLength);
		return objectKey;
	}

	protected void setupRC4( byte[] key, int off, int length)
	{
		int keyIdx=0;
		int rc4Idx=0;
		byte temp = 0;
		int rc4Array = 0;
		
		// Setup the key
		for( int i=0; i<256; i++ )
		{
			rc4State[i] = (byte)i;
		}
		for (int i=0; i<256; i++)
		{
			rc4Array = key[keyIdx+off];
			// Key bytes and state bytes are signed, but only the low 8 bits of the sum are kept,
			// so the index matches the unsigned sum.
			rc4Idx = (rc4Array + rc4State[i] + rc4Idx) & 0xff;
			
			temp = rc4State[i];
			rc4State[i] = rc4State[rc4Idx];
			rc4State[rc4Idx] = temp;
			
			// The key is repeated cyclically over its first length bytes, starting at off.
			keyIdx = (keyIdx +1) % length;
		}
	}
	
	/**
	 * This will perform the RC4 encryption or decryption.
	 *
	 * @param inputBytes The encoded byte data.  This won't be altered
	 * @param start The start position inside of the data.
	 * @param length The length of the data.
	 * @param out The place to write the decoded data
	 */
	protected void encryptRC4( byte[] inputBytes, int start, int length, byte[] out )
	{
		// The counters restart at zero on every call, so callers run setupRC4 before each use of
		// this method.
		int a = 0;
		int b = 0;
		int k;
		byte temp;
		int rc4Array = 0;
		
		for( int i=start; i<length + start; i++ )
		{
			a = (a+1) & 0xff;
			rc4Array = rc4State[a];
			b = (b+rc4Array) & 0xff;
			
			temp = rc4State[a];
			rc4State[a] = rc4State[b];
			rc4State[b] = temp;
			
			// + binds tighter than &, so the index is (state[a] + state[b]) & 0xFF.
			k = inputBytes[i] ^ rc4State[(rc4State[a]+rc4State[b] & 0xFF)];
			// Output always starts at index 0. Encrypting in place works when start is 0, because
			// each byte is read before it is written.
			out[i-start] = (byte)k;
		}
	}

	public boolean validateUserPassword(byte[] userPassword, byte[] ownerValue)
	{
		if(keySize == 256)
		{
			byte[] validationSalt = new byte[8];
			byte[] keySalt = new byte[8];
			// Here userPassword holds the stored /U value: the 32-byte hash, then validation salt
			// at 32..39 and key salt at 40..47.
			System.arraycopy(userPassword,32,validationSalt,0,8);
			System.arraycopy(userPassword,40,keySalt,0,8);
			// A null password is validated as the empty string. It is normalized, then UTF-8
			// encoded and limited to 127 bytes.
			byte[] users = PasswordNormalizer.normalize(this.userPassword != null ? this.userPassword : "").getBytes(StandardCharsets.UTF_8);
			
			int length = Math.min(users.length,127);
			
			byte[] interBuffer = new byte[length + validationSalt.length];
			System.arraycopy(users,0,interBuffer,0,length);
			System.arraycopy(validationSalt,0,interBuffer,length,validationSalt.length);
			
			byte[] hash = new Sha256Digest().digest(interBuffer);
			
			// Revision 5 compares the plain SHA-256 result, while revision 6 runs the iterated
			// hash.
			if( revision == 6 )
			{
				// The truncated bytes are passed on so that computeHash sees the same password
				// bytes as the initial hash.
				if(length < users.length)
				{
					byte[] truncated = new byte[length];
					System.arraycopy(users,0,truncated,0,length);
					users = truncated;
				}
				
				hash = computeHash(users, hash, null);
			}
			
			for( int i=0; i<32; i++ )
			{
				if( userPassword[i] != hash[i] )
				{
					return false;
				}
			}
			return true;
		}
		else
		{
			byte[] truncated = null;
			
			// Revisions 2 to 4 rebuild all values from the current password and the stored /O,
			// then compare them with /U.
			initialize(ownerValue, false);
			if( keySize == 40 && revision != 3 )
			{
				truncated = new byte[32];
			}
			else
			{
				truncated = new byte[16];
			}
			// Revision 2 compares all 32 bytes. Later revisions compare only 16, because the
			// remaining bytes are random.
			for( int i=0; i<truncated.length; i++ )
			{
				if( userPassword[i] != this.userValue[i] )
				{
					return false;
				}
			}
			return true;
		}
	}

	public boolean validateOwnerPassword(byte[] userPassword, byte[] ownerValue)
	{
		if(keySize == 256)
		{
			byte[] validationSalt = new byte[8];
			byte[] keySalt = new byte[8];
			System.arraycopy(ownerValue,32,validationSalt,0,8);
			System.arraycopy(ownerValue,40,keySalt,0,8);
			
			byte[] owner = PasswordNormalizer.normalize(this.ownerPassword != null ? this.ownerPassword : "").getBytes(StandardCharsets.UTF_8);
			
			int length = Math.min(owner.length,127);
			
			// The owner hash also covers the first 48 bytes of /U, which
			// createFromEncryptDictionary guarantees are present.
			byte[] interBuffer = new byte[length + validationSalt.length + 48];
			System.arraycopy(owner,0,interBuffer,0,length);
			System.arraycopy(validationSalt,0,interBuffer,length,validationSalt.length);
			System.arraycopy(userPassword,0,interBuffer,length+validationSalt.length,48);
			
			byte[] hash = new Sha256Digest().digest(interBuffer);
			
			if(revision == 6)
			{
				byte[] tempUserPassword = userPassword;
				if(tempUserPassword.length > 48)
				{
					tempUserPassword = new byte[48];
					System.arraycopy(userPassword,0,tempUserPassword,0,48);
				}
				
				if(length < owner.length)
				{
					byte[] truncated = new byte[length];
					System.arraycopy(owner,0,truncated,0,length);
					owner = truncated;
				}
				
				hash = computeHash(owner,hash,tempUserPassword);
			}
			
			for( int i=0; i<32; i++ )
			{
				if( ownerValue[i] != hash[i] )
				{
					return false;
				}
			}
			return true;
		}
		else
		{
			//This is the reverse of the computeOwnerValue logic.
			//The user password is recovered from the owner value: the owner key
			//is hashed, rc4 is set up, and the owner value is run through rc4.
			this.digest = new Md5Hash();
			
			preparePasswords();
			
			byte[] digestedOwnerPass = digest.digest(ownerPaddedPassword);
			
			if( keySize == 40 && revision != 3 )
			{
				//do nothing
			}
			else
			{
				for( int i=0; i<50; i++ )
				{
					digestedOwnerPass = digest.digest(digestedOwnerPass);
				}
			}
			
			//get the first keySize/8 bytes for the rc4 key
			byte[] rc4Key = new byte[keySize/8];
			System.arraycopy(digestedOwnerPass, 0, rc4Key, 0, rc4Key.length);
			
			byte[] buffer = new byte[32];
			if( keySize == 40 && revision != 3 )
			{
				setupRC4( rc4Key, 0, rc4Key.length );
				//decrypt the owner value with the key
				encryptRC4( ownerValue, 0, buffer.length, buffer );
			}
			else
			{
				System.arraycopy(ownerValue,0,buffer,0,buffer.length);
				// RC4 is its own inverse, so running the passes in reverse order decrypts /O back
				// to the padded user password. Round 0 uses the unmodified key.
				for( int i=19; i>=0; i-- )
				{
					for( int j=0; j<rc4Key.length; j++ )
					{
						rc4Key[j] = (byte)(digestedOwnerPass[j]^i);
					}
					setupRC4(  rc4Key, 0, rc4Key.length );
					encryptRC4( buffer, 0, buffer.length, buffer );
				}
			}
			//End of the user password retrieval
			
			//Now validate the recovered user password
			this.userPasswordBytes = buffer;
			
			
			return validateUserPassword(userPassword, ownerValue);
		}
	}
	
	/**
	 * Computes the hash used for an AES 256-bit key with revision 6.
	 *
	 * @param magic The user or owner password.
	 * @param otherMagic The initial hash.
	 * @param userKey The 48-byte user key, or null.
	 * @return The hash, at most 32 bytes long.
	 */
	protected byte[] computeHash(byte[] magic, byte[] otherMagic, byte[] userKey)
	{
		MemoryStream baos = new MemoryStream();
		
		Digest[] algorithms = new Digest[] {
			new Sha256Digest(),
			new Sha2Digest(384),
			new Sha2Digest(512)
		};
		
		int nextAlg = 0;
		// 65536 bytes holds the largest input: (127 password bytes + 64 hash bytes + 48 /U bytes)
		// * 64 = 15296.
		byte[] finalResult = new byte[65536];
		byte[] aesKey = new byte[16];
		byte[] aesIV = new byte[16];
		int elements = 0;
		
		int round = 0;
		
		do
		{
			// Each pass repeats the same bytes 64 times, so elements is always a multiple of 64
			// and the 16-byte AES blocks cover the data exactly. Example: 10 password bytes and a
			// 32-byte hash give 64 * 42 = 2688 bytes.
			elements = 0; // elements will be the number of bytes that need to be digested.
			for(int pass = 0; pass < 64; pass++)
			{
				baos.write(magic, 0, magic.length);
				elements += magic.length;
				baos.write(otherMagic, 0, otherMagic.length);
				elements += otherMagic.length;
				if( userKey != null )
				{
					baos.write(userKey,0, userKey.length);
					elements += userKey.length;
				}
			}
			
			byte[] data = baos.toArray();
			baos = new MemoryStream();
			
			// Key and IV come from the first 32 bytes of the previous hash, which is always at
			// least 32 bytes long (SHA-256, -384 or -512).
			System.arraycopy(otherMagic,0,aesKey,0,16);
			System.arraycopy(otherMagic,16,aesIV,0,16);
			AesEngine aes = new AesEngine();
			aes.init(true,aesIV,aesKey);
			
			// Do AES encryption
			for(int x = 0; x < elements; x += 16)
			{
				aes.processBlock(data, x, finalResult, x);
			}
			
			// mod ends as the sum of the first 16 encrypted bytes, taken as unsigned, modulo 3.
			// Sixteen bytes of value 1 give 16 % 3 = 1, which selects SHA-384.
			int mod = 0;
			
			for(int x = 0; x < 16; x++)
			{
				int bigNum = (((int)finalResult[x])&0x00FF);
				mod = (mod * 1) % 3;
				mod = (mod + bigNum) %3;
			}
			
			Digest digest = algorithms[mod];
			
			otherMagic = digest.digest(finalResult,0,elements);
			
			round++;
		} while (round < 64 || 
			((((int)finalResult[elements-1])&0x00FF) > (round - 32))); // done after at least 64 rounds once the last encrypted byte is not greater than round - 32.
		
		// We only want 32 bytes long keys.
		byte[] retval = otherMagic;
		
		// SHA-384 and SHA-512 results are cut to their first 32 bytes.
		if(otherMagic.length > 32)
		{
			retval = new byte[32];
			System.arraycopy(otherMagic,0,retval,0,32);
		}
		
		return retval;
	}
	
	@Override
	public byte[] encrypt(byte[] value, int generationNumber, int objectNumber)
	{
		return value;
	}

	@Override
	public byte[] decrypt(byte[] value, int generationNumber, int objectNumber)
	{
		return value;
	}
	
	/**
	 * This will create the security handler for an encrypted document.
	 *
	 * @param encDict The encryption dictionary, or null if the document is not encrypted.
	 * @param documentID The document ID.
	 * @param password The password to decrypt the document.
	 * @throws PDFInvalidPasswordException If the password is not a user or
	 * owner password.
	 */
	public static PDFSecurityHandler openSecurityHandler(PDFCosDictionaryContainer encDict, byte[] documentID, String password)
		throws PDFInvalidPasswordException
	{
		if(encDict == null)
			return new PDFNoCryptSecurityHandler();
		
		// Single-element arrays serve as out parameters for the raw /U, /O, /UE, /OE and /Perms
		// values.
		byte[][] user = new byte[1][];
		byte[][] owner = new byte[1][];
		byte[][] Ukey = new byte[1][];
		byte[][] Okey = new byte[1][];
		byte[][] rg_Perms = new byte[1][];
		
		PDFStandardSecurityHandler ssh = createFromEncryptDictionary(encDict, documentID, password, user, owner, Ukey, Okey, rg_Perms);

		// The same password is tried as the user password first. The owner check runs only if that
		// fails, and passed1 tells the AES handler which one matched.
		boolean passed1 = ssh.validateUserPassword(user[0], owner[0]);
		if ( passed1 ||
				ssh.validateOwnerPassword(user[0], owner[0])
		)
		{
			if(ssh.getKeySize() == 256)
			{
				//We need to validate the intermediate keys
				((PDFAesSecurityHandler)ssh).deriveEncryptionKey(passed1, user, Ukey, owner, Okey, rg_Perms);
			}
			
			
		}
		else
		{
			throw new PDFInvalidPasswordException("Can not decrypt pdf file. Invalid password.");
		}
		return ssh;
	}
	
	public static PDFStandardSecurityHandler createFromEncryptDictionary(PDFCosDictionaryContainer encDict
			, byte[] documentID, String password
			, byte[][] user, byte[][] owner, byte[][] Ukey, byte[][] Okey, byte[][] rg_Perms)
		throws PDFSecurityException
	{
		if (!encDict.getAsString(PDFCosNames.Filter, "").equals("/Standard"))
		{
			throw new PDFSecurityException("Unknown encryption filter.");
		}
		
		int v = (int) encDict.getAsNumber(PDFCosNames.V, -1.0);
		int r = (int) encDict.getAsNumber(PDFCosNames.R, -1.0);
		
		// Only these V/R pairs are accepted. Any other pair is rejected.
		if(   (v == 1 && r == 2)
			||(v == 1 && r == 3)
			||(v == 2 && r == 3)
			||(v == 2 && r == 2)
			||(v == 5 && r == 5)
			||(v == 5 && r == 6)
			||(v == 4 && r == 4)		
		)
		{
			long permissions = (long)encDict.getAsNumber(PDFCosNames.P, -1.0d);		
			
			int keyLen = 0;
			
			user[0] = encDict.getAsBinary(PDFCosNames.U, null);
			if( user[0] == null )
			{
				throw new PDFSecurityException("/U key is mising.");
			}

			owner[0] = encDict.getAsBinary(PDFCosNames.O, null);
			Ukey[0] = encDict.getAsBinary(PDFCosNames.UE, null);
			Okey[0] = encDict.getAsBinary(PDFCosNames.OE, null);
			rg_Perms[0] = encDict.getAsBinary(PDFCosNames.Perms, null);
			
			PDFStandardSecurityHandler result = null;

			if ((v == 4 && r == 4) || (v == 5 && r == 6) || (v == 5 && r == 5))
			{
				// the crypt filter decides between AES and RC4
				PDFCosName stdCryptFilterDictionary = encDict.getAsCosName(PDFCosNames.StmF, PDFCosNames.Crypt);
				PDFCosDictionary dicContainer = encDict.getAsCosDictionary(
						PDFCosNames.CF, null);
				if (dicContainer != null)
				{
					PDFCosDictionary defDic = dicContainer.getAsCosDictionary(stdCryptFilterDictionary, null);
					if (defDic != null)
					{
						String dicType = defDic.getAsString(PDFCosNames.CFM, "");
						// Any other CFM value, including a missing one, selects RC4. A missing CF
						// or filter entry is rejected.
						if (dicType.equals("/AESV2") || dicType.equals("/AESV3"))
						{
							result = new PDFAesSecurityHandler();
							if(r == 6)
							{
								((PDFAesSecurityHandler)result).setUseEnhancedPasswordValidation(true);
							}
							// A crypt filter Length takes precedence over the top-level Length.
							keyLen = (int) defDic.getAsNumber(PDFCosNames.Length, 0.0);
						}
						else
						{
							result = new PDFRc4SecurityHandler();
						}
					}
				}
				if (result == null)
				{
					throw new PDFSecurityException("Unknown encryption algorithm.");
				}
				result.setEncryptMetadata(encDict.getAsBool(PDFCosNames.EncryptMetadata, true));
			}
			else
			{
				result = new PDFRc4SecurityHandler();
			}
			
			if(keyLen == 0)
				keyLen = (int) encDict.getAsNumber(PDFCosNames.Length, 0.0);
			
			result.setPermissions(permissions);
			result.setRevision(r);
			result.setSourceObjectNumber(encDict.getOriginalObjectNumber());
			result.setUserPassword(password);
			// The one supplied password is used as both user and owner password. Validation
			// decides which role it fits.
			result.setOwnerPassword(password);
			result.setDocumentID(documentID);
			
			// lengths up to 32 are given in bytes
			if(keyLen <= 32)
				keyLen = keyLen * 8;
			
			if( v == 1 )
				result.setKeySize(40);
			else
				result.setKeySize(keyLen);
			
			int keySize = result.getKeySize();
			// Only 40 to 128 bits, or exactly 256, are accepted.
			if (keySize != 256 && (keySize < 40 || keySize > 128))
			{
				throw new PDFSecurityException("Unsupported key length.");
			}
			
			// AES-256 values carry 16 salt bytes after the 32-byte hash.
			int minValueLength = keySize == 256 ? 48 : 32;
			if (user[0].length < minValueLength)
			{
				throw new PDFSecurityException("/U key is invalid.");
			}
			if (owner[0] == null || owner[0].length < minValueLength)
			{
				throw new PDFSecurityException("/O key is invalid.");
			}
			
			return result;
		}
		else
		{
			throw new PDFSecurityException("Unknown encryption algorithm.");
		}
	}
	
	@Override
	public Stream encrypt(Stream data, int generationNumber, int objectNumber)
	{
		return null;
	}

	@Override
	public Stream decrypt(Stream data, int generationNumber, int objectNumber)
	{
		return null;
	}


	@Override
	public PDFCosDictionaryContainer getCosEncryptObject()
	{
		PDFCosDictionaryContainer encDic = new PDFCosDictionaryContainer();
		
		encDic.put(PDFCosNames.Filter, PDFCosNames.Standard);
		// Length is written in bits. The reader accepts both bits and bytes.
		encDic.put(PDFCosNames.Length, new PDFCosNumber(keySize));
		encDic.put(PDFCosNames.O, new PDFCosString(ownerValue));
		encDic.put(PDFCosNames.U, new PDFCosString(userValue));
		// P is written as a 32-bit signed value, so -4 stays -4.
		encDic.put(PDFCosNames.P, new PDFCosNumber((int)getPermissions()));
		
		return encDic;
	}
}
