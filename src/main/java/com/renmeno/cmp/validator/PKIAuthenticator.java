/*
 * Verifies Base64 S/MIME signed messages and validates the signer's certificate, then exposes the
 * signed payload and a name taken from the certificate. verifyMessage strips PEM armour lines with
 * trimMsg, decodes the Base64 and parses a SignedData. It then pulls out the user and CA
 * certificates and sends them either to the database-backed private validator or to the public
 * validator. The public validator is a CRL validator or an OCSP checker. At least one of
 * initPrivate, initPublic or initPublicOCSP must run before verifyMessage or isValid. Results and
 * failure reasons are left in fields read back through getData, getAltName and getError.
 */
package com.renmeno.cmp.validator;

import com.renmeno.asn1.DEREncodable;
import com.renmeno.asn1.DERInputStream;
import com.renmeno.asn1.DERObject;
import com.renmeno.asn1.DEROctetString;
import com.renmeno.asn1.cms.SignedData;
import com.renmeno.jce.provider.TmaxProvider;
import com.renmeno.jce.provider.X509CertificateObject;
import com.renmeno.smime.SMIMEv2;
import com.renmeno.util.SunBase64;
import com.renmeno.util.cert.spec.KoreanOtherNameSpecUtil;
import com.renmeno.util.validator.Validator;
import com.renmeno.util.validator.cert.PublicCertValidator;
import com.renmeno.util.validator.cert.TmaxOCSPChecker;
import com.renmeno.util.validator.cert.ValidatorUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.sql.DataSource;

