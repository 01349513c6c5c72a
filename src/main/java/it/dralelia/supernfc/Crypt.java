/*
 * Returns the SHA-1 digest of the UTF-8 bytes of text as 40 lowercase hex characters.
 */
package it.dralelia.supernfc;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Crypt {

    public static String doSHA1(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest(text.getBytes(StandardCharsets.UTF_8))) {
                // %02x keeps a leading zero and treats the byte as unsigned: 10 gives "0a", -1
                // gives "ff".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so the checked exception is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }
}
