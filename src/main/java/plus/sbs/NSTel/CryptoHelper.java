package plus.sbs.NSTel;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with the key and IV that the app and the server share. Requests and
 * answers travel as the hex text that encode gives.
 */
public class CryptoHelper {

    private static final String KEY = "NSTel2017SecKey!";
    private static final String IV = "NSTel2017InitVec";

    private final SecretKeySpec keySpec = new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES");
    private final IvParameterSpec ivSpec = new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8));

    public byte[] encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Takes the hex text that encode gives. */
    public byte[] decrypt(String hex) throws Exception {
        // Two hex digits make one byte; an odd last digit is dropped, so 33 characters give 16
        // bytes.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // A non-hex pair throws NumberFormatException; the cast keeps the low 8 bits, so "ff"
            // gives -1.
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        return cipher.doFinal(data);
    }

    public static String encode(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            // Two lowercase digits per byte, so -1 gives "ff" and decrypt reads it back.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
