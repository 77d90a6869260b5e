/*
 * Thin static wrappers over java.util.Base64 that encode bytes to padded standard-alphabet text
 * and decode such text after stripping all whitespace.
 */
package com.sohu.util;

/**
 * Standard-alphabet Base64 with padding and no line breaks.
 */
public class Base64 {

    private Base64() {
    }

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * Whitespace such as line breaks is skipped. Throws IllegalArgumentException when the rest is
     * not valid Base64.
     */
    public static byte[] decode(String text) {
        return java.util.Base64.getDecoder().decode(text.replaceAll("\\s", ""));
    }
}
