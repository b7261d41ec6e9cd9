/*
 * Produces a Base64 RSA signature of a UTF-8 string from a Base64 PKCS#8 private key, using
 * SHA-256 or SHA-1 as the caller chooses, and returns null if any step fails.
 */
package com.pelvivia.xy.main.pay.gateway;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

class RsaSigner {
    private static final String SHA1_ALGORITHM = "SHA1WithRSA";
    private static final String SHA256_ALGORITHM = "SHA256WithRSA";
    private static final String UTF8_CHARSET = "UTF-8";
    private static final String ALGORITHM_RSA = "RSA";

    public static String sign(String content, String privateKey, boolean useSha256) {

        try {
            // The key text must decode to PKCS#8 bytes; any other format fails here and the method
            // returns null.
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64Codec.decode(privateKey));
            KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM_RSA);
            PrivateKey keyGenerator = keyFactory.generatePrivate(keySpec);
            Signature signature = Signature.getInstance(getSignatureAlgorithm(useSha256));
            signature.initSign(keyGenerator);
            signature.update(content.getBytes(UTF8_CHARSET));
            return Base64Codec.encode(signature.sign());
        } catch (Exception e) {
            e.printStackTrace();
            // Callers must check for null, which covers bad keys, unknown algorithms and encoding
            // errors alike.
            return null;
        }
    }

    private static String getSignatureAlgorithm(boolean useSha256) {
        return useSha256 ? SHA256_ALGORITHM : SHA1_ALGORITHM;
    }
}
