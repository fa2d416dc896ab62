package com.renmeno.asn1;

import org.bouncycastle.asn1.ASN1Primitive;

/**
 * One decoded ASN.1 value, kept as Bouncy Castle's primitive.
 */
public class DERObject implements DEREncodable
{
    private ASN1Primitive primitive;

    public DERObject(ASN1Primitive primitive)
    {
        this.primitive = primitive;
    }

    public ASN1Primitive toASN1Primitive()
    {
        return primitive;
    }
}
