/*
 * Plays raw PCM through AudioTrack in streaming mode on the music stream. Callers get a handle
 * from create, open it with start, push samples with write and end with stop, which releases the
 * track; the handle holds the only reference to its track. getSupportParam probes which sample
 * rates, channel counts and sample sizes the device accepts, reporting them as plain numbers
 * rather than AudioFormat constants.
 */
package com.lanveria.engine.device;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import java.util.ArrayList;

public class RawAudioPlayer {
    private static final int PCM_8BIT      = 8;
    private static final int PCM_16BIT     = 16;
    private static final int CHANNEL_MONO  = 1;
    private static final int CHANNEL_STEREO = 2;
    
    /**
     * Needed only as the enclosing instance when creating the inner AudioPlayerParam class.
     */
    private static RawAudioPlayer s_Player = new RawAudioPlayer();
    
    public class AudioPlayerParam {
        public AudioTrack mTrack = null;
    }
    
    public static void Init() {
        // do nothing
    }
    
    public static AudioPlayerParam create() {
        return s_Player.new AudioPlayerParam();
    }
    
    /**
     * Tries all 20 combinations of 5 rates, 2 channel layouts and 2 sample sizes; getMinBufferSize
     * returns a negative error code for unsupported ones, and only positive results are kept.
     */
    public static ArrayList<RawAudioParam> getSupportParam() {
        ArrayList<RawAudioParam> ret = new ArrayList<RawAudioParam>();
        int[] sampleRates = {8000, 11025, 16000, 22050, 44100};
        for (int sampleRate : sampleRates) {
            int[] channels = {AudioFormat.CHANNEL_OUT_MONO,AudioFormat.CHANNEL_OUT_STEREO};
            for (int channel : channels) {
                int[] bits = {AudioFormat.ENCODING_PCM_8BIT,AudioFormat.ENCODING_PCM_16BIT};
                for (int bit : bits) {
                    int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channel, bit);
                    if (minBufferSize > 0) {//valid
                        RawAudioParam param = new RawAudioParam();
                        param.sampleRate = sampleRate;
                        // Turns AudioFormat constants into the channel counts 1 or 2 and bit
                        // depths 8 or 16 that start expects.
                        param.channels = (channel==AudioFormat.CHANNEL_OUT_MONO)?CHANNEL_MONO:CHANNEL_STEREO;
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
     * size is the buffer size in bytes; channels other than 2 mean mono and bitsPerSample other
     * than 16 means 8-bit. Returns false and leaves mTrack null when the track can't be built,
     * initialized or started.
     */
    public static boolean start(AudioPlayerParam player, int sampleRate, int channels, int bitsPerSample, int size) {
        int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        if (CHANNEL_STEREO == channels) channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        int encode = AudioFormat.ENCODING_PCM_8BIT;
        if (PCM_16BIT == bitsPerSample) {
            encode = AudioFormat.ENCODING_PCM_16BIT;
            // A 16-bit buffer must hold whole samples, so an odd byte count such as 4097 is
            // refused.
            if (size%2 != 0) return false;
        }
        try {
            player.mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, encode, size, AudioTrack.MODE_STREAM);
        } catch (IllegalArgumentException  e) {
            e.printStackTrace();
            return false;
        }
        // The constructor can give an uninitialized track instead of throwing; it is released so
        // its native resources are freed.
        if (player.mTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            player.mTrack.release();
            player.mTrack = null;
            return false;
        } else {
            try {
                player.mTrack.play();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                player.mTrack.release();
                player.mTrack = null;
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Quick stop discards queued audio by pausing and flushing first. A plain stop lets the buffer
     * drain, waiting one buffer's playing time. The track is always released and cleared
     * afterwards, even if stop fails.
     */
    public static void stop(AudioPlayerParam player, boolean quick) {
        try {
            if (quick) {
                // AudioTrack.flush only discards data while the track is paused or stopped, hence
                // the pause first.
                player.mTrack.pause();
                player.mTrack.flush();
                player.mTrack.stop();
            } else {
                player.mTrack.stop();
                // the queued audio, at most one buffer, plays on after stop until the release below
                if (Build.VERSION.SDK_INT >= 23)
                    Thread.sleep(1000L * player.mTrack.getBufferSizeInFrames() / player.mTrack.getSampleRate());
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up still see the interruption.
            Thread.currentThread().interrupt();
        } finally {
            player.mTrack.release();
            player.mTrack = null;
        }
    }
    
    /**
     * In streaming mode this blocks until the whole array is queued; the short form below needs a
     * 16-bit track.
     */
    public static void write(AudioPlayerParam player, byte[] src) {
        player.mTrack.write(src, 0, src.length);
    }
    
    public static void write(AudioPlayerParam player, short[] src) {
        player.mTrack.write(src, 0, src.length);
    }
}
