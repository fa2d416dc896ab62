/*
 * Tests public users, whose certificates name a CRL distribution point or an OCSP responder.
 * Messages are verified with and without CRL fetching. isValid routing is checked with a private
 * database also configured. An openssl ocsp process on a free local port answers good and revoked
 * for certificates pointing at it.
 */
package com.renmeno.cmp.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import org.junit.Test;

/**
 * Public users, checked by CRL or by an OCSP responder.
 */
public class PublicValidatorTest
{
    @Test
    public void verifiesPublicUserWithoutCRL() throws Exception
    {
        PKIAuthenticator auth = new PKIAuthenticator();
        // With CRL fetching off, the message must still verify and yield its data and real name.
        auth.initPublic(false);
        assertTrue(auth.verifyMessage(TestPki.sign("hello", TestPki.pubUser, TestPki.pubCA)));
        assertEquals("hello", new String(auth.getData(), StandardCharsets.UTF_8));
        assertEquals(TestPki.REAL_NAME, auth.getAltName());
    }

    @Test
    public void crlListsRevokedUser() throws Exception
    {
        PKIAuthenticator auth = new PKIAuthenticator();
        auth.initPublic(true);
        assertTrue(auth.verifyMessage(TestPki.sign("a", TestPki.pubUser, TestPki.pubCA)));
        // Same CA, but this signer is expected on the CRL, so verification fails with the revoked
        // or invalid error.
        assertFalse(auth.verifyMessage(TestPki.sign("a", TestPki.pubRevoked, TestPki.pubCA)));
        assertTrue(auth.getError(), auth.getError().startsWith("Revoked or Invalid Certificate"));
    }

    @Test
    public void isValidRoutesPublicUserToPublicValidator() throws Exception
    {
        PKIAuthenticator auth = new PKIAuthenticator();
        auth.initPrivate("org.h2.Driver", TestPki.DB_URL, "sa", "");
        // The private database is configured too, so isValid must pick the public check for a
        // certificate issued by the public CA.
        auth.initPublic(true);
        assertTrue(auth.isValid(new X509Certificate[]{TestPki.pubUser, TestPki.pubCA}));
    }

    @Test
    public void ocspResponderAnswersGoodAndRevoked() throws Exception
    {
        int port;
        // Binding to port 0 picks a free port; the socket closes at once so openssl can bind it.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            port = s.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/";
        X509Certificate good = TestPki.cert("CN=Good,O=Test,C=KR", TestPki.pubKey, TestPki.pubCA, 300, url);
        X509Certificate gone = TestPki.cert("CN=Bad,O=Test,C=KR", TestPki.pubKey, TestPki.pubCA, 301, url);
        X509Certificate responder = TestPki.cert("CN=OCSP,O=Test,C=KR", TestPki.pubKey, TestPki.pubCA, 302, null);
        // In openssl's index, V marks Good as valid and R marks Bad as revoked with a revocation
        // time; the serial column must match the serials given above.
        File index = TestPki.write("index.txt", ("V\t301231235959Z\t\t012C\tunknown\t/CN=Good\n"
            + "R\t301231235959Z\t250101000000Z\t012D\tunknown\t/CN=Bad\n").getBytes());
        Process ocsp = new ProcessBuilder("openssl", "ocsp", "-index", index.getPath(),
            "-CA", TestPki.write("ca.pem", TestPki.pubCA).getPath(),
            "-rsigner", TestPki.write("ocsp.pem", responder).getPath(),
            "-rkey", TestPki.write("ocsp.key", TestPki.userKey.getPrivate()).getPath(),
            "-port", String.valueOf(port)).redirectErrorStream(true).start();
        try
        {
            BufferedReader out = new BufferedReader(new InputStreamReader(ocsp.getInputStream()));
            // Blocks until openssl prints its waiting line, so no request goes out before it
            // listens; a null line means the process ended.
            for (String line = ""; line != null && !line.contains("waiting"); line = out.readLine())
            {
            }
            PKIAuthenticator auth = new PKIAuthenticator();
            auth.initPublicOCSP(TestPki.userKey.getPrivate(), TestPki.tmax(good), TestPki.tmax(TestPki.pubCA));
            // The response is signed by the responder certificate that pubCA issued, so it is
            // accepted through the delegated-responder path.
            assertTrue(auth.verifyMessage(TestPki.sign("a", good, TestPki.pubCA)));
            assertFalse(auth.verifyMessage(TestPki.sign("a", gone, TestPki.pubCA)));
            assertTrue(auth.getError(), auth.getError().startsWith("Revoked or Invalid Certificate"));
        }
        finally
        {
            // destroy then waitFor, so the responder has exited before the test ends.
            ocsp.destroy();
            ocsp.waitFor();
        }
    }

    @Test
    public void isValidReportsValidatorFailure() throws Exception
    {
        PKIAuthenticator auth = new PKIAuthenticator();
        auth.initPublicOCSP(TestPki.userKey.getPrivate(), TestPki.tmax(TestPki.pubUser), TestPki.tmax(TestPki.pubCA));
        // No responder runs in this test, so the OCSP check cannot finish; isValid must report
        // false with the internal error text instead of throwing.
        assertFalse(auth.isValid(new X509Certificate[]{TestPki.pubUser, TestPki.pubCA}));
        assertEquals("Internal Error:Can't verify Certificate Validity", auth.getError());
    }
}
