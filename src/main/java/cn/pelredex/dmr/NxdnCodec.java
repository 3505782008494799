/*
 * Wraps one native NXDN vocoder instance held as a long handle. The constructor creates the
 * instance when the shared library loaded, encode and decode pass fixed-size arrays to it, reset
 * clears its state, and release destroys it. The handle is the only state the methods share, so
 * the order is: create, then any encode, decode or reset calls, then release.
 */
package cn.pelredex.dmr;

/**
 * NXDN AMBE+2 声码器封装（libarchvocoder.so）：49 位帧左对齐放在 7 字节里 ↔ 160 个样本。
 */
public final class NxdnCodec {

    /**
     * True only if the native library loaded. When false, every instance has handle 0 and all
     * calls return false or do nothing.
     */
    public static final boolean loaded;

    static {
        boolean ok = false;
        // Catching Throwable also catches UnsatisfiedLinkError, so a missing library leaves loaded
        // false instead of failing class initialisation.
        try {
            System.loadLibrary("archvocoder");
            ok = true;
        } catch (Throwable ignored) {}
        loaded = ok;
    }

    /**
     * Zero means no native instance, and every method checks this value first.
     */
    public long handle;

    public NxdnCodec() {
        handle = loaded ? nativeCreate() : 0L;
    }

    /** 160 个样本的 PCM → 7 字节帧 */
    public boolean encode(byte[] frame7, short[] pcm160) {
        // Sizes are fixed: exactly 160 samples and a 7-byte frame. Other lengths are rejected
        // before the native call. Native status 0 means success, and exceptions become false.
        if (handle == 0 || pcm160 == null || pcm160.length != 160 || frame7.length != 7) return false;
        try {
            return nativeEncode(handle, pcm160, frame7) == 0;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 7 字节帧 → 160 个样本的 PCM */
    public boolean decode(byte[] frame7, short[] pcm160) {
        // Both arrays must be non-null, because the length checks run before the try block.
        if (handle == 0 || frame7.length != 7 || pcm160.length != 160) return false;
        try {
            return nativeDecode(handle, frame7, pcm160) == 0;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 重置声码器状态 */
    public void reset() {
        // The native status and any exception are both discarded, so a failed reset goes
        // unreported.
        if (handle != 0) {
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
     * The native methods are static and get the instance only through the handle argument.
     */
    private static native long nativeCreate();

    private static native void nativeDestroy(long h);

    private static native int nativeReset(long h);

    private static native int nativeEncode(long h, short[] pcm160, byte[] frame7);

    private static native int nativeDecode(long h, byte[] frame7, short[] pcm160);
}
