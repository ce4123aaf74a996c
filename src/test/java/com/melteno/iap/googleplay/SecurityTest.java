/*
 * Checks Security.verifyPurchase against a freshly generated RSA key pair. A SHA1withRSA signature
 * over the exact purchase JSON is accepted. The same signature over different JSON, or an empty
 * signature, is refused. A key string that is not a usable public key makes the call throw
 * IOException.
 */
package com.melteno.iap.googleplay;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

// Apart from UnityIapTest: each test class runs in its own JVM, and billing is set up once per process.
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    @Test
    public void signatureCheckAcceptsOnlyTheKeysOwnSignature() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The public key is passed in its encoded form as single-line Base64, because NO_WRAP
        // leaves out line breaks.
        String key = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
        String json = "{\"productId\":\"coins_100\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        // The bytes are signed as UTF-8, so the check must hash the JSON with the same encoding to
        // match.
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        assertTrue(Security.verifyPurchase(key, json, signature));
        assertFalse(Security.verifyPurchase(key, "{\"productId\":\"coins_500\"}", signature));
        assertFalse(Security.verifyPurchase(key, json, ""));
        try {
            Security.verifyPurchase("bm90IGEga2V5", json, signature);
            // Reached only when no IOException was thrown; any other exception type propagates and
            // fails the test.
            throw new AssertionError("a bad key must throw");
        } catch (IOException expected) {
        }
    }
}
