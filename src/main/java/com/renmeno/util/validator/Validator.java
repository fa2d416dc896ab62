package com.renmeno.util.validator;

/**
 * Checks a certificate, given here as an X509Certificate[] of the user's certificate and, where
 * known, its CA's.
 */
public interface Validator
{
    public boolean isValid(Object obj)
        throws Exception;
}
