/*
 * Stand-in for the native side of the app's YSF, P25 and NXDN codecs (cn.pelredex.dmr.YsfCodec,
 * P25Vocoder, NxdnCodec), which can't be had here. Each voice frame carries the plain codec of
 * standin_codec.c (level and pitch), in the frame size the protocol carries:
 *   - P25Vocoder: 160 samples <-> 11-byte IMBE frame.
 *   - NxdnCodec: 160 samples <-> 7-byte frame (49 bits left-aligned; level and pitch use the
 *     first 24 bits, the last byte stays 0).
 *   - YsfCodec: the YSFD datagram (155 bytes: "YSFD", gateway, source, destination callsigns of
 *     10 bytes each, a counter byte, then the 120-byte YSF frame at offset 35). The codec reads
 *     and writes only the YSF frame, laid out in plain bytes:
 *       +0..4   sync D4 71 C9 63 4D
 *       +5      FI: 0 header, 1 voice, 2 terminator
 *       +6      CM: 0 CQ (group), 3 individual
 *       +7      FN (frame number), +8 FT (7), +9 DT (2: V/D mode 2)
 *       header/terminator: +30 destination (10), +40 source (10)  (CSD1)
 *       voice:             +30 source (10), +40 destination (10), then five 13-byte VCH at +50,
 *                          each one 160-sample frame (800 samples, 100 ms per frame)
 *     encodeHeader(callType, isCQ, data = source 10 + destination 10, out): callType is the FI
 *     written (0 header, 2 terminator). encodeVoice(out, params = source 10 + destination 10,
 *     pcm 800, dt = frame number).
 * Built into every stand-in library by the pom, next to standin_codec.c.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct { double phase; } sc_state;
void sc_encode(const jshort *pcm, int n, unsigned char *frame, int len);
void sc_decode(sc_state *st, const unsigned char *frame, int len, jshort *pcm, int n);

/* ---- cn.pelredex.dmr.P25Vocoder and cn.pelredex.dmr.NxdnCodec: 160 samples <-> len bytes ---- */

static jint frame_encode(JNIEnv *env, jshortArray pcm, jbyteArray frame, int len) {
    jshort *p = (*env)->GetShortArrayElements(env, pcm, NULL);
    unsigned char f[16];
    sc_encode(p, (*env)->GetArrayLength(env, pcm), f, len);
    (*env)->ReleaseShortArrayElements(env, pcm, p, JNI_ABORT);
    (*env)->SetByteArrayRegion(env, frame, 0, len, (jbyte *) f);
    return 0;
}

static jint frame_decode(JNIEnv *env, jlong h, jbyteArray frame, jshortArray pcm, int len) {
    unsigned char f[16];
    jshort out[160];
    (*env)->GetByteArrayRegion(env, frame, 0, len, (jbyte *) f);
    sc_decode((sc_state *) (intptr_t) h, f, len, out, 160);
    (*env)->SetShortArrayRegion(env, pcm, 0, 160, out);
    return 0;
}

#define FRAME_CODEC(NAME, LEN) \
JNIEXPORT jlong JNICALL Java_cn_pelredex_dmr_##NAME##_nativeCreate(JNIEnv *env, jclass c) { \
    return (jlong) (intptr_t) calloc(1, sizeof(sc_state)); } \
JNIEXPORT void JNICALL Java_cn_pelredex_dmr_##NAME##_nativeDestroy(JNIEnv *env, jclass c, jlong h) { \
    free((void *) (intptr_t) h); } \
JNIEXPORT jint JNICALL Java_cn_pelredex_dmr_##NAME##_nativeReset(JNIEnv *env, jclass c, jlong h) { \
    ((sc_state *) (intptr_t) h)->phase = 0; return 0; } \
JNIEXPORT jint JNICALL Java_cn_pelredex_dmr_##NAME##_nativeEncode(JNIEnv *env, jclass c, jlong h, jshortArray pcm, jbyteArray frame) { \
    return frame_encode(env, pcm, frame, LEN); } \
JNIEXPORT jint JNICALL Java_cn_pelredex_dmr_##NAME##_nativeDecode(JNIEnv *env, jclass c, jlong h, jbyteArray frame, jshortArray pcm) { \
    return frame_decode(env, h, frame, pcm, LEN); }

FRAME_CODEC(P25Vocoder, 11)
FRAME_CODEC(NxdnCodec, 7)

/* ---- cn.pelredex.dmr.YsfCodec (libarchdstar_legacy) ---- */

#define YSF_LEN 155
#define YSF_FRAME 35
#define YSF_VCH 13
static const unsigned char ysf_sync[5] = { 0xD4, 0x71, 0xC9, 0x63, 0x4D };

/* Frame type of a YSFD datagram, or -1 when it is not one. */
static int ysf_type(const unsigned char *p, int n) {
    if (n < YSF_LEN || memcmp(p, "YSFD", 4) != 0 || memcmp(p + YSF_FRAME, ysf_sync, 5) != 0) return -1;
    int fi = p[YSF_FRAME + 5];
    return fi <= 2 ? fi : -1;
}

