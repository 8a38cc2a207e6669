/*
 * Declares writes that take no index, so the write position belongs to the implementer;
 * skip(length) and the remaining-space queries act on that same position, and order() gives the
 * byte order of multi-byte values.
 */
package com.lanveria.android.push.mina.apache.util.byteaccess;

import org.apache.mina.core.buffer.IoBuffer;

import java.nio.ByteOrder;

public interface IoRelativeWriter{
    public ByteOrder order();

    public boolean hasRemaining();

    public int getRemaining();

    public void skip(int length);

    public void put(byte value);

    public void putChar(char value);

    public void putShort(short value);

    public void putInt(int value);

    public void putLong(long value);

    public void putFloat(float value);

    public void putDouble(double value);

    public void put(IoBuffer slice);
}
