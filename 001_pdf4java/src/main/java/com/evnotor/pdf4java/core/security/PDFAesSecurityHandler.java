/*
 * Implements AES encryption and decryption of object data for the standard security handler, with
 * a per-object key from the base class for 128-bit keys and one shared file key for 256-bit keys.
 * For writing, init produces the 256-bit user and owner values, encrypted keys and /Perms, or
 * defers to the base class for 128 bits, and getCosEncryptObject puts them into the encryption
 * dictionary. For reading, deriveEncryptionKey recovers the file key once a password is accepted.
 * Streams are encrypted either at once through encryptBytes or piecewise through setupObjectKey,
 * writeEncryptedBytes and finishStream, called in that order.
 */
package com.evnotor.pdf4java.core.security;

import com.evnotor.pdf4java.core.cos.PDFCosBoolean;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosString;
import com.evnotor.pdf4java.core.exceptions.PDFSecurityException;
import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.core.security.crypto.Sha256Digest;
import com.evnotor.pdf4java.core.security.crypto.text.PasswordNormalizer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

/// Security handler of the standard filter with AES encryption: AESV2 (128-bit key) or AESV3 (256-bit key, revision 6).
///
public class PDFAesSecurityHandler extends PDFStandardSecurityHandler
{
    /// Appended to the object key material of AESV2 ("sAlT").
    ///
    private static final byte[] AES_SALT = { 0x73, 0x41, 0x6C, 0x54 };

    /**
     * Supplies every IV and, for 256-bit keys, the file key and the salts.
     */
    private final SecureRandom random = new SecureRandom();

    /// The file key of AES-256 documents.
    ///
    private byte[] fileKey;

    /**
     * Filled either by init for writing or by deriveEncryptionKey from a file being read;
     * getCosEncryptObject writes them for 256-bit keys.
     */
    private byte[] userEncryptedKey;
    private byte[] ownerEncryptedKey;
    private byte[] perms;

    /// The cipher of the stream written piecewise, and its IV while not yet written.
    ///
    private Cipher streamCipher;
    private byte[] pendingIV;

    public PDFAesSecurityHandler()
    {
        super();
    }

    /// Sets the key size: 128 (AESV2) or 256 (AESV3).
    ///
    @Override
    public void setKeySize(int keySize)
    {
        if (keySize != 128 && keySize != 256)
        {
            throw new IllegalArgumentException("Valid values for keySize are 128 and 256.");
        }
        super.setKeySize(keySize);
    }

    /// Sets whether AES-256 passwords are checked with the revision 6 hash.
    ///
    public void setUseEnhancedPasswordValidation(boolean value)
    {
        setUseEnhancedPasswordValidation2(value);
    }

    private byte[] objectKey(int objNum, int objGen)
    {
        // For 128-bit keys the base class derives a key from the object number, generation and
        // salt; 256-bit keys use fileKey directly, so init or deriveEncryptionKey must run first.
        return getKeySize() == 256 ? fileKey : getObjectEncryptionKey(objNum, objGen, AES_SALT);
    }

    private static Cipher cipher(String transformation, int mode, byte[] key, byte[] iv)
    {
        try
        {
            Cipher c = Cipher.getInstance(transformation);
            // A null IV is passed only for the ECB encryption of /Perms.
            if (iv != null)
            {
                c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            }
            else
            {
                c.init(mode, new SecretKeySpec(key, "AES"));
            }
            return c;
        }
        catch (GeneralSecurityException e)
        {
            throw new PDFSecurityException("AES is not available.", e);
        }
    }

    private static byte[] run(Cipher c, byte[] data)
    {
        try
        {
            return c.doFinal(data);
        }
        catch (GeneralSecurityException e)
        {
            throw new PDFSecurityException("AES failed.", e);
        }
    }

