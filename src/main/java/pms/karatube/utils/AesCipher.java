/*
 * Encrypts and decrypts strings with AES in CBC mode under a fixed key and IV held by each
 * instance, and checks a file against an expected MD5 hex string. Ciphertext is exchanged as
 * lowercase hex. encrypt pads the text with spaces to a whole number of 16-byte blocks, ciphers it
 * and hex-encodes the result. decrypt turns the hex back into bytes with hexToBytes, deciphers
 * them and trims the padding. The single Cipher object is initialised again on every call, and
 * Cipher is not thread-safe, so one instance must not be used by concurrent callers.
 */
package pms.karatube.utils;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helper class that handles AES ciphering and MD5 file signatures
 *
 */

public class AesCipher {

    /**
     * Stays null if the platform lacks the AES/CBC/NoPadding transformation; encrypt and decrypt
     * then fail with their own wrapped Exception.
     */
    private Cipher cipher;
    /**
     * AES-128 needs exactly 16 bytes for both the IV and the key; each literal is 16 ASCII
     * characters, so getBytes yields 16 bytes.
     */
    private final IvParameterSpec iv = new IvParameterSpec("k13^h7UU819jJ71(".getBytes());
    private final SecretKeySpec key = new SecretKeySpec("YOUR_AES_KEY_16B".getBytes(), "AES");

    public AesCipher() {
        try {
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when MD5 is unavailable or the file cannot be opened, and throws
     * RuntimeException when a read fails part way. The stream is closed in the finally block on
     * every path after it opens.
     */
    private static String computeFileMd5(File file) {

        byte[] buffer = new byte[8192];
        int len;
        MessageDigest digest;
        InputStream is;

        // Use MD5 algorithm
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        // Open file for reading
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            return null;
        }

        // Read file data and update in message digest
        try {
            while ((len = is.read(buffer)) > 0) {
                digest.update(buffer, 0, len);
            }
        } catch (java.io.IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            // close the file
            try {
                is.close();
            } catch (IOException e) {
            }
        }

        // BigInteger(1, …) reads the 16-byte digest as a positive number and drops leading zeros,
        // so a digest starting with 0x0a gives only 31 hex digits; the return pads to 32 with
        // spaces on the left and then turns those spaces into '0'.
        byte[] result = digest.digest();

        // Convert digest in hexadecimal
        return String.format("%32s", new BigInteger(1, result).toString(16)).replace(' ', '0');
    }

    /**
     * Each byte becomes two lowercase hex digits, with a 0 added below 16: 0x0A gives "0a", and
     * byte -1 gives "ff" because & 0xFF removes the sign extension.
     */
    private static String toHex(byte[] buf) {
        if (buf == null)
            return null;
        StringBuilder result = new StringBuilder();
        int last = buf.length;
        for (int i = 0; i < last; i++) {
            result.append((buf[i] & 0xFF) < 16 ? "0" : "");
            result.append(Integer.toHexString(buf[i] & 0xFF));
        }
        return result.toString();
    }

    /**
     * Ignores case, so an uppercase expected hash still matches the lowercase computed one. A null
     * or empty hash, a null file or an unopenable file give false, but a read error escapes as
     * RuntimeException.
     */
    public static boolean verifyFileMd5(final String md5, final File file) {
        if (TextUtils.isEmpty(md5)) {
            return false;
        }
        if (file == null) {
            return false;
        }
        String fileSignature = computeFileMd5(file);
        if (fileSignature == null) {
            return false;
        }
        return fileSignature.equalsIgnoreCase(md5);
    }

    /**
     * Reads two hex digits per byte, so a trailing odd digit is dropped (length 5 gives 2 bytes).
     * Non-hex text throws NumberFormatException. Pairs above 7f wrap to negative bytes through the
     * cast.
     */
    private static byte[] hexToBytes(String str) {
        if (str == null) {
            return null;
        } else if (str.length() < 2) {
            return null;
        } else {
            int len = str.length() / 2;
            byte[] buffer = new byte[len];
            for (int i = 0; i < len; i++) {
                buffer[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
            }
            return buffer;
        }
    }

    // Pads by the length in bytes, which is what the cipher reads: a character outside ASCII takes
    // more than one byte.
    private static String padToBlockSize(String str) {
        // A length that is already a multiple of 16 still gets a full block of 16 spaces, since 16
        // - 0 = 16; 20 bytes get 12 spaces, making 32.
        int length = 16 - str.getBytes().length % 16;
        StringBuilder sb = new StringBuilder(str);
        for (int i = 0; i < length; i++)
            sb.append(' ');
        return sb.toString();
    }

    /**
     * Null or empty text is rejected. Any cipher failure is rethrown as a plain Exception holding
     * only "[encrypt] " plus the message, without the original cause.
     */
    public String encrypt(String text) throws Exception {
        if (text == null || text.length() == 0)
            throw new Exception("Empty string");

        byte[] encrypted;

        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            encrypted = cipher.doFinal(padToBlockSize(text).getBytes());
        } catch (Exception e) {
            throw new Exception("[encrypt] " + e.getMessage());
        }

        return toHex(encrypted).trim();
    }

    /**
     * The hex must decode to a multiple of 16 bytes, or doFinal fails under NoPadding. trim
     * removes the padding spaces, so spaces at either end of the original text are lost in a round
     * trip as well.
     */
    public String decrypt(String code) throws Exception {
        if (code == null || code.length() == 0)
            throw new Exception("Empty string");

        byte[] decrypted;

        try {
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            decrypted = cipher.doFinal(hexToBytes(code));
        } catch (Exception e) {
            throw new Exception("[decrypt] " + e.getMessage());
        }

        return new String(decrypted).trim();
    }
}
