/*
 * Resamples microphone audio through a native instance that buffers input between calls. Each
 * process call hands one capture block to the native code, which writes into a single reused
 * 160-sample buffer. A completed frame is copied out, and the instance is freed by release.
 */
package cn.pelredex.dmr;

/**
 * 原生麦克风前端封装（libarchvocoder.so）：48 kHz 采集块 → 8 kHz 160 样本语音帧。
 */
public final class PcmFrontEnd {

    /**
     * True only if the native library loaded. Otherwise handle stays 0 and process returns null.
     */
    public static final boolean loaded;

    static {
        boolean ok = false;
        try {
            System.loadLibrary("archvocoder");
            ok = true;
        } catch (Throwable ignored) {}
        loaded = ok;
    }

    public long handle;
    /**
     * Single output buffer that the native code fills on every call; it is never handed out
     * directly.
     */
    private final short[] frame = new short[160];

    public PcmFrontEnd() {
        handle = loaded ? nativeCreate() : 0L;
    }

    /**
     * Feeds one 48 kHz block (480 samples or a shorter tail). Returns a new 160-sample 8 kHz frame
     * once one is complete, else null; samples left over stay in the native state for the next
     * block.
     */
    public short[] process(short[] pcm48k) {
        if (handle == 0 || pcm48k == null || pcm48k.length == 0) return null;
        try {
            // A native return of 160 marks a complete frame. The clone keeps the caller's array
            // from being overwritten by the next call.
            return nativeProcess(handle, pcm48k, pcm48k.length, frame) == 160 ? frame.clone() : null;
        } catch (Throwable t) {
            return null;
        }
    }

    public void release() {
        if (handle != 0) {
            try { nativeDestroy(handle); } catch (Throwable ignored) {}
            // Zeroing the handle makes release repeatable.
            handle = 0;
        }
    }

    private static native long nativeCreate();

    private static native void nativeDestroy(long h);

    private static native int nativeProcess(long h, short[] pcm48k, int count, short[] frame160);
}
