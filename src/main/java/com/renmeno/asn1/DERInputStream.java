package com.renmeno.asn1;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * Reads DER values one by one from a stream.
 */
public class DERInputStream
{
    private ASN1InputStream in;

    public DERInputStream(InputStream in)
    {
        this.in = new ASN1InputStream(in);
    }

    /**
     * Returns a DEROctetString for an OCTET STRING, a DERObject for anything else, and null at
     * the end of the stream.
     */
    public DERObject readObject()
        throws IOException
    {
        ASN1Primitive obj = in.readObject();
        if (obj == null)
        {
            return null;
        }
        if (obj instanceof ASN1OctetString)
        {
            return new DEROctetString((ASN1OctetString)obj);
        }
        return new DERObject(obj);
    }
}
