/*
 * Returns the lowercase hex SHA-256 of the decimal username followed by the password, encoded with
 * the platform default charset.
 */
package uz.uzex.gosnomer.gosnomer.Service;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {
    public static String sha256Hex(long username, String password) {
        String s = String.valueOf(username)+password;
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        byte[] hash = md.digest(s.getBytes());
        StringBuffer hexString = new StringBuffer();

        for (int i = 0; i < hash.length; i++) {
            // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1, so every
            // byte gives two zero-padded digits. For example, 0x0f becomes "10f" and then "0f".
            hexString.append(Integer.toString((hash[i] & 0xff) + 0x100, 16).substring(1));
        }
        return hexString.toString();
    }
}
