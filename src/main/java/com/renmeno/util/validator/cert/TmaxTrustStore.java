package com.renmeno.util.validator.cert;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The CA certificates that user certificates are checked against.
 */
public class TmaxTrustStore
{
    protected List _caCerts = new ArrayList();

    public void init(X509Certificate[] caCerts)
    {
        _caCerts = new ArrayList(Arrays.asList(caCerts));
    }

    /**
     * True when the X509Certificate is within its dates and signed by a CA whose subject is its
     * issuer.
     */
    public boolean isValid(Object cert)
    {
        X509Certificate userCert = (X509Certificate)cert;
        try
        {
            userCert.checkValidity();
        }
        catch (Exception ex)
        {
            return false;
        }
        for (Iterator i = _caCerts.iterator(); i.hasNext();)
        {
            X509Certificate ca = (X509Certificate)i.next();
            if (ValidatorUtil.isEqual(ca.getSubjectX500Principal(),
                userCert.getIssuerX500Principal()))
            {
                try
                {
                    userCert.verify(ca.getPublicKey());
                    return true;
                }
                catch (Exception ex)
                {
                }
            }
        }
        return false;
    }
}
