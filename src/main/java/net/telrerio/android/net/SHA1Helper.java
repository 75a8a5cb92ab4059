/*
 * Hashes text with SHA-1 and writes the 20-byte digest as 40 lowercase hex characters.
 */
package net.telrerio.android.net;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 of a text's UTF-8 bytes, in lowercase hex.
 */
public class SHA1Helper {

    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
            // %02x keeps leading zeros, so 0x0a gives "0a". A negative byte still prints as two
            // unsigned digits, so -1 gives "ff".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
