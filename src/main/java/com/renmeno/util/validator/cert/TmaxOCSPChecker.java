/*
 * Checks a user certificate's revocation status over OCSP. It builds a request for the
 * certificate, signs it with this server's key and posts it to the responder named in the
 * certificate. The answer is trusted only when the certificate's CA signed it, directly or through
 * a responder certificate it issued. init must run before isValid, since the request signature and
 * attached certificates come from its fields.
 */
package com.renmeno.util.validator.cert;

import com.renmeno.jce.provider.X509CertificateObject;
import com.renmeno.util.validator.Validator;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Asks the OCSP responder named in a user certificate's authority information access, with a
 * request signed by this server's key.
 */
public class TmaxOCSPChecker implements Validator
{
    private PrivateKey key;
    private X509CertificateHolder cert;
    private X509CertificateHolder caCert;

    /**
     * Sets the identity used on every request: the private key that signs it, the certificate
     * named as requestor, and its CA's certificate; both certificates travel with the request.
     */
    public void init(PrivateKey key, X509CertificateObject cert, X509CertificateObject CAcert)
        throws Exception
    {
        this.key = key;
        this.cert = new JcaX509CertificateHolder(cert);
        this.caCert = new JcaX509CertificateHolder(CAcert);
    }

    /**
     * Takes the user's certificate and its CA's: true for good, false for revoked or unknown.
     * No responder address, no answer or a bad response throws.
     */
    public boolean isValid(Object obj)
        throws Exception
    {
        X509Certificate[] certs = (X509Certificate[])obj;
        // Expects the user certificate at index 0 and its CA at index 1; both are needed.
        String url = ValidatorUtil.getOCSPUrl(certs[0]);
        if (url == null)
        {
            throw new Exception("No OCSP responder address");
        }
        X509CertificateHolder ca = new JcaX509CertificateHolder(certs[1]);
        // The OCSP CertID hashes the CA's name and key with SHA-1 and adds the user's serial;
        // answers are matched against this same value below.
        CertificateID id = new CertificateID(
            new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
            ca, certs[0].getSerialNumber());
        OCSPReqBuilder builder = new OCSPReqBuilder();
        builder.addRequest(id);
        builder.setRequestorName(new GeneralName(cert.getSubject()));
        // The algorithm name joins SHA-256 with the key's algorithm, for example SHA256withRSA for
        // an RSA key.
        OCSPReq req = builder.build(
            new JcaContentSignerBuilder("SHA256with" + key.getAlgorithm()).build(key),
            new X509CertificateHolder[]{cert, caCert});

        HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection();
        // Enabling output makes HttpURLConnection send a POST carrying the DER request with the
        // OCSP request media type.
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/ocsp-request");
        try (OutputStream out = con.getOutputStream())
        {
            out.write(req.getEncoded());
        }
        OCSPResp resp;
        try (InputStream in = con.getInputStream())
        {
            resp = new OCSPResp(in.readAllBytes());
        }
        // Any other status means the responder gave no certificate status, for example on a
        // malformed request, so there is nothing to check.
        if (resp.getStatus() != OCSPResp.SUCCESSFUL)
        {
            throw new Exception("OCSP response status " + resp.getStatus());
        }
        BasicOCSPResp basic = (BasicOCSPResp)resp.getResponseObject();
        if (!isSignedByCA(basic, ca))
        {
            throw new Exception("OCSP response not signed by the CA");
        }
        SingleResp[] answers = basic.getResponses();
        for (int i = 0; i < answers.length; i++)
        {
            if (answers[i].getCertID().equals(id))
            {
                // Bouncy Castle reports good as CertificateStatus.GOOD, while revoked and unknown
                // arrive as status objects, so both give false.
                return answers[i].getCertStatus() == CertificateStatus.GOOD;
            }
        }
        throw new Exception("No OCSP answer for serial " + certs[0].getSerialNumber());
    }

    /**
     * Signed by the CA itself, or by a responder certificate in the response that the CA signed.
     */
    private boolean isSignedByCA(BasicOCSPResp basic, X509CertificateHolder ca)
        throws Exception
    {
        JcaContentVerifierProviderBuilder verifiers = new JcaContentVerifierProviderBuilder();
        if (basic.isSignatureValid(verifiers.build(ca)))
        {
            return true;
        }
        X509CertificateHolder[] responders = basic.getCerts();
        for (int i = 0; i < responders.length; i++)
        {
            // A delegated responder counts only when the CA signed its certificate and that
            // certificate's key signed the response; attached certificates failing either test are
            // passed over.
            if (responders[i].isSignatureValid(verifiers.build(ca))
                && basic.isSignatureValid(verifiers.build(responders[i])))
            {
                return true;
            }
        }
        return false;
    }
}
