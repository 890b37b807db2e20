/*
 * Checks that another installed package carries a signature file bound to its own signing key.
 * verify reads the package's public keys, parses the header of its asset "qihoo360account.sig",
 * rebuilds a string from those header fields and the first public key, hashes it with
 * RSAUtil.MdigestSHA and has RSAUtil check the stored signature against
 * RSAUtil.PUBLIC_KEY_IN_BYTES. The parsed fields also become the SsoInfo returned by getInfo,
 * which stays null until a header has been read.
 */
package com.qihoo360.accounts.sso.client;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.qihoo360.accounts.base.utils.CertUtils;
import com.qihoo360.accounts.base.utils.RSAUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;

public class SignatureVerifier {
    private final String packageName;
    private SsoInfo info;

    private int format;
    private int capabilities;
    private int version;
    private String label;
    private byte[] signature;

    public SignatureVerifier(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Returns false when the package has no public keys, is not installed, lacks the asset, or any
     * of the caught checked exceptions occurs; runtime exceptions propagate to the caller.
     */
    public boolean verify(Context context) {
        boolean res = false;
        try {
            String[] publicKeys = CertUtils.getPublicKeys(context, packageName);

            if (publicKeys != null && publicKeys.length > 0) {

                // CONTEXT_IGNORE_SECURITY lets this process load the other package's resources so
                // its assets can be opened.
                Context pkgCtx = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
                Resources r = pkgCtx.getResources();
                InputStream is = r.getAssets().open("qihoo360account.sig");
                try {
                    readHeader(is);
                } finally {
                    is.close();
                }

                String publicKey = publicKeys[0];
                String data = buildKey(publicKey);


                byte[] dMd5 = RSAUtil.MdigestSHA(data);
                res = RSAUtil.decryptByPublicKey(RSAUtil.PUBLIC_KEY_IN_BYTES, dMd5, getSignature());

            }
        } catch (PackageManager.NameNotFoundException e) {
            res = false;
        } catch (IOException e) {
            res = false;
        } catch (InvalidKeyException e) {
            res = false;
        } catch (NoSuchAlgorithmException e) {
            res = false;
        } catch (InvalidKeySpecException e) {
            res = false;
        } catch (SignatureException e) {
            res = false;
        }
        return res;
    }

    /**
     * Big-endian layout: three ints, a modified-UTF-8 label, an int length, then that many
     * signature bytes. The length check rejects negative sizes and sizes beyond what the stream
     * reports available. The SsoInfo takes the package name's hash, not a value from the file.
     */
    private void readHeader(InputStream is) throws IOException {
        DataInputStream dis = new DataInputStream(is);
        format = dis.readInt();
        capabilities = dis.readInt();
        version = dis.readInt();
        label = dis.readUTF();
        int signLen = dis.readInt();
        if (signLen < 0 || signLen > dis.available()) {
            throw new IOException("Invalid signature length: " + signLen);
        }
        signature = new byte[signLen];
        dis.read(signature);
        info = new SsoInfo(packageName.hashCode(), capabilities, version, label);
    }

    /**
     * Appends decimal and text forms with no separators, e.g. format 1, capabilities 5, version 2,
     * label "a" and key "K" give "152aK"; this order must match the one used when the signature
     * was made.
     */
    public String buildKey(String pubKey) {
        StringBuffer sb = new StringBuffer();
        sb.append(format).append(capabilities).append(version).append(label).append(pubKey);
        return sb.toString();
    }

    public byte[] getSignature() {
        return signature;
    }

    public SsoInfo getInfo() {
        return info;
    }
}
