package com.z3.dmr.net.vocoder;

import android.content.Context;

/**
 * Stand-in for the DMR AMBE+2 vocoder (a native codec that cannot be had here). It is the plain
 * stand-in codec of this project: every 20 ms frame of 160 samples at 8 kHz is coded as two bytes,
 * its level (16 * log2(1 + rms)) and its zero-crossing count (pitch = 25 Hz per crossing), padded
 * with zeros to the frame size of the protocol; decoding plays a sine of that pitch and level, so
 * what goes in at one end is recognisable at the other. A DMR voice burst carries three 9-byte
 * frames in its 33-byte payload (bytes 0-12, the high nibble of 13 with the low nibble of 19,
 * bytes 20-32).
 */
public final class Md380Vocoder {

    public static Md380Vocoder instance;
    public static final Object instanceLock = new Object();

    private double phase;

    public Md380Vocoder(Context context) {
    }

    /** 33-byte DMR voice payload to 480 samples; null when the payload is too short. */
    public short[] decode(byte[] payload) {
        if (payload == null || payload.length < 33) return null;
        byte[] ambe = new byte[27];
        System.arraycopy(payload, 0, ambe, 0, 13);
        ambe[13] = (byte) ((payload[13] & 0xF0) | (payload[19] & 0x0F));
        System.arraycopy(payload, 20, ambe, 14, 13);
        short[] pcm = new short[480];
        for (int f = 0; f < 3; f++) phase = decodeFrame(ambe, f * 9, pcm, f * 160, phase);
        return pcm;
    }

    /** 480 samples (60 ms) to the 27 bytes that HbpClient.sendVoiceFrame spreads over a burst. */
    public byte[] encode(short[] pcm) {
        byte[] ambe = new byte[27];
        for (int f = 0; f < 3; f++) encodeFrame(pcm, f * 160, ambe, f * 9);
        return ambe;
    }

    public static void encodeFrame(short[] pcm, int off, byte[] out, int outOff) {
        double sum = 0;
        int crossings = 0;
        for (int i = 0; i < 160; i++) {
            int s = off + i < pcm.length ? pcm[off + i] : 0;
            sum += (double) s * s;
            if (i > 0 && off + i < pcm.length && (pcm[off + i - 1] < 0) != (s < 0)) crossings++;
        }
        double rms = Math.sqrt(sum / 160);
        out[outOff] = (byte) Math.min(255, Math.round(16 * Math.log(1 + rms) / Math.log(2)));
        out[outOff + 1] = (byte) crossings;
    }

    /** Writes 160 samples and returns the phase to carry into the next frame. */
    public static double decodeFrame(byte[] in, int inOff, short[] out, int outOff, double phase) {
        double amplitude = (Math.pow(2, (in[inOff] & 0xFF) / 16.0) - 1) * Math.sqrt(2);
        double step = 2 * Math.PI * (in[inOff + 1] & 0xFF) * 25.0 / 8000.0;
        for (int i = 0; i < 160; i++) {
            long v = Math.round(amplitude * Math.sin(phase));
            out[outOff + i] = (short) Math.max(-32768, Math.min(32767, v));
            phase += step;
        }
        return phase % (2 * Math.PI);
    }
}
