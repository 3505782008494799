/*
 * 替身：libarchvocoder.so 里的麦克风前端（cn.pelredex.dmr.PcmFrontEnd 的原生一侧）。
 * 原库拿不到；这里做真实的处理：48 kHz 输入经 48 阶加窗 sinc 低通（截止 3.4 kHz）
 * 后 6:1 抽取为 8 kHz，攒满 160 个样本交出一帧，余下的样本留到下一块。
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>

#define TAPS 48
#define DECIM 6
#define FRAME 160

typedef struct {
    float taps[TAPS];
    float hist[TAPS];
    int pos;      /* next write index in hist */
    int phase;    /* input samples since the last output */
    short out[FRAME];
    int filled;   /* output samples waiting for a frame */
} front_end;

static void design(float *h) {
    const double fc = 3400.0 / 48000.0;
    double sum = 0.0;
    for (int i = 0; i < TAPS; i++) {
        double m = i - (TAPS - 1) / 2.0;
        double sinc = m == 0.0 ? 2.0 * fc : sin(2.0 * M_PI * fc * m) / (M_PI * m);
        double win = 0.54 - 0.46 * cos(2.0 * M_PI * i / (TAPS - 1)); /* Hamming */
        h[i] = (float) (sinc * win);
        sum += h[i];
    }
    for (int i = 0; i < TAPS; i++) h[i] = (float) (h[i] / sum); /* unity gain at DC */
}

JNIEXPORT jlong JNICALL Java_cn_pelredex_dmr_PcmFrontEnd_nativeCreate(JNIEnv *env, jclass cls) {
    front_end *fe = calloc(1, sizeof(front_end));
    if (fe) design(fe->taps);
    return (jlong) (intptr_t) fe;
}

JNIEXPORT void JNICALL Java_cn_pelredex_dmr_PcmFrontEnd_nativeDestroy(JNIEnv *env, jclass cls, jlong h) {
    free((front_end *) (intptr_t) h);
}

/* Returns 160 when frame160 holds a new frame, else 0; -1 on bad arguments. */
JNIEXPORT jint JNICALL Java_cn_pelredex_dmr_PcmFrontEnd_nativeProcess(JNIEnv *env, jclass cls, jlong h,
        jshortArray in, jint count, jshortArray frame) {
    front_end *fe = (front_end *) (intptr_t) h;
    if (!fe || !in || !frame || count < 0 || (*env)->GetArrayLength(env, in) < count
            || (*env)->GetArrayLength(env, frame) < FRAME) return -1;
    jshort *pcm = (*env)->GetShortArrayElements(env, in, NULL);
    int ready = 0;
    for (int n = 0; n < count; n++) {
        fe->hist[fe->pos] = pcm[n];
        fe->pos = (fe->pos + 1) % TAPS;
        if (++fe->phase < DECIM) continue;
        fe->phase = 0;
        float acc = 0.0f;
        for (int k = 0; k < TAPS; k++) acc += fe->taps[k] * fe->hist[(fe->pos + k) % TAPS];
        if (acc > 32767.0f) acc = 32767.0f;
        if (acc < -32768.0f) acc = -32768.0f;
        if (fe->filled == FRAME) fe->filled = 0; /* the previous frame was handed out */
        fe->out[fe->filled++] = (short) lrintf(acc);
        if (fe->filled == FRAME) {
            (*env)->SetShortArrayRegion(env, frame, 0, FRAME, fe->out);
            ready = 1;
        }
    }
    (*env)->ReleaseShortArrayElements(env, in, pcm, JNI_ABORT);
    return ready ? FRAME : 0;
}
