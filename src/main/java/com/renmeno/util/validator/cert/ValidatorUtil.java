/*
 * Static helpers that read a certificate's revocation-checking extensions and compare X.500 names.
 * getExtension unwraps an extension's OCTET STRING into its ASN.1 value, and getUri picks the
 * first URI from a list of general names. getCRLUrl and getOCSPUrl build on both of them.
 * isTmaxPrivate combines the OCSP lookup with the mere presence of a CRL extension to decide that
 * a certificate has no public revocation source.
 */
package com.renmeno.util.validator.cert;

import java.io.IOException;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

/**
 * Routing and name helpers for the validators.
 */
public class ValidatorUtil
{
    /**
     * True when the certificate names neither a CRL distribution point nor an OCSP responder,
     * so only the private CA's database can check it.
     */
    public static boolean isTmaxPrivate(X509Certificate cert)
        throws IOException
    {
        // A certificate with authority information access but no OCSP entry, and no CRL
        // distribution points, still counts as private.
        return cert.getExtensionValue(Extension.cRLDistributionPoints.getId()) == null
            && getOCSPUrl(cert) == null;
    }

    /**
     * True for the same X.500 name, whatever the Principal classes and their RDN order.
     */
    public static boolean isEqual(Principal p1, Principal p2)
    {
        X500Principal n1 = toX500(p1);
        X500Principal n2 = toX500(p2);
        if (n1.equals(n2))
        {
            return true;
        }
        // Fallback for names in opposite RDN order: n2 is re-encoded with its RDNs reversed, so
        // C=KR,O=Test,CN=User compares equal to CN=User,O=Test,C=KR.
        RDN[] rdns = X500Name.getInstance(n2.getEncoded()).getRDNs();
        // Arrays.asList is backed by rdns, so reversing the list reverses the array handed to
        // X500Name below.
        Collections.reverse(Arrays.asList(rdns));
        try
        {
            return n1.equals(new X500Principal(new X500Name(rdns).getEncoded()));
        }
        catch (IOException ex)
        {
            return false;
        }
    }

    private static X500Principal toX500(Principal p)
    {
        // Other Principal types are rebuilt from getName, which the X500Principal constructor must
        // be able to parse as a distinguished name.
        return (p instanceof X500Principal) ? (X500Principal)p : new X500Principal(p.getName());
    }

    /**
     * The first URI among the full names of the CRL distribution points, or null.
     */
    static String getCRLUrl(X509Certificate cert)
        throws IOException
    {
        ASN1Primitive ext = getExtension(cert, Extension.cRLDistributionPoints);
        if (ext == null)
        {
            return null;
        }
        DistributionPoint[] points = CRLDistPoint.getInstance(ext).getDistributionPoints();
        for (int i = 0; i < points.length; i++)
        {
            DistributionPointName name = points[i].getDistributionPoint();
            // Points named relative to the CRL issuer, or with no name, are skipped; only full
            // names can carry a URI here.
            if (name != null && name.getType() == DistributionPointName.FULL_NAME)
            {
                String url = getUri(GeneralNames.getInstance(name.getName()).getNames());
                if (url != null)
                {
                    return url;
                }
            }
        }
        return null;
    }

    /**
     * The first OCSP responder URI in the authority information access, or null.
     */
    static String getOCSPUrl(X509Certificate cert)
        throws IOException
    {
        ASN1Primitive ext = getExtension(cert, Extension.authorityInfoAccess);
        if (ext == null)
        {
            return null;
        }
        AccessDescription[] ads = AuthorityInformationAccess.getInstance(ext).getAccessDescriptions();
        for (int i = 0; i < ads.length; i++)
        {
            if (AccessDescription.id_ad_ocsp.equals(ads[i].getAccessMethod()))
            {
                String url = getUri(new GeneralName[]{ads[i].getAccessLocation()});
                if (url != null)
                {
                    return url;
                }
            }
        }
        return null;
    }

    private static ASN1Primitive getExtension(X509Certificate cert, ASN1ObjectIdentifier oid)
        throws IOException
    {
        byte[] ext = cert.getExtensionValue(oid.getId());
        // getExtensionValue gives the extension wrapped in an OCTET STRING, which
        // parseExtensionValue strips to reach the inner structure.
        return (ext == null) ? null : JcaX509ExtensionUtils.parseExtensionValue(ext);
    }

    private static String getUri(GeneralName[] names)
    {
        for (int i = 0; i < names.length; i++)
        {
            // Only the uniformResourceIdentifier choice counts, so for names listing a directory
            // name and then a URI the URI is returned.
            if (names[i].getTagNo() == GeneralName.uniformResourceIdentifier)
            {
                return ASN1IA5String.getInstance(names[i].getName()).getString();
            }
        }
        return null;
    }
}
