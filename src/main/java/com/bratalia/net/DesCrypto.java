/*
 * Two static helpers that are inverses of each other. encrypt applies DES/CBC/PKCS5 to the
 * string's bytes, Base64-encodes the result without line wrapping, then URL-encodes it as UTF-8.
 * decrypt undoes these steps in reverse order. Both build the key and IV from the same constant
 * bytes, and both log any exception and return null.
 */
package com.bratalia.net;

import android.text.TextUtils;
import android.util.Base64;

import com.utils.Logger;

import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DesCrypto {

    /**
     * Null or empty input is returned unchanged without decoding; any decoding or decryption
     * failure returns null.
     */
    public static String decrypt(String message) {

        String value = message;

        if (!TextUtils.isEmpty(message)) {
            try {
                // URL decoding must come first, because encrypt URL-encodes after Base64, which
                // escapes the Base64 characters '+', '/' and '='.
                String decodeMsg = URLDecoder.decode(message, "UTF-8");
                byte[] x = Base64.decode(decodeMsg, Base64.NO_WRAP);
                DESKeySpec keySpec = new DESKeySpec("".getBytes());
                SecretKeyFactory keyFactory = SecretKeyFactory
                        .getInstance("DES");
                SecretKey key = keyFactory.generateSecret(keySpec);

                Cipher dcipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                dcipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(
                        "".getBytes()));
                byte[] decryptedArray = dcipher.doFinal(x);

                // Both new String(byte[]) and getBytes() use the platform default charset, so text
                // survives the round trip only when both ends use the same charset.
                value = new String(decryptedArray);
            } catch (Exception e) {
					 Logger.logException("CryptUtils", e);
					 value = null;
            }
        }

        return value;
    }

    public static String encrypt(String message) {
        String value = null;
        try {
            // A null message throws here; the exception is caught and null is returned.
            byte[] input = message.getBytes();

            DESKeySpec keySpec = new DESKeySpec("".getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory
                    .getInstance("DES");
            SecretKey key = keyFactory.generateSecret(keySpec);

            Cipher ecipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            ecipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(
                    "".getBytes()));

            byte[] encode = ecipher.doFinal(input);
            value = Base64.encodeToString(encode, Base64.NO_WRAP);
            value = URLEncoder.encode(value, "UTF-8");

        } catch (Exception e) {
			Logger.logException("CryptUtils", e);
			value = null;
        }

        return value;
    }
}
