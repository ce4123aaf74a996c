package com.melteno.analytics.thinkingdata.control;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A stable sampling bucket 0..99 for an id: the same id always lands in the same bucket.
 */
class AccountHashMod {
    static int hashAndMod100(String id) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest((id == null ? "" : id).getBytes(StandardCharsets.UTF_8));
            long v = ((d[0] & 0xffL) << 24) | ((d[1] & 0xff) << 16) | ((d[2] & 0xff) << 8) | (d[3] & 0xff);
            return (int) (v % 100);
        } catch (NoSuchAlgorithmException e) {
            return Math.floorMod((id == null ? "" : id).hashCode(), 100);
        }
    }
}
