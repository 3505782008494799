/*
 * Wraps a native YSF codec for voice and header frames, with the library loaded once when the
 * class initialises. Voice decoding, voice encoding and header encoding need a handle from
 * nativeCreate and return false when it is 0. Header decoding and frame-type decoding are static
 * and work without a handle.
 */
package cn.pelredex.dmr;

/**
 * YSF 编解码封装（libarchdstar_legacy.so）
 * 提供语音帧解码、头帧解码、语音编码、头帧编码
 */
public final class YsfCodec {

    public static final boolean loaded;

    static {
        boolean ok = false;
        try {
            System.loadLibrary("archdstar_legacy");
            ok = true;
        } catch (Throwable ignored) {}
        loaded = ok;
    }

    public final long handle;

    public YsfCodec() {
        handle = loaded ? nativeCreate() : 0L;
    }

    // ── YSF 语音解码 ──
    public boolean decodeVoice(byte[] ysf, short[] pcmOut, byte[] info, byte[] dt) {
        if (handle == 0) return false;
        return nativeDecodeVoice(handle, ysf, pcmOut, info, dt);
    }

    // ── YSF 头帧解码 ──
    public static boolean decodeHeader(byte[] frame, byte[] dch, byte[] out) {
        return nativeDecodeHeader(frame, dch, out);
    }

    // ── YSF 帧类型判断，出错时返回 -1 ──
    public static int decodeFrameType(byte[] ysf) {
        // Any native error, including a library that failed to load, is reported as -1 instead of
        // being thrown.
        try { return nativeDecodeFrameType(ysf); } catch (Throwable t) { return -1; }
    }

    // ── YSF 语音编码 ──
    public boolean encodeVoice(byte[] ysfFrameOut, byte[] params, short[] pcm, int dt) {
        if (handle == 0) return false;
        return nativeEncodeVoice(handle, ysfFrameOut, params, pcm, dt);
    }

    // ── YSF 头帧编码 ──
    public boolean encodeHeader(int callType, boolean isCQ, byte[] data, byte[] ysfFrameOut) {
        if (handle == 0) return false;
        // The arguments reach native code in a different order: the data and output buffers come
        // first, then the call type and the CQ flag.
        return nativeEncodeHeader(handle, data, ysfFrameOut, callType, isCQ);
    }

    private static native long nativeCreate();
    private static native boolean nativeDecodeVoice(long h, byte[] ysf, short[] pcm, byte[] info, byte[] dt);
    private static native boolean nativeDecodeHeader(byte[] frame, byte[] dch, byte[] out);
    private static native int nativeDecodeFrameType(byte[] ysf);
    private static native boolean nativeEncodeVoice(long h, byte[] out, byte[] params, short[] pcm, int dt);
    private static native boolean nativeEncodeHeader(long h, byte[] data, byte[] out, int callType, boolean isCQ);
}
