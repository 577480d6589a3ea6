/* Stand-in for ffimplib (FFmpegJava's FFmpeg audio reader): reads RIFF PCM 16-bit mono/stereo 44100 Hz WAV files. */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define RATE 44100
#define CHUNK_FRAMES 1024

typedef struct {
    FILE *file;
    long dataOffset;
    long frames;
    int channels;
    long pos;
    volatile int endMs;
    volatile int stop;
    jobject listener;
} Reader;

static unsigned le16(const unsigned char *b) { return b[0] | b[1] << 8; }
static unsigned long le32(const unsigned char *b) { return le16(b) | (unsigned long) le16(b + 2) << 16; }

JNIEXPORT jlong JNICALL Java_com_dalrelio_ffimp_FFmpegJava_NewAudioReader(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) calloc(1, sizeof(Reader));
}

/* Returns 0, or -1 when the file can't be opened, -2 when it is no WAV file, -3 for another format, -4 without data. */
static int openWav(Reader *r, const char *path) {
    unsigned char b[16];
    int fmtFound = 0;
    long size;
    FILE *f = fopen(path, "rb");
    if (!f) return -1;
    if (fread(b, 1, 12, f) != 12 || memcmp(b, "RIFF", 4) || memcmp(b + 8, "WAVE", 4)) {
        fclose(f);
        return -2;
    }
    while (fread(b, 1, 8, f) == 8) {
        unsigned long len = le32(b + 4);
        if (!memcmp(b, "fmt ", 4)) {
            if (len < 16 || fread(b, 1, 16, f) != 16) break;
            if (le16(b) != 1 || (le16(b + 2) != 1 && le16(b + 2) != 2) || le32(b + 4) != RATE || le16(b + 14) != 16) {
                fclose(f);
                return -3;
            }
            r->channels = le16(b + 2);
            fmtFound = 1;
            len -= 16;
        } else if (!memcmp(b, "data", 4)) {
            if (!fmtFound) break;
            r->dataOffset = ftell(f);
            fseek(f, 0, SEEK_END);
            size = ftell(f) - r->dataOffset;
            if ((unsigned long) size > len) size = len;
            r->frames = size / (2 * r->channels);
            r->file = f;
            r->pos = 0;
            return 0;
        }
        if (fseek(f, len + (len & 1), SEEK_CUR)) break;
    }
    fclose(f);
    return fmtFound ? -4 : -3;
}

