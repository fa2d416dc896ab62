package com.renmeno.util.validator.cert;

import com.renmeno.util.validator.Validator;

import java.io.InputStream;
import java.net.URL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

/**
 * Checks a public user's certificate by its dates, its CA's signature and, on request, the CRL
 * named in its CRL distribution points.
 */
public class PublicCertValidator implements Validator
{
    private boolean checkCRL;

    public PublicCertValidator(boolean checkCRL)
    {
        this.checkCRL = checkCRL;
    }

    /**
     * Takes the user's certificate and, where known, its CA's. A CRL that cannot be fetched
     * throws.
     */
    public boolean isValid(Object obj)
        throws Exception
    {
        X509Certificate[] certs = (X509Certificate[])obj;
        X509Certificate cert = certs[0];
        X509Certificate ca = (certs.length > 1) ? certs[1] : null;
        try
        {
            cert.checkValidity();
            if (ca != null)
            {
                cert.verify(ca.getPublicKey());
            }
        }
        catch (Exception ex)
        {
            return false;
        }
        if (!checkCRL)
        {
            return true;
        }
        if (ca == null)
        {
            return false;
        }
        String url = ValidatorUtil.getCRLUrl(cert);
        if (url == null)
        {
            throw new Exception("No CRL distribution point");
        }
        X509CRL crl;
        try (InputStream in = new URL(url).openStream())
        {
            crl = (X509CRL)CertificateFactory.getInstance("X.509").generateCRL(in);
        }
        try
        {
            crl.verify(ca.getPublicKey());
        }
        catch (Exception ex)
        {
            return false;
        }
        return !crl.isRevoked(cert);
    }
}
