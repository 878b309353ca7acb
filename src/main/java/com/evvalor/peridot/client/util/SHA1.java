/*
 * Pads the message into whole 64-byte blocks, expands each block to 80 words and runs 80
 * compression rounds, then prints the five state words as 40 hex digits.
 */
package com.evvalor.peridot.client.util;

/**
 * SHA-1 (FIPS 180) of a string's bytes, as lower-case hex; CLDC has no message digest of its own.
 */
public class SHA1 {

    public static String encodeHexString(String s) {
        // The bytes come from the platform's default encoding, so non-ASCII text hashes that
        // encoding's bytes.
        byte[] msg = s.getBytes();
        // pad: 0x80, zeros, then the bit length in the last 8 bytes of a 64-byte block
        int blocks = (msg.length + 8) / 64 + 1;
        // One byte for 0x80 plus eight for the length must fit. A 55-byte message gives (55 + 8) /
        // 64 + 1 = 1 block, while 56 bytes give 2, with the 0x80 at index 56 and the length in
        // bytes 120 to 127.
        byte[] padded = new byte[blocks * 64];
        System.arraycopy(msg, 0, padded, 0, msg.length);
        padded[msg.length] = (byte) 0x80;
        long bits = (long) msg.length * 8;
        for (int i = 0; i < 8; i++)
            padded[padded.length - 1 - i] = (byte) (bits >>> (8 * i));

        int[] h = {0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0};
        int[] w = new int[80];
        for (int b = 0; b < blocks; b++) {
            for (int t = 0; t < 16; t++) {
                int o = b * 64 + t * 4;
                // Each block's 16 words are read big-endian, four bytes per word.
                w[t] = (padded[o] & 0xff) << 24 | (padded[o + 1] & 0xff) << 16 | (padded[o + 2] & 0xff) << 8 | (padded[o + 3] & 0xff);
            }
            for (int t = 16; t < 80; t++)
                w[t] = rotl(w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16], 1);
            int a = h[0], bb = h[1], c = h[2], d = h[3], e = h[4];
            for (int t = 0; t < 80; t++) {
                int f, k;
                if (t < 20) {
                    f = (bb & c) | (~bb & d);
                    k = 0x5A827999;
                } else if (t < 40) {
                    f = bb ^ c ^ d;
                    k = 0x6ED9EBA1;
                } else if (t < 60) {
                    f = (bb & c) | (bb & d) | (c & d);
                    k = 0x8F1BBCDC;
                } else {
                    f = bb ^ c ^ d;
                    k = 0xCA62C1D6;
                }
                int temp = rotl(a, 5) + f + e + k + w[t];
                e = d;
                d = c;
                c = rotl(bb, 30);
                bb = a;
                a = temp;
            }
            // Java int addition wraps around, which gives the addition modulo 2 to the 32 that the
            // algorithm needs.
            h[0] += a;
            h[1] += bb;
            h[2] += c;
            h[3] += d;
            h[4] += e;
        }

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < h.length; i++)
            for (int j = 28; j >= 0; j -= 4)
                sb.append("0123456789abcdef".charAt((h[i] >>> j) & 0xf));
        return sb.toString();
    }

    private static int rotl(int x, int n) {
        return (x << n) | (x >>> (32 - n));
    }
}
