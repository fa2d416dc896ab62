package com.renmeno.asn1;

/**
 * Anything that stands for one DER-encoded ASN.1 structure.
 */
public interface DEREncodable
{
}
