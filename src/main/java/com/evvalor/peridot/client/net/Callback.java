package com.evvalor.peridot.client.net;

import com.javaranch.common.ByteVector;

/**
 * Receives the answer of one HTTP request: its body as text and as raw bytes.
 */
public interface Callback {
    /**
     * Called on the getter's background thread; anything it throws is only logged.
     */
    public void call(String text, ByteVector rawData);
}