    /// Encrypts data: a random 16-byte IV followed by the AES-CBC data with PKCS#5 padding.
    ///
    @Override
    public byte[] encryptBytes(byte[] data, int objNum, int objGen)
    {
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        // A fresh IV per call makes equal data encrypt differently; PKCS5 padding adds 1 to 16
        // bytes, so 10 bytes of data give 16 + 16 = 32 bytes.
        byte[] encrypted = run(cipher("AES/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, objectKey(objNum, objGen), iv), data);
        byte[] result = new byte[16 + encrypted.length];
        System.arraycopy(iv, 0, result, 0, 16);
        System.arraycopy(encrypted, 0, result, 16, encrypted.length);
        return result;
    }

    /// Decrypts data made of a 16-byte IV and AES-CBC data; data shorter than a block gives no bytes.
    ///
    @Override
    public byte[] decryptBytes(byte[] data, int objNum, int objGen)
    {
        // Needs the IV plus at least one whole block; anything shorter or not block-aligned gives
        // an empty result rather than an error.
        if (data.length < 32 || data.length % 16 != 0)
        {
            return new byte[0];
        }
        // Decrypting without padding removal means a last byte outside 1..16 keeps every byte
        // instead of raising an exception.
        Cipher c = cipher("AES/CBC/NoPadding", Cipher.DECRYPT_MODE, objectKey(objNum, objGen), Arrays.copyOf(data, 16));
        byte[] plain = run(c, Arrays.copyOfRange(data, 16, data.length));
        int pad = plain[plain.length - 1] & 0xFF;
        // The last byte gives the pad length; e.g. a last byte of 4 drops 4 bytes, while 0 or a
        // value above 16 leaves the data as is.
        return pad >= 1 && pad <= 16 ? Arrays.copyOf(plain, plain.length - pad) : plain;
    }

    @Override
    public void setupObjectKey(int objNum, int objGen)
    {
        // The IV is made now but written only ahead of the first encrypted bytes.
        pendingIV = new byte[16];
        random.nextBytes(pendingIV);
        streamCipher = cipher("AES/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, objectKey(objNum, objGen), pendingIV);
    }

    @Override
    public void writeEncryptedBytes(byte[] data, int offset, int length, Stream output)
    {
        if (pendingIV != null)
        {
            // The first call for an object puts the IV ahead of the ciphertext, the same layout
            // encryptBytes returns.
            output.write(pendingIV, 0, 16);
            pendingIV = null;
        }
        // update may hold back bytes until a whole block is available, returning null or fewer
        // bytes than given.
        byte[] out = streamCipher.update(data, offset, length);
        if (out != null)
        {
            output.write(out, 0, out.length);
        }
    }

    @Override
    public void finishStream(Stream output)
    {
        // Writes the IV if no data was written, so an empty stream still starts with it.
        writeEncryptedBytes(new byte[0], 0, 0, output);
        // doFinal flushes the held-back bytes plus padding; the cipher is then dropped, so each
        // new stream needs setupObjectKey again.
        byte[] out = run(streamCipher, new byte[0]);
        output.write(out, 0, out.length);
        streamCipher = null;
    }

    @Override
    public void encryptStream(Stream input, Stream output, int objNum, int objGen)
    {
        // Reads all remaining input into memory and encrypts it in one call.
        byte[] data = encryptBytes(input.readToEnd(), objNum, objGen);
        output.write(data, 0, data.length);
    }

    @Override
    public Stream wrapEncryptStream(Stream input, int objNum, int objGen)
    {
        return new PDFBlockStream(encryptBytes(input.readToEnd(), objNum, objGen));
    }

    @Override
    public Stream wrapDecryptStream(Stream input, int objNum, int objGen)
    {
        return new PDFBlockStream(decryptBytes(input.readToEnd(), objNum, objGen));
    }

    private static byte[] passwordBytes(String password)
    {
        byte[] bytes = PasswordNormalizer.normalize(password != null ? password : "").getBytes(StandardCharsets.UTF_8);
        // Passwords are cut to 127 UTF-8 bytes after normalization; null counts as the empty
        // password.
        return bytes.length > 127 ? Arrays.copyOf(bytes, 127) : bytes;
    }

    private static byte[] concat(byte[]... parts)
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        for (byte[] part : parts)
        {
            if (part != null)
            {
                buffer.write(part, 0, part.length);
            }
        }
        return buffer.toByteArray();
    }

    /// The hash of a password with a salt (and the 48-byte /U value for the owner): SHA-256 for
    /// revision 5, the iterated hash for revision 6.
    ///
    private byte[] passwordHash(byte[] password, byte[] salt, byte[] userKey)
    {
        // concat skips a null userKey, so user hashes cover password and salt only, while owner
        // hashes also cover the 48-byte user value.
        byte[] hash = new Sha256Digest().digest(concat(password, salt, userKey));
        if (getUseEnhancedPasswordValidation() || getRevision() == 6)
        {
            // With the enhanced flag or revision 6, the SHA-256 result is passed on to the
            // inherited computeHash.
            hash = computeHash(password, hash, userKey);
        }
        return hash;
    }

    /// Derives the AES-256 file key from /UE (user password) or /OE (owner password) once a password is validated.
    ///
    public void deriveEncryptionKey(boolean userPassed, byte[][] user, byte[][] userKey, byte[][] owner, byte[][] ownerKey,
            byte[][] permissions)
    {
        byte[] key;
        byte[] encryptedKey;
        if (userPassed)
        {
            // Bytes 40 to 47 hold the key salt, the second half of the 16 salt bytes init appends
            // after the hash.
            key = passwordHash(passwordBytes(getUserPassword()), Arrays.copyOfRange(user[0], 40, 48), null);
            encryptedKey = userKey[0];
        }
        else
        {
            // The owner hash also takes the first 48 bytes of the user value, as init does when it
            // builds the owner value.
            key = passwordHash(passwordBytes(getOwnerPassword()), Arrays.copyOfRange(owner[0], 40, 48),
                    Arrays.copyOf(user[0], 48));
            encryptedKey = ownerKey[0];
        }
        if (encryptedKey == null || encryptedKey.length < 32)
        {
            throw new PDFSecurityException("/UE or /OE key is invalid.");
        }
        // The first 32 bytes of /UE or /OE are two whole blocks, decrypted with a zero IV and no
        // padding.
        fileKey = run(cipher("AES/CBC/NoPadding", Cipher.DECRYPT_MODE, key, new byte[16]), Arrays.copyOf(encryptedKey, 32));
        userValue = user[0];
        ownerValue = owner[0];
        userEncryptedKey = userKey[0];
        ownerEncryptedKey = ownerKey[0];
        perms = permissions[0];
    }

    /// Prepares the handler for writing: AES-256 (revision 6) values when the key size is 256 or
    /// forceAES256 is set, else the AESV2 values.
    ///
    @Override
    public void init(boolean forceAES256)
    {
        if (forceAES256)
        {
            super.setKeySize(256);
        }
        if (getKeySize() != 256)
        {
            super.init(false);
            return;
        }
        setRevision(6);
        setUseEnhancedPasswordValidation2(true);
        // The file key is random and independent of the passwords; each password only encrypts it
        // into the user or owner encrypted key.
        fileKey = new byte[32];
        random.nextBytes(fileKey);

        // The first 8 salt bytes go into the validation hash and the last 8 into the
        // key-encrypting hash; both are stored after the hash.
        byte[] salts = new byte[16];
        random.nextBytes(salts);
        byte[] userPassword = passwordBytes(getUserPassword());
        userValue = concat(passwordHash(userPassword, Arrays.copyOf(salts, 8), null), salts);
        userEncryptedKey = run(cipher("AES/CBC/NoPadding", Cipher.ENCRYPT_MODE,
                passwordHash(userPassword, Arrays.copyOfRange(salts, 8, 16), null), new byte[16]), fileKey);

        // Fresh salts for the owner, whose hashes also cover the complete user value just built.
        random.nextBytes(salts);
        byte[] ownerPassword = passwordBytes(getOwnerPassword());
        ownerValue = concat(passwordHash(ownerPassword, Arrays.copyOf(salts, 8), userValue), salts);
        ownerEncryptedKey = run(cipher("AES/CBC/NoPadding", Cipher.ENCRYPT_MODE,
                passwordHash(ownerPassword, Arrays.copyOfRange(salts, 8, 16), userValue), new byte[16]), fileKey);

        long p = getPermissions();
        byte[] block = new byte[16];
        // Bytes 0 to 3 hold the permissions low byte first, e.g. p = -4 gives FC FF FF FF; bytes 4
        // to 7 are set to FF.
        for (int i = 0; i < 4; i++)
        {
            block[i] = (byte) (p >> (8 * i));
            block[4 + i] = (byte) 0xFF;
        }
        // Byte 8 records whether metadata is encrypted; bytes 12 to 15 stay 0.
        block[8] = (byte) (getEncryptMetadata() ? 'T' : 'F');
        block[9] = 'a';
        block[10] = 'd';
        block[11] = 'b';
        // One block encrypted with ECB under the file key, so no IV is involved.
        perms = run(cipher("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, fileKey, null), block);
    }

    /// Gets the encryption dictionary: V4 R4 with /AESV2, or V5 R6 with /AESV3.
    ///
    @Override
    public PDFCosDictionaryContainer getCosEncryptObject()
    {
        boolean aes256 = getKeySize() == 256;
        PDFCosDictionaryContainer encObj = super.getCosEncryptObject();
        // Replaces any V and R the base dictionary holds with the AES values.
        encObj.put(PDFCosNames.V, new PDFCosNumber(aes256 ? 5 : 4));
        encObj.put(PDFCosNames.R, new PDFCosNumber(aes256 ? 6 : 4));
        encObj.put(PDFCosNames.StmF, PDFCosNames.StdCF);
        encObj.put(PDFCosNames.StrF, PDFCosNames.StdCF);

        PDFCosDictionary stdFilter = new PDFCosDictionary();
        stdFilter.put(PDFCosNames.CFM, new PDFCosName(aes256 ? "/AESV3" : "/AESV2"));
        stdFilter.put(PDFCosNames.AuthEvent, new PDFCosName("/DocOpen"));
        stdFilter.put(PDFCosNames.Length, new PDFCosNumber(aes256 ? 32 : 16));
        PDFCosDictionary filters = new PDFCosDictionary();
        filters.put(PDFCosNames.StdCF, stdFilter);
        encObj.put(PDFCosNames.CF, filters);

        // The encrypted keys and /Perms exist only for 256-bit keys, set by init or
        // deriveEncryptionKey.
        if (aes256)
        {
            encObj.put(PDFCosNames.UE, new PDFCosString(userEncryptedKey));
            encObj.put(PDFCosNames.OE, new PDFCosString(ownerEncryptedKey));
            encObj.put(PDFCosNames.Perms, new PDFCosString(perms));
        }
        if (!getEncryptMetadata())
        {
            encObj.put(PDFCosNames.EncryptMetadata, new PDFCosBoolean(false));
        }
        return encObj;
    }
}
