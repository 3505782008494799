/*
 * Stand-in for the app's native voice codecs (libarchvocoder, libarchdstar_legacy, …), which
 * can't be had here. One plain codec: each PCM frame is encoded into the frame size the protocol
 * carries as its level and pitch (byte 0: level, bytes 1-2: pitch in Hz, big-endian, the rest 0),
 * and decoded back into a sine of that level and pitch, so audio put in at one end comes out as a
 * recognisable signal at the other. The build compiles it once per library name.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <stdint.h>
#include <string.h>

typedef struct { double phase; } sc_state;

/* Level (RMS / 128, 0..255) and pitch (zero crossings → Hz at 8 kHz) of n samples into len bytes. */
void sc_encode(const jshort *pcm, int n, unsigned char *frame, int len) {
    double sum = 0;
    int crossings = 0;
    for (int i = 0; i < n; i++) {
        sum += (double) pcm[i] * pcm[i];
        if (i > 0 && ((pcm[i - 1] < 0) != (pcm[i] < 0))) crossings++;
    }
    int level = n > 0 ? (int) (sqrt(sum / n) / 128.0) : 0;
    if (level > 255) level = 255;
    int hz = n > 0 ? crossings * 8000 / (2 * n) : 0;
    memset(frame, 0, len);
    if (len > 0) frame[0] = (unsigned char) level;
    if (len > 1) frame[1] = (unsigned char) (hz >> 8);
    if (len > 2) frame[2] = (unsigned char) hz;
}

/* A sine of the frame's level and pitch, n samples at 8 kHz, phase kept across frames. */
void sc_decode(sc_state *st, const unsigned char *frame, int len, jshort *pcm, int n) {
    int level = len > 0 ? frame[0] : 0;
    int hz = len > 2 ? (frame[1] << 8) | frame[2] : 0;
    double amp = level * 128.0 * sqrt(2.0);
    if (amp > 32767) amp = 32767;
    double step = 2 * M_PI * hz / 8000.0;
    for (int i = 0; i < n; i++) {
        pcm[i] = (jshort) (amp * sin(st->phase));
        st->phase += step;
        if (st->phase > 2 * M_PI) st->phase -= 2 * M_PI;
    }
}

/* ---- cn.pelredex.dmr.Vocoder (libarchvocoder): 160 samples ↔ 9-byte frame ---- */

JNIEXPORT jlong JNICALL Java_cn_pelredex_dmr_Vocoder_nativeCreate(JNIEnv *env, jclass c) {
    return (jlong) (intptr_t) calloc(1, sizeof(sc_state));
}

JNIEXPORT void JNICALL Java_cn_pelredex_dmr_Vocoder_nativeDestroy(JNIEnv *env, jclass c, jlong h) {
    free((void *) (intptr_t) h);
}

JNIEXPORT jint JNICALL Java_cn_pelredex_dmr_Vocoder_nativeReset(JNIEnv *env, jclass c, jlong h) {
    ((sc_state *) (intptr_t) h)->phase = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_cn_pelredex_dmr_Vocoder_nativeEncode(JNIEnv *env, jclass c, jlong h, jshortArray pcm, jbyteArray frame) {
    jshort *p = (*env)->GetShortArrayElements(env, pcm, NULL);
    unsigned char f[9];
    sc_encode(p, (*env)->GetArrayLength(env, pcm), f, 9);
    (*env)->ReleaseShortArrayElements(env, pcm, p, JNI_ABORT);
    (*env)->SetByteArrayRegion(env, frame, 0, 9, (jbyte *) f);
    return 0;
}

JNIEXPORT jint JNICALL Java_cn_pelredex_dmr_Vocoder_nativeDecode(JNIEnv *env, jclass c, jlong h, jbyteArray frame, jshortArray pcm) {
    unsigned char f[9];
    jshort out[160];
    (*env)->GetByteArrayRegion(env, frame, 0, 9, (jbyte *) f);
    sc_decode((sc_state *) (intptr_t) h, f, 9, out, 160);
    (*env)->SetShortArrayRegion(env, pcm, 0, 160, out);
    return 0;
}
