/*
 * Stand-in for the io.jsync framework, which cannot be had here.
 */
package io.jsync.utils;

import java.security.SecureRandom;
import java.util.HexFormat;

/**
 * A random token of 16 bytes.
 */
public class Token {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final byte[] bytes;

    private Token(byte[] bytes) {
        this.bytes = bytes;
    }

    public static Token generateToken() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return new Token(bytes);
    }

    public String toHex() {
        return HexFormat.of().formatHex(this.bytes);
    }
}
