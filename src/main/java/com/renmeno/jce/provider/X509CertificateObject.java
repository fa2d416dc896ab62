package com.renmeno.jce.provider;

import java.security.PublicKey;
import java.security.cert.CertificateParsingException;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * An X.509 certificate made by the "Tmax" CertificateFactory.
 */
public class X509CertificateObject extends org.bouncycastle.jce.provider.X509CertificateObject
{
    private SubjectPublicKeyInfo keyInfo;

    public X509CertificateObject(Certificate c)
        throws CertificateParsingException
    {
        super(c);
        keyInfo = c.getSubjectPublicKeyInfo();
    }

    /**
     * Made by the installed providers, so that Bouncy Castle's need not be registered. Null when
     * none of them knows the key.
     */
    public PublicKey getPublicKey()
    {
        try
        {
            return new JcaPEMKeyConverter().getPublicKey(keyInfo);
        }
        catch (Exception ex)
        {
            return null;
        }
    }
}
