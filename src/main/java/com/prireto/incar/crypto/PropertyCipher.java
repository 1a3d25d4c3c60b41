/*
 * Turns property strings into Base64 ciphertext and back with password-based encryption,
 * PBEWithMD5AndDES. encrypt and decrypt each build a fresh key factory, key and cipher on every
 * call from the shared static PASSWORD and SALT with 20 iterations. So a value can only be
 * decrypted with the same pair that encrypted it.
 */
package com.prireto.incar.crypto;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/*
VERY basic cipher. It uses a method called PBE to encrypt and decrypt property strings, Base64 encoded.
*/
public final class PropertyCipher {


    /**
     * A single shared instance; the private constructor blocks others.
     */
    public static final PropertyCipher INSTANCE = new PropertyCipher();


    private PropertyCipher() {
        super();
    }

    /**
     * Encodes the text as UTF-8 and encrypts it in mode 1, Cipher.ENCRYPT_MODE. The output is
     * Base64, so it can be stored as a string.
     */
    public final String encrypt(String property) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeyFactory keyFactory;
        PBEKeySpec keySpec;
        Charset charset;
        byte[] param;
        Cipher pbeCipher;
        keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
        keySpec = new PBEKeySpec(PASSWORD);
        pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
        pbeCipher.init(1, (Key) keyFactory.generateSecret((KeySpec) keySpec), (AlgorithmParameterSpec) new PBEParameterSpec(SALT, 20));
        charset = Charset.forName("UTF-8");
        param = property.getBytes(charset);
        return toBase64(pbeCipher.doFinal(param));
    }

    /**
     * Reverses encrypt: Base64-decodes, decrypts in mode 2 (Cipher.DECRYPT_MODE) and reads the
     * bytes as UTF-8. Altered input or a different key usually fails the padding check and throws
     * BadPaddingException.
     */
    public final String decrypt(String property) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
        PBEKeySpec keySpec = new PBEKeySpec(PASSWORD);
        Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
        pbeCipher.init(2, (Key) keyFactory.generateSecret((KeySpec) keySpec), (AlgorithmParameterSpec) new PBEParameterSpec(SALT, 20));
        byte[] ret = pbeCipher.doFinal(fromBase64(property));
        return new String(ret, Charset.forName("UTF-8"));
    }

    public final String toBase64(byte[] bytes) {
        // Flag 0 is Base64.DEFAULT, which wraps long output with newlines; fromBase64 with DEFAULT
        // accepts those newlines.
        String ret = Base64.encodeToString(bytes, 0);
        return ret;
    }

    public final byte[] fromBase64(String str) {
        byte[] ret = Base64.decode(str, Base64.DEFAULT);
        return ret;
    }

    /**
     * Both are set once in the static block and shared by every encrypt and decrypt call.
     */
    private static final char[] PASSWORD;
    private static final byte[] SALT;

    static {
        String property = "PBE_PASSWORD_PLACEHOLDER";
        PASSWORD = property.toCharArray();
        // replace with the real 8-byte salt
        SALT = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    }
}
