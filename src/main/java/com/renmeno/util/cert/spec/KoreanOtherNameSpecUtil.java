package com.renmeno.util.cert.spec;

import com.renmeno.asn1.DERObject;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;

/**
 * Reads the Korean identifyData otherName (1.2.410.200004.10.1.1), whose value is
 * SEQUENCE { realName UTF8String, ... }.
 */
public class KoreanOtherNameSpecUtil
{
    public static final ASN1ObjectIdentifier IDENTIFY_DATA =
        new ASN1ObjectIdentifier("1.2.410.200004.10.1.1");

    private String realName;

    /**
     * Takes SEQUENCE{OID,[0]{...value}} as the JDK gives it, or [0]{OID,[0]{value}} as Bouncy
     * Castle gives it. Another otherName leaves realName null.
     */
    public void decode(DERObject der)
    {
        realName = null;
        ASN1Encodable obj = der.toASN1Primitive();
        if (obj instanceof ASN1TaggedObject)
        {
            obj = ASN1Sequence.getInstance((ASN1TaggedObject)obj, false);
        }
        ASN1Sequence otherName = ASN1Sequence.getInstance(obj);
        if (!IDENTIFY_DATA.equals(otherName.getObjectAt(0)))
        {
            return;
        }
        ASN1Encodable value = otherName.getObjectAt(1);
        while (value instanceof ASN1TaggedObject)
        {
            value = ((ASN1TaggedObject)value).getExplicitBaseObject();
        }
        realName = ((ASN1String)ASN1Sequence.getInstance(value).getObjectAt(0)).getString();
    }

    public String getRealName()
    {
        return realName;
    }
}
