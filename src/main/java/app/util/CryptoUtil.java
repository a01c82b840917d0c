/*
 * Encrypts and decrypts strings with PBEWithMD5AndDES, using the app's API key as the passphrase
 * together with the class's fixed salt and iteration count. encrypt turns the string's bytes into
 * ciphertext and then into Base64 text via Base64Util, and decrypt reverses both steps. Each call
 * rebuilds the key and cipher from scratch. The Safe variants do the same work but return an empty
 * string instead of throwing.
 */
package app.util;

import com.telnelix.mobiqos.application.AppMobiQoS;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class CryptoUtil {

    // 8-byte Salt
    private static final byte[] salt = {
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
    };

    // Iteration count
    private static final int iterationCount = 20;

    /**
     * Only reached with non-empty text, since the callers' empty-string check comes first and
     * Base64Util.decodeBytes fails on an empty array.
     */
    private static byte[] toBytes(String s) {
        return Base64Util.decode(s);
    }

    private static String toBase64(byte[] b) {
        return Base64Util.encode(b);
    }

    public static String decrypt(String property) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // An empty string bypasses the cipher in both directions, so "" round-trips as "", while
        // null throws NullPointerException here.
        if (property.equals("")) return "";

	    // Changing the API key, the salt or the iteration count makes existing stored ciphertext
	    // undecryptable and unmatchable by lookups.
	    char[] passphrase = AppMobiQoS.getApiKey().toCharArray();

	    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
	    SecretKey key = keyFactory.generateSecret(new PBEKeySpec(passphrase));

	    Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");

	    cipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(salt, iterationCount));

        // Bytes become a String with the platform default charset, matching the getBytes call in
        // encrypt.
        return new String(cipher.doFinal(toBytes(property)));
    }

    public static String decryptSafe(String property) {
        try {
            if (property.equals("")) return "";

            char[] passphrase = AppMobiQoS.getApiKey().toCharArray();

            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            SecretKey key = keyFactory.generateSecret(new PBEKeySpec(passphrase));

            Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");

            cipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(salt, iterationCount));

            return new String(cipher.doFinal(toBytes(property)));
        } catch (Exception ignore) {
            // Any failure, including null input or a wrong key, gives the same empty string as
            // empty input.
            return "";
        }
    }

    public static String encrypt(String property) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (property.equals("")) return "";

	    char[] passphrase = AppMobiQoS.getApiKey().toCharArray();

	    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
	    SecretKey key = keyFactory.generateSecret(new PBEKeySpec(passphrase));

	    Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");

	    cipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(salt, iterationCount));

	    // The same input and key give the same output, since salt and iteration count are
	    // constant; CellDataDatabase relies on that to find rows by encrypted id.
	    return toBase64(cipher.doFinal(property.getBytes()));
	}

    public static String encryptSafe(String property) {
        try {
            if (property.equals("")) return "";

            char[] passphrase = AppMobiQoS.getApiKey().toCharArray();

            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            SecretKey key = keyFactory.generateSecret(new PBEKeySpec(passphrase));

            Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");

            cipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(salt, iterationCount));

            return toBase64(cipher.doFinal(property.getBytes()));
        } catch (Exception ignore) {
            // Returns "" on any failure, so callers cannot tell a failed encryption from empty
            // input.
            return "";
        }
	}
}
