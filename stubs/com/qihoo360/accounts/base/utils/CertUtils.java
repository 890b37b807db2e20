// Stand-in for the 360 account SDK's com.qihoo360.accounts.base.utils.CertUtils (SDK not served by
// any registry): the public keys of the certificates an installed package is signed with.
// SignatureVerifier signs over the first key, and AccountBinder reports it as the client's "sig".
package com.qihoo360.accounts.base.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;

public class CertUtils {

    /**
     * One string per signing certificate, in the order the package manager lists them: the
     * modulus in lower-case hex for RSA keys, otherwise the hex of the encoded key. Returns null
     * if the package is unknown or has no readable certificate.
     */
    public static String[] getPublicKeys(Context context, String packageName) {
        PackageInfo info;
        try {
            info = BinderUtils.getPackageInfo(context.getPackageManager(), packageName,
                    PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        if (info == null || info.signatures == null || info.signatures.length == 0) {
            return null;
        }
        List<String> keys = new ArrayList<String>();
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (Signature signature : info.signatures) {
                try {
                    X509Certificate cert = (X509Certificate) factory.generateCertificate(
                            new ByteArrayInputStream(signature.toByteArray()));
                    keys.add(keyString(cert.getPublicKey()));
                } catch (CertificateException e) {
                }
            }
        } catch (CertificateException e) {
            return null;
        }
        return keys.isEmpty() ? null : keys.toArray(new String[keys.size()]);
    }

    private static String keyString(PublicKey key) {
        if (key instanceof RSAPublicKey) {
            return ((RSAPublicKey) key).getModulus().toString(16);
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : key.getEncoded()) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
