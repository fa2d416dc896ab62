/*
 * Wraps an ASN.1 OCTET STRING so that callers get its content bytes, without tag or length, from
 * getOctets.
 */
package com.renmeno.asn1;

import org.bouncycastle.asn1.ASN1OctetString;

/**
 * An ASN.1 OCTET STRING.
 */
public class DEROctetString extends DERObject
{
    public DEROctetString(ASN1OctetString octets)
    {
        super(octets);
    }

    public byte[] getOctets()
    {
        return ((ASN1OctetString)toASN1Primitive()).getOctets();
    }
}
