/*
 * Plain holder describing one supported PCM format and its minimum buffer size.
 */
package com.lanveria.engine.device;

public class RawAudioParam {
    public int sampleRate;
    public int channels;
    public int bitsPerSample;
    public int minBufferSize;
}