static int ysf_read(JNIEnv *env, jbyteArray a, unsigned char *p) {
    int n = (*env)->GetArrayLength(env, a);
    if (n < YSF_LEN) return 0;
    (*env)->GetByteArrayRegion(env, a, 0, YSF_LEN, (jbyte *) p);
    return YSF_LEN;
}

static void ysf_fich(unsigned char *f, int fi, int cm, int fn) {
    memcpy(f, ysf_sync, 5);
    f[5] = (unsigned char) fi;
    f[6] = (unsigned char) cm;
    f[7] = (unsigned char) fn;
    f[8] = 7;
    f[9] = 2;
}

JNIEXPORT jlong JNICALL Java_cn_pelredex_dmr_YsfCodec_nativeCreate(JNIEnv *env, jclass c) {
    return (jlong) (intptr_t) calloc(1, sizeof(sc_state));
}

JNIEXPORT jint JNICALL Java_cn_pelredex_dmr_YsfCodec_nativeDecodeFrameType(JNIEnv *env, jclass c, jbyteArray ysf) {
    unsigned char p[YSF_LEN];
    if (!ysf_read(env, ysf, p)) return -1;
    return ysf_type(p, YSF_LEN);
}

JNIEXPORT jboolean JNICALL Java_cn_pelredex_dmr_YsfCodec_nativeDecodeHeader(JNIEnv *env, jclass c, jbyteArray frame, jbyteArray src, jbyteArray dst) {
    unsigned char p[YSF_LEN];
    if (!ysf_read(env, frame, p)) return JNI_FALSE;
    int t = ysf_type(p, YSF_LEN);
    if (t != 0 && t != 2) return JNI_FALSE;
    (*env)->SetByteArrayRegion(env, src, 0, 10, (jbyte *) (p + YSF_FRAME + 40));
    (*env)->SetByteArrayRegion(env, dst, 0, 10, (jbyte *) (p + YSF_FRAME + 30));
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_cn_pelredex_dmr_YsfCodec_nativeDecodeVoice(JNIEnv *env, jclass c, jlong h, jbyteArray ysf, jshortArray pcm, jbyteArray src, jbyteArray dst) {
    unsigned char p[YSF_LEN];
    if (!ysf_read(env, ysf, p) || ysf_type(p, YSF_LEN) != 1 || (*env)->GetArrayLength(env, pcm) < 800) return JNI_FALSE;
    (*env)->SetByteArrayRegion(env, src, 0, 10, (jbyte *) (p + YSF_FRAME + 30));
    (*env)->SetByteArrayRegion(env, dst, 0, 10, (jbyte *) (p + YSF_FRAME + 40));
    jshort out[800];
    for (int i = 0; i < 5; i++) {
        sc_decode((sc_state *) (intptr_t) h, p + YSF_FRAME + 50 + i * YSF_VCH, YSF_VCH, out + i * 160, 160);
    }
    (*env)->SetShortArrayRegion(env, pcm, 0, 800, out);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_cn_pelredex_dmr_YsfCodec_nativeEncodeHeader(JNIEnv *env, jclass c, jlong h, jbyteArray data, jbyteArray out, jint callType, jboolean isCQ) {
    if ((*env)->GetArrayLength(env, data) < 20 || (*env)->GetArrayLength(env, out) < YSF_LEN) return JNI_FALSE;
    unsigned char d[20], f[120];
    memset(f, 0, sizeof f);
    (*env)->GetByteArrayRegion(env, data, 0, 20, (jbyte *) d);
    ysf_fich(f, callType == 2 ? 2 : 0, isCQ ? 0 : 3, 0);
    memcpy(f + 30, d + 10, 10);
    memcpy(f + 40, d, 10);
    (*env)->SetByteArrayRegion(env, out, YSF_FRAME, 120, (jbyte *) f);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_cn_pelredex_dmr_YsfCodec_nativeEncodeVoice(JNIEnv *env, jclass c, jlong h, jbyteArray out, jbyteArray params, jshortArray pcm, jint dt) {
    if ((*env)->GetArrayLength(env, params) < 20 || (*env)->GetArrayLength(env, out) < YSF_LEN
            || (*env)->GetArrayLength(env, pcm) < 800) return JNI_FALSE;
    unsigned char d[20], f[120];
    jshort s[800];
    memset(f, 0, sizeof f);
    (*env)->GetByteArrayRegion(env, params, 0, 20, (jbyte *) d);
    (*env)->GetShortArrayRegion(env, pcm, 0, 800, s);
    ysf_fich(f, 1, 0, dt & 7);
    memcpy(f + 30, d, 20);
    for (int i = 0; i < 5; i++) sc_encode(s + i * 160, 160, f + 50 + i * YSF_VCH, YSF_VCH);
    (*env)->SetByteArrayRegion(env, out, YSF_FRAME, 120, (jbyte *) f);
    return JNI_TRUE;
}
