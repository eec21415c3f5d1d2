package com.youdao.sdk.app;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a request so that only the speech service reads it.
 */
public class EncryptHelper {

    /** The speech service's RSA public key, X.509 in Base64. */
    private static final String SERVICE_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxUxlHp8iNZZ113CtqwcouUc1zMvctdmoY2vu0yQRBe9vcDrop/SnBoHhqU+jXZ4suT2t7D4dGJgJ6nwm6u48vFnVL+DMo9BvR1Y337K5kagkiSDmqkhYzTOG274H6GB8Fhpzy3Zz7B/uBQKZWiAmzcKp/OaNHGQTgJH1XroN4pb/1AVcPYcsXyRWG5f8GE/0J4GLf1uW89JWSphGuOh+G2+Dd9UmwgVQwayemmiKqZKkErAZIjZHi8SLMs3Er+GgHVshmjlJWTCdTLXTxfvj/YZEvXw6qXatviTf3rY+/IqmN0cTWYlY+PX2INBUmHk6DzRyTmgXqv+QVXimwmVpYQIDAQAB";

    /**
     * Returns {s, et} in Base64: s is the UTF-8 text under AES-128-CBC with a fresh random key and
     * IV; et is that key followed by the IV, under the service's RSA key (PKCS#1 padding).
     */
    public static String[] generateEncryptV1(String plain) {
        try {
            // The first 16 bytes are the AES-128 key and the last 16 the IV; both go in et, so the
            // receiver must split them the same way.
            byte[] keyAndIv = new byte[32];
            // A fresh key and IV on every call, so the same text never gives the same s twice.
            new SecureRandom().nextBytes(keyAndIv);
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyAndIv, 0, 16, "AES"), new IvParameterSpec(keyAndIv, 16, 16));
            byte[] s = aes.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // The 32 bytes fit in one PKCS#1 block when the key's modulus is at least 43 bytes (32
            // plus 11 of padding).
            rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(SERVICE_PUBLIC_KEY, Base64.DEFAULT))));
            byte[] et = rsa.doFinal(keyAndIv);
            // NO_WRAP gives each value as one line with no breaks.
            return new String[]{Base64.encodeToString(s, Base64.NO_WRAP), Base64.encodeToString(et, Base64.NO_WRAP)};
        } catch (GeneralSecurityException e) {
            // Reached only if an algorithm is missing or the key does not parse.
            throw new IllegalStateException(e);
        }
    }
}
