/*
 * Carries a parsed CMS SignedData under the DEREncodable type, so a reader can tell a signed
 * message apart from other decoded content.
 */
package com.renmeno.asn1.cms;

import com.renmeno.asn1.DEREncodable;

import org.bouncycastle.cms.CMSSignedData;

/**
 * A CMS SignedData message.
 */
public class SignedData implements DEREncodable
{
    private CMSSignedData signedData;

    public SignedData(CMSSignedData signedData)
    {
        this.signedData = signedData;
    }

    public CMSSignedData getCMSSignedData()
    {
        return signedData;
    }
}
