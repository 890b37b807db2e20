// Stand-in for the 360 account SDK's com.qihoo360.accounts.base.utils.RSAUtil (SDK not served by any
// registry): checks the RSA signature of a client app's signature asset (SignatureVerifier).
// The SDK's verification key is not in the tree: PUBLIC_KEY_IN_BYTES starts empty, and with no key
// every check fails, so nothing is granted until a key (X.509 SubjectPublicKeyInfo) is set.
package com.qihoo360.accounts.base.utils;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class RSAUtil {

    public static byte[] PUBLIC_KEY_IN_BYTES = new byte[0];

    /**
     * SHA-1 digest of the UTF-8 bytes of data.
     */
    public static byte[] MdigestSHA(String data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-1").digest(data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * True if sign is a SHA1withRSA signature over digest made with the private half of the
     * X.509-encoded RSA public key. An empty or malformed key throws InvalidKeySpecException.
     */
    public static boolean decryptByPublicKey(byte[] publicKey, byte[] digest, byte[] sign)
            throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, SignatureException {
        if (publicKey == null || publicKey.length == 0) {
            throw new InvalidKeySpecException("no verification key");
        }
        if (digest == null || sign == null) {
            return false;
        }
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey));
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(key);
        verifier.update(digest);
        return verifier.verify(sign);
    }
}
