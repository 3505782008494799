/*
 * Wraps one native P25 IMBE vocoder instance behind a long handle, following the same lifecycle as
 * the NXDN wrapper. The constructor creates the instance only when the library loaded. Encode and
 * decode forward fixed-size frame and sample arrays and treat native status 0 as success. Reset
 * clears the codec state, and release frees it and zeroes the handle.
 */
package cn.pelredex.dmr;

/**
 * P25 IMBE 声码器封装（libarchvocoder.so）：11 字节（88 位）帧 ↔ 160 个样本。
 */
public final class P25Vocoder {

    /**
     * True only if the native library loaded. When false, every instance has handle 0 and all
     * calls return false or do nothing.
     */
    public static final boolean loaded;

    static {
        boolean ok = false;
        // A load failure of any kind, including UnsatisfiedLinkError, is swallowed here, so loaded
        // becomes false and the class still initialises.
        try {
            System.loadLibrary("archvocoder");
            ok = true;
        } catch (Throwable ignored) {}
        loaded = ok;
    }

    /**
     * Zero stands for no native instance, and encode, decode, reset and release all test it before
     * doing anything.
     */
    public long handle;

    public P25Vocoder() {
        handle = loaded ? nativeCreate() : 0L;
    }

    /** 160 个样本的 PCM → 11 字节 IMBE 帧 */
    public boolean encode(byte[] frame11, short[] pcm160) {
        // Sizes are fixed: exactly 160 samples and a 11-byte frame. Other lengths are rejected
        // before the native call. Native status 0 means success, and exceptions become false.
        if (handle == 0 || pcm160 == null || pcm160.length != 160 || frame11.length != 11) return false;
        try {
            return nativeEncode(handle, pcm160, frame11) == 0;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 11 字节 IMBE 帧 → 160 个样本的 PCM */
    public boolean decode(byte[] frame11, short[] pcm160) {
        // Null arrays are not checked here, so they must be non-null: the length tests run outside
        // the try.
        if (handle == 0 || frame11.length != 11 || pcm160.length != 160) return false;
        try {
            return nativeDecode(handle, frame11, pcm160) == 0;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 重置声码器状态 */
    public void reset() {
        if (handle != 0) {
            // Neither the native return code nor an exception reaches the caller.
            try { nativeReset(handle); } catch (Throwable ignored) {}
        }
    }

    public void release() {
        if (handle != 0) {
            try { nativeDestroy(handle); } catch (Throwable ignored) {}
            // Zeroing the handle makes release repeatable and makes later calls return false.
            handle = 0;
        }
    }

    /**
     * Every native method after nativeCreate receives the instance explicitly as h.
     */
    private static native long nativeCreate();

    private static native void nativeDestroy(long h);

    private static native int nativeReset(long h);

    private static native int nativeEncode(long h, short[] pcm160, byte[] frame11);

    private static native int nativeDecode(long h, byte[] frame11, short[] pcm160);
}
