/*
 * Records raw PCM from the microphone through one AudioRecord held in static fields, so only one
 * recording exists at a time. start creates and starts it and allocates shared read buffers,
 * readBytes or readShort fill a buffer on each call, pause and resume stop and restart capture
 * while keeping the recorder, and stop releases everything. getSupportParam probes supported input
 * formats the same way as the player.
 */
package com.lanveria.engine.device;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.ArrayList;
import java.util.Arrays;

public class RawAudioRecorder {
    private static final int PCM_8BIT      = 8;
    private static final int PCM_16BIT     = 16;
    private static final int CHANNEL_MONO  = 1;
    private static final int CHANNEL_STEREO = 2;
    
    private static AudioRecord recorder = null;
    /**
     * Reused on every read; both are sized from the byte count given to start, as size bytes or
     * size/2 shorts.
     */
    private static byte[] byteArray = null;
    private static short[] shortArray = null;
    
    public static void Init() {
        // do nothing
    }
    
    /**
     * Checks 20 input format combinations and keeps those whose minimum buffer size is positive,
     * reporting channels as 1 or 2 and bits as 8 or 16.
     */
    public static ArrayList<RawAudioParam> getSupportParam() {
        ArrayList<RawAudioParam> ret = new ArrayList<RawAudioParam>();
        int[] sampleRates = {8000, 11025, 16000, 22050, 44100};
        for (int sampleRate : sampleRates) {
            int[] channels = {AudioFormat.CHANNEL_IN_MONO,AudioFormat.CHANNEL_IN_STEREO};
            for (int channel : channels) {
                int[] bits = {AudioFormat.ENCODING_PCM_8BIT,AudioFormat.ENCODING_PCM_16BIT};
                for (int bit : bits) {
                    int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channel, bit);
                    if (minBufferSize > 0) {//valid
                        RawAudioParam param = new RawAudioParam();
                        param.sampleRate = sampleRate;
                        param.channels = (channel==AudioFormat.CHANNEL_IN_MONO)?CHANNEL_MONO:CHANNEL_STEREO;
                        param.bitsPerSample = (bit==AudioFormat.ENCODING_PCM_8BIT)?PCM_8BIT:PCM_16BIT;
                        param.minBufferSize = minBufferSize;
                        ret.add(param);
                    }
                }
            }
        }
        return ret;
    }
    
    /**
     * Stops capture only while recording; the recorder stays allocated so resume can restart it.
     */
    public static void pause() {
        if (recorder != null && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            try {
                recorder.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Returns the shared buffer itself, so its contents change on the next call and must be copied
     * to be kept. Zero-filling first means a short read leaves zeros after the new data; null
     * means no recorder or buffer, or a read giving zero or an error code.
     */
    public static byte[] readBytes() {
        if (recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED && byteArray != null) {
            Arrays.fill(byteArray, (byte)0x0);
            if (recorder.read(byteArray, 0, byteArray.length) > 0) {
                return byteArray;
            }
        }
        return null;
    }
    
    /**
     * Same as readBytes but in 16-bit samples, size/2 of them per call.
     */
    public static short[] readShort() {
        if (recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED && shortArray != null) {
            Arrays.fill(shortArray, (short)0x0);
            if (recorder.read(shortArray, 0, shortArray.length) > 0) {
                return shortArray;
            }
        }
        return null;
    }
    
    /**
     * Restarts only a stopped recorder, such as one paused by pause; does nothing before start or
     * after stop.
     */
    public static void resume() {
        if (recorder != null && recorder.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
            try {
                recorder.startRecording();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Returns true at once if a recorder already exists, even when the arguments differ from the
     * ones it was built with. size is the buffer size in bytes; channels other than 2 mean mono
     * and bitsPerSample other than 16 means 8-bit.
     */
    public static boolean start(int sampleRate, int channels, int bitsPerSample, int size) {
        if (recorder != null) {
            return true;
        } else {
            int channelConfig = AudioFormat.CHANNEL_IN_MONO;
            if (CHANNEL_STEREO == channels) channelConfig = AudioFormat.CHANNEL_IN_STEREO;
            int encode = AudioFormat.ENCODING_PCM_8BIT;
            if (PCM_16BIT == bitsPerSample) {
                encode = AudioFormat.ENCODING_PCM_16BIT;
                // Odd byte counts can't hold whole 16-bit samples; e.g. 3201 is refused while 3200
                // gives 1600 shorts.
                if (size%2 != 0) return false;
            }
            try {
                recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, encode, size);
            } catch (IllegalArgumentException  e) {
                e.printStackTrace();
                return false;
            }
            if (recorder == null) return false;
            // A failed setup leaves an uninitialized recorder; it is released and the field
            // cleared so a later start can try again.
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                try {
                    recorder.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                recorder = null;
                return false;
            } else {
                recorder.startRecording();
                // Both arrays are allocated whatever the format, e.g. size 4096 gives 4096 bytes
                // and 2048 shorts.
                byteArray = new byte[size];
                shortArray = new short[size/2];
            }
        }
        return true;
    }
    
    /**
     * Stop and release sit in separate try blocks so a failed stop still releases; the buffers are
     * cleared even when no recorder exists, so later reads return null.
     */
    public static void stop() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            try {
                recorder.release();
            } catch (IllegalStateException e) {
              e.printStackTrace();
            }
            recorder = null;
        }
        byteArray = null;
        shortArray = null;
    }
}
