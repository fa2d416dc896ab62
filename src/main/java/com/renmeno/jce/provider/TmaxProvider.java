/*
 * Registers a JCA provider named Tmax whose X.509 CertificateFactory yields X509CertificateObject
 * instances. The provider only maps the service name to the nested factory class. The JCA creates
 * that factory when this provider is asked for X.509. The factory parses one DER certificate per
 * call and refuses batches and CRLs.
 */
package com.renmeno.jce.provider;

import java.io.IOException;
import java.io.InputStream;
import java.security.Provider;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactorySpi;
import java.util.Collection;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * The "Tmax" provider: its CertificateFactory "X.509" gives X509CertificateObject.
 */
public class TmaxProvider extends Provider
{
    public TmaxProvider()
    {
        super("Tmax", "1.0", "Tmax X.509 CertificateFactory");
        // The JCA loads the factory by this class name through reflection, so CertFactory must
        // stay public, static and constructible without arguments.
        put("CertificateFactory.X.509", CertFactory.class.getName());
    }

    /**
     * Reads one DER certificate at a time; CRLs are not made by this factory.
     */
    public static class CertFactory extends CertificateFactorySpi
    {
        public Certificate engineGenerateCertificate(InputStream in)
            throws CertificateException
        {
            try
            {
                // Only the first DER object is read; an empty stream gives null and so the No
                // certificate error.
                ASN1Primitive obj = new ASN1InputStream(in).readObject();
                if (obj == null)
                {
                    throw new CertificateException("No certificate");
                }
                return new X509CertificateObject(
                    org.bouncycastle.asn1.x509.Certificate.getInstance(obj));
            }
            catch (IOException | IllegalArgumentException ex)
            {
                // I/O errors and ASN.1 that is not a certificate both surface as
                // CertificateException with the cause kept.
                throw new CertificateException(ex.getMessage(), ex);
            }
        }

        public Collection engineGenerateCertificates(InputStream in)
            throws CertificateException
        {
            throw new CertificateException("Only one certificate at a time");
        }

        public CRL engineGenerateCRL(InputStream in)
            throws CRLException
        {
            throw new CRLException("CRLs not supported");
        }

        public Collection engineGenerateCRLs(InputStream in)
            throws CRLException
        {
            throw new CRLException("CRLs not supported");
        }
    }
}