JNIEXPORT jint JNICALL Java_com_dalrelio_ffimp_FFmpegJava_InitWithPath(JNIEnv *env, jclass cls, jlong ctx, jstring path) {
    Reader *r = (Reader *) (intptr_t) ctx;
    const char *p;
    int result;
    if (!r || !path) return -1;
    if (r->file) fclose(r->file);
    r->file = NULL;
    r->frames = r->pos = 0;
    p = (*env)->GetStringUTFChars(env, path, NULL);
    result = openWav(r, p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return result;
}

JNIEXPORT void JNICALL Java_com_dalrelio_ffimp_FFmpegJava_SetListener(JNIEnv *env, jclass cls, jlong ctx, jobject listener) {
    Reader *r = (Reader *) (intptr_t) ctx;
    if (!r) return;
    if (r->listener) (*env)->DeleteGlobalRef(env, r->listener);
    r->listener = listener ? (*env)->NewGlobalRef(env, listener) : NULL;
}

JNIEXPORT void JNICALL Java_com_dalrelio_ffimp_FFmpegJava_Seek(JNIEnv *env, jclass cls, jlong ctx, jfloat seconds) {
    Reader *r = (Reader *) (intptr_t) ctx;
    long pos = (long) (seconds * RATE + 0.5f);
    if (!r) return;
    r->pos = pos < 0 ? 0 : pos > r->frames ? r->frames : pos;
}

JNIEXPORT void JNICALL Java_com_dalrelio_ffimp_FFmpegJava_SetEnd(JNIEnv *env, jclass cls, jlong ctx, jint ms) {
    Reader *r = (Reader *) (intptr_t) ctx;
    if (r) r->endMs = ms;
}

JNIEXPORT void JNICALL Java_com_dalrelio_ffimp_FFmpegJava_Stop(JNIEnv *env, jclass cls, jlong ctx) {
    Reader *r = (Reader *) (intptr_t) ctx;
    if (r) r->stop = 1;
}

JNIEXPORT jlong JNICALL Java_com_dalrelio_ffimp_FFmpegJava_GetDuration(JNIEnv *env, jclass cls, jlong ctx) {
    Reader *r = (Reader *) (intptr_t) ctx;
    return r ? (jlong) r->frames * 1000000 / RATE : 0;
}

/* Hands the audio from the current position to OnData as 44100 Hz stereo s16le, until the end, a Stop or a false OnData. */
JNIEXPORT void JNICALL Java_com_dalrelio_ffimp_FFmpegJava_Process(JNIEnv *env, jclass cls, jlong ctx) {
    Reader *r = (Reader *) (intptr_t) ctx;
    unsigned char in[CHUNK_FRAMES * 4], out[CHUNK_FRAMES * 4];
    jclass lc;
    jmethodID onData, onFinished, onStop;
    if (!r || !r->file || !r->listener) return;
    r->stop = 0;
    lc = (*env)->GetObjectClass(env, r->listener);
    onData = (*env)->GetMethodID(env, lc, "OnData", "([B)Z");
    onFinished = (*env)->GetMethodID(env, lc, "OnFinished", "()V");
    onStop = (*env)->GetMethodID(env, lc, "OnStop", "()V");
    (*env)->DeleteLocalRef(env, lc);
    if (!onData || !onFinished || !onStop) return;
    for (;;) {
        long end = r->endMs > 0 ? (long) r->endMs * RATE / 1000 : r->frames;
        long n, i, block = 2 * r->channels;
        jbyteArray data;
        jboolean more;
        if (end > r->frames) end = r->frames;
        if (r->stop) {
            (*env)->CallVoidMethod(env, r->listener, onStop);
            return;
        }
        n = end - r->pos < CHUNK_FRAMES ? end - r->pos : CHUNK_FRAMES;
        if (n > 0)
            n = fseek(r->file, r->dataOffset + r->pos * block, SEEK_SET) ? 0 : (long) fread(in, block, n, r->file);
        if (n <= 0) {
            (*env)->CallVoidMethod(env, r->listener, onFinished);
            return;
        }
        for (i = 0; i < n; i++) {
            unsigned char *s = in + i * block;
            memcpy(out + i * 4, s, 2);
            memcpy(out + i * 4 + 2, s + block - 2, 2);
        }
        r->pos += n;
        data = (*env)->NewByteArray(env, n * 4);
        if (!data) return;
        (*env)->SetByteArrayRegion(env, data, 0, n * 4, (jbyte *) out);
        more = (*env)->CallBooleanMethod(env, r->listener, onData, data);
        (*env)->DeleteLocalRef(env, data);
        if ((*env)->ExceptionCheck(env) || !more) return;
    }
}

JNIEXPORT void JNICALL Java_com_dalrelio_ffimp_FFmpegJava_Destroy(JNIEnv *env, jclass cls, jlong ctx) {
    Reader *r = (Reader *) (intptr_t) ctx;
    if (!r) return;
    if (r->listener) {
        jclass lc = (*env)->GetObjectClass(env, r->listener);
        jmethodID onDestroy = (*env)->GetMethodID(env, lc, "OnDestroy", "()V");
        if (onDestroy) (*env)->CallVoidMethod(env, r->listener, onDestroy);
        (*env)->DeleteGlobalRef(env, r->listener);
    }
    if (r->file) fclose(r->file);
    free(r);
}
