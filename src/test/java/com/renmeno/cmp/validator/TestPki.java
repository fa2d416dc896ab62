/*
 * Builds a throwaway two-CA test PKI once, in the static initializer: a private CA whose
 * certificate and user status rows go into an in-memory H2 database, and a public CA whose users
 * point at a CRL file under target/pki and at an OCSP URL. key, signer and cert make the keys and
 * certificates, and write puts the CRL on disk. sign wraps text in a base64 CMS SignedData made
 * with the shared user key, and tmax re-parses a certificate through PKIAuthenticator.certFact.
 */
package com.renmeno.cmp.validator;

import com.renmeno.jce.provider.X509CertificateObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test CAs, users, the public CA's CRL and the private CA's H2 database, made afresh each run.
 * Every user has userKey and the real name; public users name the CRL and an OCSP address.
 */
class TestPki
{
    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive for the JVM's lifetime, so later
     * connections to this URL see what the initializer loaded.
     */
    static final String DB_URL = "jdbc:h2:mem:pki;DB_CLOSE_DELAY=-1";
    static final String REAL_NAME = "홍길동";
    static final File DIR = new File("target/pki");
    /**
     * userKey is the subject key of every non-CA certificate and the key sign uses, so any user
     * certificate can serve as signer.
     */
    static KeyPair privKey, pubKey, userKey;
    static X509Certificate privCA, pubCA, privUser, privRevoked, pubUser, pubRevoked;

    static
    {
        try
        {
            // The directory must exist before write stores ca.crl, which the public users' CRL URI
            // names.
            DIR.mkdirs();
            privKey = key();
            pubKey = key();
            // userKey must exist before any user certificate is built, since cert embeds its
            // public half for non-CA subjects.
            userKey = key();
            privCA = cert("CN=Private CA,O=Test,C=KR", privKey, null, 1, null);
            pubCA = cert("CN=Public CA,O=Test,C=KR", pubKey, null, 2, null);
            privUser = cert("CN=User,O=Test,C=KR", privKey, privCA, 100, null);
            privRevoked = cert("CN=Old,O=Test,C=KR", privKey, privCA, 101, null);
            // A non-null OCSP address also makes cert add the CRL distribution point, so only the
            // two public users carry revocation pointers.
            pubUser = cert("CN=Pub,O=Test,C=KR", pubKey, pubCA, 200, "http://127.0.0.1:1/");
            pubRevoked = cert("CN=Gone,O=Test,C=KR", pubKey, pubCA, 201, "http://127.0.0.1:1/");
            // The CRL lists only serial 201, with reason code 0, and is signed with the public CA
            // key so it verifies against pubCA.
            X509v2CRLBuilder crl = new JcaX509v2CRLBuilder(pubCA, new Date());
            crl.addCRLEntry(pubRevoked.getSerialNumber(), new Date(), 0);
            write("ca.crl", crl.build(signer(pubKey.getPrivate())).getEncoded());
            Connection c = DriverManager.getConnection(DB_URL, "sa", "");
            // schema.sql comes from the test classpath and must create the tables the inserts
            // below fill.
            c.createStatement().execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
            PreparedStatement ps = c.prepareStatement("insert into t_managementdat values('ca','current',?)");
            ps.setBytes(1, privCA.getEncoded());
            ps.execute();
            // Status rows are keyed by privUser's serial 100 and privRevoked's serial 101.
            c.createStatement().execute("insert into t_certstatus values(100,2),(101,1)");
        }
        catch (Exception ex)
        {
            // Throwing unchecked from the static block makes class initialization fail with
            // ExceptionInInitializerError.
            throw new RuntimeException(ex);
        }
    }

    static KeyPair key() throws Exception
    {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        return g.generateKeyPair();
    }

    static ContentSigner signer(PrivateKey key) throws Exception
    {
        return new JcaContentSignerBuilder("SHA256withRSA").build(key);
    }

    /**
     * A CA when issuer is null, else a user signed with caKey.
     */
    static X509Certificate cert(String dn, KeyPair caKey, X509Certificate issuer, long serial, String ocsp)
        throws Exception
    {
        // Validity spans one day (86400000 ms) either side of now: a call at noon gives yesterday
        // noon to tomorrow noon.
        long now = System.currentTimeMillis();
        X500Principal subject = new X500Principal(dn);
        // A CA is self-issued with its own public key; a user gets the issuer's subject as issuer
        // name and userKey's public key, while caKey still signs it.
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(
            issuer == null ? subject : issuer.getSubjectX500Principal(), BigInteger.valueOf(serial),
            new Date(now - 86400000L), new Date(now + 86400000L), subject,
            (issuer == null ? caKey : userKey).getPublic());
        // Critical basic constraints mark only issuer-less certificates as CAs.
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(issuer == null));
        if (issuer != null)
        {
            // Every user certificate gets an otherName alternative name: the OID plus an explicit
            // [0] tag over a sequence holding REAL_NAME as UTF8String.
            ASN1Encodable[] otherName = {new ASN1ObjectIdentifier("1.2.410.200004.10.1.1"),
                new DERTaggedObject(0, new DERSequence(new DERUTF8String(REAL_NAME)))};
            b.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.otherName, new DERSequence(otherName))));
        }
        if (ocsp != null)
        {
            // An absolute file: URI keeps the CRL location independent of the reader's working
            // directory.
            GeneralName crl = new GeneralName(GeneralName.uniformResourceIdentifier,
                new File(DIR, "ca.crl").getAbsoluteFile().toURI().toString());
            b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[]{
                new DistributionPoint(new DistributionPointName(new GeneralNames(crl)), null, null)}));
            b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocsp)));
        }
        return new JcaX509CertificateConverter().getCertificate(b.build(signer(caKey.getPrivate())));
    }

    /**
     * A base64 SignedData of data, signed with userKey by certs[0], holding certs.
     */
    static String sign(String data, X509Certificate... certs) throws Exception
    {
        // certs must be non-empty: certs[0] is the signer and must carry userKey's public key, as
        // every user certificate from cert does.
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
            .build("SHA256withRSA", userKey.getPrivate(), certs[0]));
        gen.addCertificates(new JcaCertStore(Arrays.asList(certs)));
        // true encapsulates the UTF-8 bytes, so the SignedData is attached rather than detached.
        return Base64.getEncoder().encodeToString(
            gen.generate(new CMSProcessableByteArray(data.getBytes("UTF-8")), true).getEncoded());
    }

    static X509CertificateObject tmax(X509Certificate cert) throws Exception
    {
        // The cast throws ClassCastException if the factory returns another certificate type.
        return (X509CertificateObject)PKIAuthenticator.certFact.generateCertificate(
            new ByteArrayInputStream(cert.getEncoded()));
    }

    /**
     * Writes bytes as they are, anything else as PEM.
     */
    static File write(String name, Object o) throws Exception
    {
        File f = new File(DIR, name);
        if (o instanceof byte[])
        {
            // Raw bytes, such as the DER CRL, overwrite any existing file.
            Files.write(f.toPath(), (byte[])o);
        }
        else
        {
            // Closing the writer flushes the PEM text to the file.
            try (JcaPEMWriter w = new JcaPEMWriter(new FileWriter(f)))
            {
                w.writeObject(o);
            }
        }
        return f;
    }
}
