/*
 * Declares writes at explicit indexes of single bytes, primitive values and whole IoBuffers, plus
 * the byte order used for multi-byte values and the first and last index bounds.
 */
package com.lanveria.android.push.mina.apache.util.byteaccess;

import org.apache.mina.core.buffer.IoBuffer;

import java.nio.ByteOrder;

public interface IoAbsoluteWriter {

    public ByteOrder order();

    public int first();

    public int last();

    public void put(int index, byte b);

    public void putChar(int index, char value);

    public void putShort(int index, short value);

    public void putInt(int index, int value);

    public void putLong(int index, long value);

    public void putFloat(int index, float value);

    public void putDouble(int index, double value);

    public void put(int index, IoBuffer slice);
}
