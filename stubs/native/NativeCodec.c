/* Stand-in for NativeCodec (NativeVideoPlayer's hardware video decoder): decodes nothing, keeps a playback clock and calls the listener. */
#include <jni.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdlib.h>
#include <time.h>

typedef struct {
    pthread_mutex_t lock;
    pthread_cond_t wake;
    pthread_t thread;
    int threadStarted, playing, quit, releaseOnFinish;
    jlong pos, start, end, fileSize;
    double playedAt;
    float speed;
    jobject listener, surface;
} Player;

static JavaVM *vm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved) {
    vm = jvm;
    return JNI_VERSION_1_6;
}

static double now(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

/* Current time in microseconds; called with the lock held. */
static jlong current(Player *p) {
    if (!p->playing) return p->pos;
    return p->pos + (jlong) ((now() - p->playedAt) * 1e6 * (p->speed > 0 ? p->speed : 1));
}

static void setPos(Player *p, jlong pos) {
    p->pos = pos;
    p->playedAt = now();
}

static void notify(JNIEnv *env, jobject listener, const char *name, const char *sig, ...) {
    jclass cls;
    jmethodID method;
    va_list args;
    if (!listener) return;
    cls = (*env)->GetObjectClass(env, listener);
    method = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    if (!method) return;
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, listener, method, args);
    va_end(args);
}

/* The clock: ends playback with onVideoEnd once the current time passes the end. */
static void *clockLoop(void *arg) {
    Player *p = arg;
    JNIEnv *env;
    struct timespec ts;
    if ((*vm)->AttachCurrentThread(vm, (void **) &env, NULL) != JNI_OK) return NULL;
    pthread_mutex_lock(&p->lock);
    while (!p->quit) {
        if (!p->playing) {
            pthread_cond_wait(&p->wake, &p->lock);
        } else if (p->end > 0 && current(p) >= p->end) {
            p->pos = p->end;
            p->playing = 0;
            pthread_mutex_unlock(&p->lock);
            notify(env, p->listener, "onVideoEnd", "()V");
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionDescribe(env);
                (*env)->ExceptionClear(env);
            }
            pthread_mutex_lock(&p->lock);
        } else {
            clock_gettime(CLOCK_MONOTONIC, &ts);
            ts.tv_nsec += 10000000;
            if (ts.tv_nsec >= 1000000000) {
                ts.tv_sec++;
                ts.tv_nsec -= 1000000000;
            }
            pthread_cond_timedwait(&p->wake, &p->lock, &ts);
        }
    }
    pthread_mutex_unlock(&p->lock);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT jlong JNICALL Java_com_lorvalor_media_players_NativeVideoPlayer_init(JNIEnv *env, jclass cls, jint index) {
    Player *p = calloc(1, sizeof(Player));
    pthread_condattr_t attr;
    if (!p) return 0;
    pthread_mutex_init(&p->lock, NULL);
    pthread_condattr_init(&attr);
    pthread_condattr_setclock(&attr, CLOCK_MONOTONIC);
    pthread_cond_init(&p->wake, &attr);
    pthread_condattr_destroy(&attr);
    p->speed = 1;
    return (jlong) (intptr_t) p;
}

/* Returns 0 when fd is an open descriptor that can be read. */
JNIEXPORT jint JNICALL Java_com_lorvalor_media_players_NativeVideoPlayer_prepareFd(JNIEnv *env, jclass cls, jlong ptr, jobject fd, jlong fileSize) {
    Player *p = (Player *) (intptr_t) ptr;
    jclass fdClass;
    jfieldID field;
    int flags;
    if (!p || !fd) return -1;
    fdClass = (*env)->GetObjectClass(env, fd);
    field = (*env)->GetFieldID(env, fdClass, "descriptor", "I");
    if (!field) {
        (*env)->ExceptionClear(env);
        field = (*env)->GetFieldID(env, fdClass, "fd", "I");
    }
    (*env)->DeleteLocalRef(env, fdClass);
    if (!field) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    flags = fcntl((*env)->GetIntField(env, fd, field), F_GETFL);
    if (flags == -1 || (flags & O_ACCMODE) == O_WRONLY) return -1;
    p->fileSize = fileSize;
    return 0;
}

JNIEXPORT void JNICALL Java_com_lorvalor_media_players_NativeVideoPlayer_setSpeed(JNIEnv *env, jclass cls, jlong ptr, jfloat speed) {
    Player *p = (Player *) (intptr_t) ptr;
    if (!p) return;
    pthread_mutex_lock(&p->lock);
    setPos(p, current(p));
    p->speed = speed;
    pthread_mutex_unlock(&p->lock);
}

JNIEXPORT void JNICALL Java_com_lorvalor_media_players_NativeVideoPlayer_setSurface(JNIEnv *env, jclass cls, jlong ptr, jobject surface) {
    Player *p = (Player *) (intptr_t) ptr;
    if (!p) return;
    if (p->surface) (*env)->DeleteGlobalRef(env, p->surface);
    p->surface = surface ? (*env)->NewGlobalRef(env, surface) : NULL;
}

