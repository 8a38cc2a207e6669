/*
 * Creates ByteArray instances backed by a newly allocated IoBuffer of the requested length,
 * rejecting negative lengths with IllegalArgumentException; free() is overridden to do nothing, so
 * the buffer is left to garbage collection.
 */
package com.lanveria.android.push.mina.apache.util.byteaccess;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.util.byteaccess.*;

public class SimpleByteArrayFactory implements ByteArrayFactory {
    @Override
    public ByteArray create(int length) {
        if (length < 0) {
            throw new IllegalArgumentException("Buffer size must not be negative:" + length);
        }
        IoBuffer buffer = IoBuffer.allocate(length);
        return new BufferByteArray(buffer) {
            @Override
            public void free() {
                // do nothing
            }
        };
    }
}
