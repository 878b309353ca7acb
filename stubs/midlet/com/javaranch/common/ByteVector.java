package com.javaranch.common;

/**
 * Stand-in for the outside ByteVector class, which no package registry serves: a growable array
 * of bytes, holding the raw body of an HTTP answer. Only the members the project calls.
 */
public class ByteVector {
    private byte[] data = new byte[1024];
    private int size = 0;

    public void append(byte[] b, int offset, int length) {
        if (size + length > data.length) {
            byte[] bigger = new byte[Math.max(data.length * 2, size + length)];
            System.arraycopy(data, 0, bigger, 0, size);
            data = bigger;
        }
        System.arraycopy(b, offset, data, size, length);
        size += length;
    }

    public byte[] toByteArray() {
        byte[] b = new byte[size];
        System.arraycopy(data, 0, b, 0, size);
        return b;
    }
}