public class PKIAuthenticator 
{
	/**
	 * Registers the provider before asking for a factory by provider name "Tmax"; if that lookup
	 * fails, the trace is printed and certFact stays null.
	 */
	static
	{
		Security.addProvider(new TmaxProvider());
		try
		{
			certFact = CertificateFactory.getInstance("X.509","Tmax");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
    /**
     * Shared with UserCertValidator, which parses database and caller certificates through this
     * same factory.
     */
    static CertificateFactory certFact;
	
    /**
     * Database-backed validator; kept across initPrivate calls, so only the first call's
     * connection arguments take effect.
     */
    private UserCertValidator privateValidator;
    /**
     * Set by initPublic or initPublicOCSP; whichever ran last replaces the other.
     */
    private Validator validator;
    private String altName;

    /**
     * Subject DN of the private CA, recorded by initPrivate and compared against certificate
     * issuers in isValid.
     */
    private Principal privateCAName;
	private byte[] messageData;
    /**
     * Last failure reason, overwritten by each verifyMessage or isValid call that fails.
     */
    private String error;

	public PKIAuthenticator()
	{
	}

	public void initPrivate(String dbdriver,String connectionURL,String id,String password)
		throws Exception
	{
        // Loads the JDBC driver class before UserCertValidator opens a DriverManager connection
        // with the URL.
        Class.forName(dbdriver);
        if (privateValidator == null)
        {
            privateValidator = new UserCertValidator(connectionURL,id,password);
        }
        initPrivate();
	}

	public void initPrivate(DataSource dataSource)
		throws Exception
	{
        if (privateValidator == null)
        {
            privateValidator = new UserCertValidator(dataSource);
        }
        initPrivate();
	}

    /**
     * Shared tail of both public initPrivate overloads: the CA must load from the database, and
     * its subject DN is kept for routing.
     */
    private void initPrivate()
        throws Exception
    {
        if (!privateValidator.checkCACertificate())
        {
            throw new Exception("Private CA initialization failure");
        }
        X509Certificate caCert = privateValidator.getCACertificate();
        if (caCert == null)
        {
            throw new Exception("Private CA initialization failure");
        }
        privateCAName = caCert.getSubjectDN();
    }

    /**
     * keystore를 읽어서 내부 CA 인증서를 읽어온다.
     */
    public static X509CertificateObject[] getTrusted(String keystore,String password)
        throws Exception
    {
        KeyStore ks = KeyStore.getInstance("JKS");
        FileInputStream fin = new FileInputStream(keystore);
        try
        {
            // A null password loads the keystore without an integrity check.
            ks.load(fin,(password==null) ? null:password.toCharArray());
        }
        finally
        {
            fin.close();
        }
        Enumeration set = ks.aliases();
        List list = new ArrayList();
        while (set.hasMoreElements())
        {
            String alias = (String)set.nextElement(); 
            Certificate cert = ks.getCertificate(alias);
            byte[] certbytes = cert.getEncoded();
            // Each entry is re-encoded and parsed by the provider factory, so the result holds
            // provider objects, which the cast below depends on.
            list.add(certFact.generateCertificate(new ByteArrayInputStream(certbytes)));
        }
        X509CertificateObject[] result = new X509CertificateObject[list.size()];
        // Copies back to front but by the same index, so the array keeps the alias enumeration
        // order.
        for (int i=list.size()-1;i>=0;i--)
        {
            result[i] = (X509CertificateObject)list.get(i);
        }
        return result;
    }


    public void initPublic(boolean checkCRL)
        throws Exception
    {
        // Replaces any OCSP checker installed earlier.
        validator = new PublicCertValidator(checkCRL);
    }

    public void initPublicOCSP(
        PrivateKey key,
        X509CertificateObject cert,
        X509CertificateObject CAcert)
        throws Exception
    {
        if (CAcert == null)
        {
            throw new Exception("CA Certificate of Server not specified:needed in using OCSP");
        }
        if (key == null)
        {
            throw new Exception("PrivateKey of Server not specified:needed in using OCSP");
        }
        if (cert == null)
        {
            throw new Exception("Certificate of Server not specified:needed in using OCSP");
        }
        // The server key, certificate and CA certificate are all checked above because the checker
        // is initialised with all three.
        TmaxOCSPChecker checker = new TmaxOCSPChecker();
        checker.init(key,cert,CAcert);
        validator = checker;
    }

    /**
     * Keeps every line without a BEGIN or END marker, trimmed and joined with no separator. For
     * example, "-----BEGIN PKCS7-----", "MIIB", "AAA=", "-----END PKCS7-----" becomes "MIIBAAA=".
     * On IOException the untrimmed input is returned.
     */
    private String trimMsg(String msg)
    {
        StringBuffer buf = new StringBuffer();
        BufferedReader r = new BufferedReader(new StringReader(msg.trim()));
        String line = null;
        try
        {
            while ((line = r.readLine()) != null)
            {
                if (line.indexOf("-----BEGIN") == -1 
                    && line.indexOf("-----END") == -1)
                {
                    buf.append(line.trim());
                }
            }
            r.close();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            return msg;
        }

        return buf.toString();
    }

    public String getError()
    {
        return error;
    }

    public byte[] getData()
    {
        return messageData;
    }

    public String getAltName()
    {
        return altName;
    }

	/**
	 * Returns true only when the message decodes, the signer certificate passes validation and the
	 * content is an OCTET STRING. On false, error holds the reason. altName and messageData are
	 * reset here, so after a false return getData gives null.
	 */
	public boolean verifyMessage(String msg)
        throws Exception
	{
        altName = null;
        messageData = null;
		if (msg == null || (msg.length() == 0))
		{
            error = "Message not specified";
			return false;
		}
        // Either validator is enough to continue; the certificate route chosen later may still
        // find the needed one missing.
        if ((validator == null) && (privateValidator == null))
		{
            error = "PKCS7 authenticator not initialized";
			return false;
		}

        byte[] msgBytes = null;
        try
        {
            msgBytes = SunBase64.base64ToByteArray(trimMsg(msg));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            error = "Invalid Base64 Format("+ex.getMessage()+")";
            return false;
        }
        // The same instance must call unSigned before getSignerCertificates, which reads the
        // signers found while unwrapping.
        SMIMEv2 smime = new SMIMEv2();

		DEREncodable signedMsg = null;
        try
        {
            signedMsg = SMIMEv2.getInstance(new ByteArrayInputStream(msgBytes));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            error = "Invalid SMIME Format("+ex.getMessage()+")";
            return false;
        }

		byte[] enMsgBytes = null;
        
		try
		{
            X509Certificate[] myCert = null;
            X509Certificate cert = null;
            X509Certificate CAcert = null;
            if (signedMsg instanceof SignedData)
            {
				// The returned bytes are the encapsulated content, parsed as DER further down only
				// after the certificate passes.
				enMsgBytes = smime.unSigned((SignedData)signedMsg,null);
                // Each element is an X509Certificate array. If the first array holds two or more
                // entries, they are user and CA. If it holds one entry, the CA comes from the
                // second element where there is one, and stays null otherwise.
                Collection signerCerts = smime.getSignerCertificates();
                if (signerCerts != null)
                {
                    int size = signerCerts.size();
                    if (size < 1)
                    {
                        // A bare exception falls to the outer catch, giving "Invalid Message
                        // Format(null)".
                        throw new Exception();
                    }
                    Iterator set = signerCerts.iterator();
                    myCert = (X509Certificate[])set.next();
                    if (myCert.length > 1)
                    {
                        cert = myCert[0];
                        CAcert = myCert[1];
                    }
                    else
                    {
                        cert = myCert[0];
                        if (size > 1)
                        {
                            myCert = (X509Certificate[])set.next();
                            CAcert = myCert[0];
                        }
                    }
                    if (cert == null)
                    {
                        error = "Internal Error:Can't decide User Certificate";
                        return false;
                    }
                    // Only the OCSP checker needs the CA certificate; the CRL validator is given
                    // the user certificate alone.
                    if ((CAcert == null) && (validator instanceof TmaxOCSPChecker))
                    {
                        error = "Internal Error:No CA Certificate";
                        return false;
                    }
                }
            }
            else
            {
                // Anything other than SignedData is rejected through the same outer catch as a
                // format error.
                throw new Exception();
            }
            try
            {
                // Routing here uses ValidatorUtil.isTmaxPrivate, whereas isValid routes by
                // comparing the issuer with privateCAName.
                if (ValidatorUtil.isTmaxPrivate(cert) == true)
                {
                    if (privateValidator.isValid(cert) == false)
                    {
                        error = "Revoked or Invalid Certificate:"
                            +"DN="+cert.getIssuerDN()+":Serial="+cert.getSerialNumber();
                        return false;
                    }
                }
                else
                {
                    if (validator == null)
                    {
                        error = "Public Validator not initialized";
                        return false;
                    }
                    X509Certificate[] myCerts = null;
                    // The chain passed to the public validator is [user] or [user, CA], depending
                    // on what the signer set supplied.
                    if (CAcert == null)
                    {
                        myCerts = new X509Certificate[]{cert};
                    }
                    else
                    {
                        myCerts = new X509Certificate[]{cert,CAcert};
                    }
                    if ((validator != null) && 
                            (validator.isValid(myCerts) == false))
                    {
                        error = "Revoked or Invalid Certificate:"
                            +"DN="+cert.getIssuerDN()+":Serial="+cert.getSerialNumber();
                        return false;
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                error = "Internal Error:Can't verify Certificate Validity";
                return false;
            }

            // The content must be a single DER OCTET STRING; any other type makes the cast throw
            // ClassCastException, reported by the catch below as an invalid message format.
            DERInputStream dis = 
                    new DERInputStream(new ByteArrayInputStream(enMsgBytes));
			messageData = ((DEROctetString)dis.readObject()).getOctets();
            altName = getAltName(cert);
			return true;
		}
		catch (CertificateException ex)
		{
			ex.printStackTrace();
            error = "certifcate exception("+ex.getMessage()+")";
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
            error = "Invalid Message Format("+ex.getMessage()+")";
		}
		return false;
	}

    /**
     * Routes by comparing the issuer DN of myCerts[0] with the private CA subject recorded by
     * initPrivate, so myCerts must not be empty. The private path checks only the first
     * certificate. An exception from the public validator returns false with an internal error.
     */
    public boolean isValid(X509Certificate[] myCerts)
    {
        // Short-circuits, so the DN comparison only runs once initPrivate has set both fields.
        if ((privateValidator != null) 
            && (privateCAName != null)
            && ValidatorUtil.isEqual(myCerts[0].getIssuerDN(),privateCAName))
        {
            if (privateValidator.isValid(myCerts[0]) == false)
            {
                error = "Revoked or Invalid Certificate:"
                    +"DN="+myCerts[0].getIssuerDN()
                    +":Serial="+myCerts[0].getSerialNumber();
                return false;
            }
            return true;
        }
        if (validator == null)
        {
            error = "Public Validator not initialized";
            return false;
        }
        try
        {
            // Exceptions from a CRL or OCSP lookup are turned into a false result rather than
            // thrown to the caller.
            if ((validator != null) && (validator.isValid(myCerts) == false))
            {
                error = "Revoked or Invalid Certificate:"
                    +"DN="+myCerts[0].getIssuerDN()
                    +":Serial="+myCerts[0].getSerialNumber();
                return false;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            error = "Internal Error:Can't verify Certificate Validity";
            return false;
        }
        return true;
    }

    /**
     * OtherName.SubjectAlternativeName 값을 얻어온다.
     */
    public static String getAltName(X509Certificate userCert)
        throws Exception
    {
        // Each entry is a two-element list of an Integer name type and a value; type 0 is
        // otherName, and its value is given as DER bytes.
        Collection altNames = userCert.getSubjectAlternativeNames();
        if (altNames == null)
        {
            return null;
        }
        else
        {
            List name = null;
            for (Iterator i=altNames.iterator();i.hasNext();)
            {
                name = (List)i.next();
                int type = ((Integer)name.get(0)).intValue();
                // Only the first otherName entry is decoded; if none exists, the loop finishes and
                // null is returned.
                if (type == 0)
                {
                    DERInputStream rd = 
                        new DERInputStream(new ByteArrayInputStream((byte[])name.get(1)));
                    DERObject der = rd.readObject();
                    KoreanOtherNameSpecUtil otherspec = new KoreanOtherNameSpecUtil();
                    otherspec.decode(der);
                    return otherspec.getRealName();
                }
            }
        }		
        return null;
    }
}