JNIEXPORT void JNICALL Java_com_lorvalor_media_players_NativeVideoPlayer_setStartEnd(JNIEnv *env, jclass cls, jlong ptr, jlong start, jlong end) {
    Player *p = (Player *) (intptr_t) ptr;
    if (!p) return;
    pthread_mutex_lock(&p->lock);
    p->start = start;
    p->end = end;
    pthread_cond_signal(&p->wake);
    pthread_mutex_unlock(&p->lock);
}

JNIEXPORT void JNICALL Java_com_lorvalor_media_players_NativeVideoPlayer_setListener(JNIEnv *env, jclass cls, jlong ptr, jobject listener) {
    Player *p = (Player *) (intptr_t) ptr;
    if (!p) return;
    if (p->listener) (*env)->DeleteGlobalRef(env, p->listener);
    p->listener = listener ? (*env)->NewGlobalRef(env, listener) : NULL;
}

JNIEXPORT void JNICALL Java_com_lorvalor_media_players_NativeVideoPlayer_setReleaseOnFinish(JNIEnv *env, jclass cls, jlong ptr, jboolean release) {
    Player *p = (Player *) (intptr_t) ptr;
    if (p) p->releaseOnFinish = release;
}

JNIEXPORT void JNICALL Java_com_lorvalor_media_players_NativeVideoPlayer_play(JNIEnv *env, jclass cls, jlong ptr) {
    Player *p = (Player *) (intptr_t) ptr;
    if (!p) return;
    pthread_mutex_lock(&p->lock);
    if (p->playing || (!p->threadStarted && pthread_create(&p->thread, NULL, clockLoop, p))) {
        pthread_mutex_unlock(&p->lock);
        return;
    }
    p->threadStarted = 1;
    pthread_mutex_unlock(&p->lock);
    notify(env, p->listener, "onStart", "()V");
    pthread_mutex_lock(&p->lock);
    setPos(p, p->pos);
    p->playing = 1;
    pthread_cond_signal(&p->wake);
    pthread_mutex_unlock(&p->lock);
}

JNIEXPORT void JNICALL Java_com_lorvalor_media_players_NativeVideoPlayer_stop(JNIEnv *env, jclass cls, jlong ptr, jboolean fast) {
    Player *p = (Player *) (intptr_t) ptr;
    if (!p) return;
    pthread_mutex_lock(&p->lock);
    p->pos = current(p);
    p->playing = 0;
    pthread_cond_signal(&p->wake);
    pthread_mutex_unlock(&p->lock);
}

JNIEXPORT jlong JNICALL Java_com_lorvalor_media_players_NativeVideoPlayer_getCurrentTime(JNIEnv *env, jclass cls, jlong ptr) {
    Player *p = (Player *) (intptr_t) ptr;
    jlong t;
    if (!p) return 0;
    pthread_mutex_lock(&p->lock);
    t = current(p);
    pthread_mutex_unlock(&p->lock);
    return t;
}

JNIEXPORT void JNICALL Java_com_lorvalor_media_players_NativeVideoPlayer_seekTo(JNIEnv *env, jclass cls, jlong ptr, jlong position) {
    Player *p = (Player *) (intptr_t) ptr;
    jboolean ended;
    if (!p) return;
    pthread_mutex_lock(&p->lock);
    setPos(p, position);
    ended = p->end > 0 && position >= p->end;
    pthread_mutex_unlock(&p->lock);
    /* true when the seek lands at or past the end: the player then counts as ended (state 16) */
    notify(env, p->listener, "onSeekEnd", "(Z)V", ended);
}

JNIEXPORT void JNICALL Java_com_lorvalor_media_players_NativeVideoPlayer_renderFrame(JNIEnv *env, jclass cls, jlong ptr, jlong time) {
    Player *p = (Player *) (intptr_t) ptr;
    if (!p) return;
    pthread_mutex_lock(&p->lock);
    setPos(p, time);
    pthread_mutex_unlock(&p->lock);
    notify(env, p->listener, "onFrameRender", "()V");
}

JNIEXPORT void JNICALL Java_com_lorvalor_media_players_NativeVideoPlayer_unconfigure(JNIEnv *env, jclass cls, jlong ptr) {
    Player *p = (Player *) (intptr_t) ptr;
    if (!p) return;
    pthread_mutex_lock(&p->lock);
    p->playing = 0;
    p->pos = p->start = p->end = 0;
    pthread_mutex_unlock(&p->lock);
    Java_com_lorvalor_media_players_NativeVideoPlayer_setSurface(env, cls, ptr, NULL);
}

JNIEXPORT void JNICALL Java_com_lorvalor_media_players_NativeVideoPlayer_destroyPlayer(JNIEnv *env, jclass cls, jlong ptr) {
    Player *p = (Player *) (intptr_t) ptr;
    if (!p) return;
    pthread_mutex_lock(&p->lock);
    p->playing = 0;
    p->quit = 1;
    pthread_cond_signal(&p->wake);
    pthread_mutex_unlock(&p->lock);
    if (p->threadStarted) pthread_join(p->thread, NULL);
    notify(env, p->listener, "onDestroy", "()V");
    if (p->listener) (*env)->DeleteGlobalRef(env, p->listener);
    if (p->surface) (*env)->DeleteGlobalRef(env, p->surface);
    pthread_mutex_destroy(&p->lock);
    pthread_cond_destroy(&p->wake);
    free(p);
}
