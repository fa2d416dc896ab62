/*
 * Loads the private CA certificates from a database and decides whether a user certificate issued
 * under them is still valid. checkCACertificate reads the 'current' and 'oldwithnew' CA rows at
 * most once per calendar day and passes them to the inherited init. isValid first reloads the CAs
 * if needed and runs the inherited parameter check. It then treats the certificate as valid only
 * if t_certstatus holds a row with its serial and status 2. One static JDBC connection is shared
 * by all instances, and a failed query is retried once after reconnecting. Certificates are parsed
 * with PKIAuthenticator.certFact, so that class must be loaded first.
 */
package com.renmeno.cmp.validator;

import com.renmeno.util.validator.cert.TmaxTrustStore;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.sql.DataSource;

/**
 * C_STATUS가  'CURRENT', 'OLDWITHNEW' 인 CA 인증서로 검증
 */
public class UserCertValidator extends TmaxTrustStore {

	/**
	 * Static, so a DataSource given to any instance is also used by reconnect in instances built
	 * from a URL.
	 */
	private static DataSource dataSource;

    private static final String CA_CERT_SQL = "select "
            +"c_status,c_cert from t_managementdat where "
            +"c_name='ca' "
            +"and (c_status='current' or c_status='oldwithnew')";

    /**
     * A serial counts as valid only when a matching row with status 2 exists; no row means
     * invalid.
     */
    private static final String CERT_STATUS_SQL = "select b.c_serial from t_certstatus b "
                +"where  b.c_serial=? and b.c_status=2";

    /**
     * Date of the last successful CA reload. Zero means it has never been loaded.
     */
    private int thisyear;
    private int thisday;

    /**
     * Static and shared: reconnect from any instance closes it and replaces it for all of them.
     */
    private static Connection conn = null;
    /**
     * Set from the 'current' row; it keeps its old value if a later load finds no such row.
     */
    private X509Certificate cacurrent;
    private String msg;
    private String connectionURL;
    private String userid;
    private String userpass;

