/*
 * Parses a CMS ContentInfo and, for signed messages, checks every signature and returns the
 * encapsulated content. getInstance decides whether the input is SignedData. unSigned then
 * verifies each signer and pairs its certificate with an issuer found among the message's
 * certificates. Those pairs are stored for getSignerCertificates, which reflects the latest
 * unSigned call that completed.
 */
package com.renmeno.smime;

import com.renmeno.asn1.DEREncodable;
import com.renmeno.asn1.DERObject;
import com.renmeno.asn1.cms.SignedData;

import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.util.Store;

/**
 * Reads CMS ContentInfo messages and opens SignedData.
 */
public class SMIMEv2
{
    /**
     * List of X509Certificate[] built by unSigned; null until a call to unSigned completes.
     */
    private List signerCerts;

    /**
     * A SignedData for signedData content, a DERObject of the ContentInfo otherwise.
     */
    public static DEREncodable getInstance(InputStream in)
        throws Exception
    {
        ASN1Primitive obj = new ASN1InputStream(in).readObject();
        // Input that is not a ContentInfo makes this throw, and getInstance passes that on.
        ContentInfo info = ContentInfo.getInstance(obj);
        if (CMSObjectIdentifiers.signedData.equals(info.getContentType()))
        {
            return new SignedData(new CMSSignedData(info));
        }
        return new DERObject(obj);
    }

    /**
     * Verifies every signer with its certificate from the message, or with cert where that is
     * not null, and returns the DER encoding of the encapsulated content. Throws when a
     * signature fails.
     */
    public byte[] unSigned(SignedData signedData, X509Certificate cert)
        throws Exception
    {
        CMSSignedData cms = signedData.getCMSSignedData();
        Store store = cms.getCertificates();
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
        List chains = new ArrayList();
        for (Iterator i = cms.getSignerInfos().getSigners().iterator(); i.hasNext();)
        {
            SignerInformation signer = (SignerInformation)i.next();
            // A non-null cert overrides the message for every signer; otherwise the first message
            // certificate matching the signer identifier is used.
            X509CertificateHolder holder = (cert != null) ? new JcaX509CertificateHolder(cert)
                : (X509CertificateHolder)first(store.getMatches(signer.getSID()));
            if (holder == null)
            {
                throw new Exception("No signer certificate");
            }
            if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(holder)))
            {
                throw new Exception("Signature verification failed");
            }
            X509CertificateHolder issuer = null;
            // Scans all message certificates for one whose subject equals the signer's issuer,
            // skipping the signer certificate itself so a self-issued one is not paired with
            // itself; the first match wins.
            for (Iterator j = store.getMatches(null).iterator(); j.hasNext() && issuer == null;)
            {
                X509CertificateHolder c = (X509CertificateHolder)j.next();
                if (c.getSubject().equals(holder.getIssuer()) && !c.equals(holder))
                {
                    issuer = c;
                }
            }
            chains.add((issuer == null)
                ? new X509Certificate[]{converter.getCertificate(holder)}
                : new X509Certificate[]{converter.getCertificate(holder),
                    converter.getCertificate(issuer)});
        }
        // Set only after every signer verified, because any failure above throws first and leaves
        // the earlier list in place.
        signerCerts = chains;
        ContentInfo content = org.bouncycastle.asn1.cms.SignedData.getInstance(
            cms.toASN1Structure().getContent()).getEncapContentInfo();
        // A detached signature carries no encapsulated content, so there is nothing to return.
        if (content.getContent() == null)
        {
            throw new Exception("No encapsulated content");
        }
        // The full DER encoding, tag and length included: an OCTET STRING holding the five bytes
        // of hello comes back as seven bytes, tag 0x04, length 5, then the content.
        return content.getContent().toASN1Primitive().getEncoded(ASN1Encoding.DER);
    }

    /**
     * One X509Certificate[] per signer of the last unSigned call: its certificate, then its
     * issuer's where the message holds it.
     */
    public Collection getSignerCertificates()
    {
        return signerCerts;
    }

    private static Object first(Collection c)
    {
        return c.isEmpty() ? null : c.iterator().next();
    }
}
