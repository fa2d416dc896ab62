/*
 * Tests PKIAuthenticator and UserCertValidator against users of the private CA whose records sit
 * in the H2 database at TestPki.DB_URL. Messages signed by TestPki are checked for the accepted
 * input forms and the data and real name recovered. The tests also cover refusal of revoked and
 * forged signers, the error text of each failure path, and that a failed check clears earlier
 * data.
 */
package com.renmeno.cmp.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renmeno.jce.provider.X509CertificateObject;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;

/**
 * Messages and certificates of users of the private CA kept in the database.
 */
public class PrivateCATest
{
    private static PKIAuthenticator privateAuth() throws Exception
    {
        PKIAuthenticator auth = new PKIAuthenticator();
        // Database access through the H2 driver as user sa with an empty password.
        auth.initPrivate("org.h2.Driver", TestPki.DB_URL, "sa", "");
        return auth;
    }

    @Test
    public void verifiesBase64AndPemMessage() throws Exception
    {
        PKIAuthenticator auth = privateAuth();
        String msg = TestPki.sign("hello", TestPki.privUser, TestPki.privCA);
        assertTrue(auth.verifyMessage(msg));
        assertEquals("hello", new String(auth.getData(), StandardCharsets.UTF_8));
        assertEquals(TestPki.REAL_NAME, auth.getAltName());
        // Wraps the base64 text every 64 characters and adds PKCS7 markers; a 130-character
        // message becomes lines of 64, 64 and 2.
        String pem = "-----BEGIN PKCS7-----\n" + msg.replaceAll("(.{64})", "$1\n") + "\n-----END PKCS7-----";
        assertTrue(auth.verifyMessage(pem));
    }

    @Test
    public void verifiesThroughDataSource() throws Exception
    {
        JdbcDataSource ds = new JdbcDataSource();
        ds.setURL(TestPki.DB_URL);
        ds.setUser("sa");
        PKIAuthenticator auth = new PKIAuthenticator();
        auth.initPrivate(ds);
        assertTrue(auth.verifyMessage(TestPki.sign("hi", TestPki.privUser, TestPki.privCA)));
    }

    @Test
    public void rejectsRevokedSerialAndForgedSignature() throws Exception
    {
        PKIAuthenticator auth = privateAuth();
        // The signature is sound, but the database check must refuse this signer, which
        // verifyMessage reports as a revoked or invalid certificate.
        assertFalse(auth.verifyMessage(TestPki.sign("x", TestPki.privRevoked, TestPki.privCA)));
        assertTrue(auth.getError(), auth.getError().startsWith("Revoked or Invalid Certificate"));
        // Built with subject CN=User,O=Test,C=KR, the public user key, the private CA and serial
        // 100; the private check must refuse it like the revoked one.
        X509Certificate forged = TestPki.cert("CN=User,O=Test,C=KR", TestPki.pubKey, TestPki.privCA, 100, null);
        assertFalse(auth.verifyMessage(TestPki.sign("x", forged, TestPki.privCA)));
        assertTrue(auth.getError(), auth.getError().startsWith("Revoked or Invalid Certificate"));
    }

    @Test
    public void isValidRoutesPrivateUserByIssuer() throws Exception
    {
        assertTrue(privateAuth().isValid(new X509Certificate[]{TestPki.privUser}));
    }

    @Test
    public void getTrustedReadsKeystore() throws Exception
    {
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(null, null);
        ks.setCertificateEntry("private", TestPki.privCA);
        ks.setCertificateEntry("public", TestPki.pubCA);
        try (FileOutputStream out = new FileOutputStream("target/pki/ca.jks"))
        {
            ks.store(out, "changeit".toCharArray());
        }
        // getTrusted must return both entries; containsAll holds because certificate equality
        // compares encoded forms, not object identity.
        X509CertificateObject[] cas = PKIAuthenticator.getTrusted("target/pki/ca.jks", "changeit");
        assertEquals(2, cas.length);
        assertTrue(Arrays.asList(cas).containsAll(Arrays.asList(TestPki.privCA, TestPki.pubCA)));
    }

    @Test
    public void userCertValidatorTakesDerAndAltNameTakesTmaxCertificate() throws Exception
    {
        UserCertValidator v = new UserCertValidator(TestPki.DB_URL, "sa", "");
        // UserCertValidator accepts the certificate as raw DER bytes rather than an
        // X509Certificate[].
        assertTrue(v.isValid(TestPki.privUser.getEncoded()));
        assertEquals(TestPki.REAL_NAME, PKIAuthenticator.getAltName(TestPki.tmax(TestPki.privUser)));
    }

    @Test
    public void verifyMessageErrorPaths() throws Exception
    {
        String msg = TestPki.sign("hello", TestPki.privUser, TestPki.privCA);
        PKIAuthenticator none = new PKIAuthenticator();
        // An empty message is refused before the missing initialization is noticed; a real message
        // then hits the initialization error.
        assertFalse(none.verifyMessage(""));
        assertEquals("Message not specified", none.getError());
        assertFalse(none.verifyMessage(msg));
        assertEquals("PKCS7 authenticator not initialized", none.getError());

        PKIAuthenticator auth = privateAuth();
        // The asterisk is outside the base64 alphabet, so decoding fails.
        assertFalse(auth.verifyMessage("not*base64"));
        assertTrue(auth.getError(), auth.getError().startsWith("Invalid Base64 Format"));
        // A well-formed ContentInfo of type data, not signedData, so it decodes but is not a
        // signed message.
        byte[] data = new ContentInfo(CMSObjectIdentifiers.data, new DEROctetString(new byte[1])).getEncoded();
        assertFalse(auth.verifyMessage(Base64.getEncoder().encodeToString(data)));
        assertTrue(auth.getError(), auth.getError().startsWith("Invalid Message Format"));
        // A broken signature is reported under the same message-format error as a wrong content
        // type.
        assertFalse(auth.verifyMessage(tamper(msg)));
        assertTrue(auth.getError(), auth.getError().startsWith("Invalid Message Format"));
    }

    @Test
    public void verifiesMessageCarryingOnlySignerCertificate() throws Exception
    {
        PKIAuthenticator auth = privateAuth();
        // Only the signer's certificate is in the message, so its chain holds no issuer entry.
        assertTrue(auth.verifyMessage(TestPki.sign("hello", TestPki.privUser)));
    }

    @Test
    public void failedVerificationClearsData() throws Exception
    {
        PKIAuthenticator auth = privateAuth();
        String msg = TestPki.sign("hello", TestPki.privUser, TestPki.privCA);
        assertTrue(auth.verifyMessage(msg));
        assertFalse(auth.verifyMessage(tamper(msg)));
        // A failure after a success must not leave the earlier content readable.
        assertNull(auth.getData());
    }

    /**
     * The same message with its content changed after signing.
     */
    private static String tamper(String msg)
    {
        // ISO-8859-1 maps every byte to one char and back, so replacing hello with jello changes
        // just the byte h to j and keeps the rest of the DER intact.
        String der = new String(Base64.getDecoder().decode(msg), StandardCharsets.ISO_8859_1);
        return Base64.getEncoder().encodeToString(der.replace("hello", "jello").getBytes(StandardCharsets.ISO_8859_1));
    }
}