    /**
     * A connection failure here is only printed; conn stays as it was and the first query's retry
     * gets another chance to connect.
     */
    public UserCertValidator(String connectionURL,String userid,String userpass)
    {
        this.connectionURL = connectionURL;
        this.userid = userid;
        this.userpass = userpass;

        try
        {
            reconnect();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

	public UserCertValidator(DataSource dataSource)
    {
		UserCertValidator.dataSource = dataSource;
        try
        {
            reconnect();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
	}

    public X509Certificate getCACertificate()
    {
        return cacurrent;
    }

    public String getError()
    {
        return msg;
    }
	
	public String getValidationType(){
		return "TmaxPrivate";
	}
	
    public boolean isValid(Object usercert)
    {
    	// Cleared on entry, so a false from the inherited check below leaves an empty message.
    	msg = "";
        try 
        {            
            checkCACertificate();

            if (_caCerts.size() == 0) 
            {
                msg = "Private CA Server가 준비되어 있지 않습니다.";
                return false;
            }

        }
        catch (Exception ex)
        {

            ex.printStackTrace();
            msg = "Private CA Server가 준비되어 있지 않습니다."
                +"("+ex.getMessage()+")";
            return false;
        }

        X509Certificate userCert = null;
        // Accepts DER-encoded bytes or a parsed certificate; any other object is rejected with its
        // class name in msg.
        if (usercert instanceof byte[])
        {
            try
            {
                userCert = (X509Certificate)PKIAuthenticator.certFact.generateCertificate(new ByteArrayInputStream((byte[])usercert));
            }
            catch (CertificateException ex)
            {
                ex.printStackTrace();
                msg = "인증서형식이 올바르지 않습니다.("+ex.getMessage()+")";
                return false;
            }
        }
        else if (usercert instanceof X509Certificate)
        {
            userCert = (X509Certificate)usercert;
        }
        else
        {
            msg = "인증서형식이 올바르지 않습니다.("+usercert.getClass().getName()+")";
            return false;
        }
        try
        {
			//인증서파라미터 검증
            if (!super.isValid(userCert)) {
                return false;
            }

            // BigInteger.longValue keeps only the low 64 bits, so longer serials are looked up by
            // their truncated value.
            long serial = userCert.getSerialNumber().longValue();
            boolean valid = _isValid(serial);
            if (!valid) 
            {
                msg = userCert.getIssuerDN().toString()
                    +"("+serial+")"+"은 폐기된 인증서 입니다.";
                return false;
            }
            else return true;

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            msg = "내부오류:"+ex.getMessage();
            return false;
        }
    }

    /**
     * Closes the old connection first, ignoring close errors. It prefers the DataSource, then the
     * URL, and returns false when neither is set or getting a connection fails.
     */
    private boolean reconnect()
    {
        try
        {
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (SQLException e)
                {
                }
            }
            if (dataSource != null)
            {
                conn = dataSource.getConnection();
            }
            else if (connectionURL != null)
            {
                conn = 
                    DriverManager.getConnection(connectionURL,userid,userpass);
            }
            else
            {
                return false;
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * DB에 해당 인증서가 있지 않다면
     * false return
     */
    private boolean _isValid(long serial)
        throws Exception
    {
        // Retries exactly once after a successful reconnect; a second SQLException, or a failed
        // reconnect, propagates to the caller.
        try
        {
            return __isValid(serial);
        }
        catch (SQLException ex)
        {
            if (reconnect())
            {
				return __isValid(serial);
            }
            else throw ex;
        }
    }
    private boolean __isValid(long serial)
        throws Exception
    {
        PreparedStatement stmt = conn.prepareStatement(CERT_STATUS_SQL);
        stmt.setLong(1,serial);
        ResultSet rs = stmt.executeQuery();
        try
        {
            // Any matching row gives true; the statement is prepared per call and closed with its
            // result set.
            if (rs.next()) return true;
            else return false;
        }
        finally
        {
            rs.close();
            stmt.close();
        }
    }

    /**
     * 하루에 1번 CA 인증서를 확인한다.
     */
    public boolean checkCACertificate()
    {
        try
        {
            Calendar cal = new GregorianCalendar();
            // The fast path needs loaded CAs and a recorded date. For example, after a load on day
            // 45 of the year, later calls that day return true without a query, and the first call
            // on day 46 reloads.
            if (_caCerts.size() > 0 && thisyear > 0 &&
                thisyear == cal.get(Calendar.YEAR) &&
                thisday == cal.get(Calendar.DAY_OF_YEAR))
            {
                //초기화되어 있음
                return true;
            }
            _checkCACertificate();
            thisyear = cal.get(Calendar.YEAR);
            thisday = cal.get(Calendar.DAY_OF_YEAR);
            return true;
        }
        catch (Exception ex)
        {
            // After a reconnect the CAs are reloaded, but the date is not recorded on this path,
            // so the next call queries again.
            if (reconnect())
            {
                try
                {
                    _checkCACertificate();
                }
                catch (Exception ex2)
                {
                    ex2.printStackTrace();
                    return false;
                }
				return true;
			}
            else
            {
				return false;
			}
        }
    }

    private void _checkCACertificate()
        throws Exception
    {
        Statement stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery(CA_CERT_SQL);
        X509Certificate cacert = null;
        try
        {
            // Rows are read in query order; if several rows share a status, the last one of each
            // kind wins.
            while (rs.next())
            {
                String status = rs.getString(1);
                if(status.equalsIgnoreCase("current")) {
                    cacurrent = (X509Certificate)PKIAuthenticator.certFact.generateCertificate(rs.getBinaryStream(2));
                }
                else
                {
                   cacert = (X509Certificate)PKIAuthenticator.certFact.generateCertificate(rs.getBinaryStream(2));
                }
            }
        }
        finally
        {
            rs.close();
            stmt.close();
        }
		// The 'current' CA is always placed first, followed by the 'oldwithnew' CA when one was
		// found.
		if((cacurrent != null))
        	{
            	if (cacert != null)
            	{
                	init(new X509Certificate[]{cacurrent,cacert});
            	}
            	else
            	{
                	init(new X509Certificate[]{cacurrent});
            	}
			}
        	else
        	{
            throw new Exception("Initialization failure");
        }
    }
}
