package com.lanveria.android.push.mina.apache.util.byteaccess;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.util.byteaccess.*;

import java.nio.ByteOrder;

/**
 * 绝对索引读取byte字节处理类
 * 
 */
public interface IoAbsoluteReader {

    /**
     * @return 字节顺序
     */
    public ByteOrder order();

    /**
     * @return 起始索引
     */
    public int first();

    /**
     * @return 最后索引
     */
    public int last();

    /**
     * @return 返回长度
     */
    public int length();

    /**
     * byte字节
     * @param index 位置索引
     * @return 返回
     */
    public byte get(int index);

    /**
     * char字节
     * @param index 位置索引
     * @return 返回
     */
    public char getChar(int index);

    /**
     * short字节
     * @param index 位置索引
     * @return 返回
     */
    public short getShort(int index);

    /**
     * int字节
     * @param index 位置索引
     * @return 返回
     */
    public int getInt(int index);

    /**
     * long字节
     * @param index 位置索引
     * @return 返回
     */
    public long getLong(int index);

    /**
     * float字节
     * @param index 位置索引
     * @return 返回
     */
    public float getFloat(int index);

    /**
     * double字节
     * @param index 位置索引
     * @return 返回
     */
    public double getDouble(int index);

    /**
     * 字节数组
     * @param index 位置索引
     * @param slice 数组
     */
    public void get(int index, IoBuffer slice);

    /**
     * 返回分片后的对象
     * @param index 位置索引
     * @param length 长度
     * @return 分片后的对象
     */
    public ByteArray slice(int index, int length);
}
