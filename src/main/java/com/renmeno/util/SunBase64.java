package com.renmeno.util;

import java.util.Base64;

/**
 * Base64 decoding.
 */
public class SunBase64
{
    /**
     * Throws IllegalArgumentException on text that is not base64.
     */
    public static byte[] base64ToByteArray(String s)
    {
        return Base64.getDecoder().decode(s);
    }
}
