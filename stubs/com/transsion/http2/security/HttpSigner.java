// Stand-in for the gateway's request signing: a timestamp header and a SHA-256 of method, URL and timestamp.
package com.transsion.http2.security;

import com.transsion.http2.Request;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HttpSigner {
    public static final String TIMESTAMP = "x-tr-timestamp";
    public static final String SIGNATURE = "x-tr-signature";

    public static void doSign(Request request) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    (request.getMethod() + "\n" + request.getUrl() + "\n" + timestamp).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            request.getHeaders().set(TIMESTAMP, timestamp).set(SIGNATURE, hex.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
