/* Stand-in for raindrop (RainDropJava's GL rain renderer): keeps what it is given and draws nothing. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    int layer, id;
    float aspect;
    float uvs[16];
} Image;

typedef struct {
    int width, height, highSample, suizi, textures;
    int videoLayer, videoId, videoWidth, videoHeight;
    float videoRotation, videoUvs[16], time;
    char *material, *settings;
    Image *images;
    int imageCount;
} App;

static void copyFloats(JNIEnv *env, jfloatArray from, float *to) {
    jsize n;
    if (!from) return;
    n = (*env)->GetArrayLength(env, from);
    (*env)->GetFloatArrayRegion(env, from, 0, n < 16 ? n : 16, to);
}

static char *copyString(JNIEnv *env, jstring from, char *old) {
    const char *s;
    char *copy;
    free(old);
    if (!from) return NULL;
    s = (*env)->GetStringUTFChars(env, from, NULL);
    copy = strdup(s);
    (*env)->ReleaseStringUTFChars(env, from, s);
    return copy;
}

JNIEXPORT jlong JNICALL Java_com_lorvalor_gl_RainDropJava_Init(JNIEnv *env, jclass cls, jint width, jint height, jboolean highSample) {
    App *app = calloc(1, sizeof(App));
    if (!app) return 0;
    app->width = width;
    app->height = height;
    app->highSample = highSample;
    return (jlong) (intptr_t) app;
}

JNIEXPORT void JNICALL Java_com_lorvalor_gl_RainDropJava_AddImage(JNIEnv *env, jclass cls, jlong handle, jint layer, jint id, jfloat aspect, jfloatArray uvs, jobject bitmap) {
    App *app = (App *) (intptr_t) handle;
    Image *images;
    if (!app || !(images = realloc(app->images, (app->imageCount + 1) * sizeof(Image)))) return;
    app->images = images;
    images += app->imageCount++;
    memset(images, 0, sizeof(Image));
    images->layer = layer;
    images->id = id;
    images->aspect = aspect;
    copyFloats(env, uvs, images->uvs);
}

JNIEXPORT void JNICALL Java_com_lorvalor_gl_RainDropJava_AddSuizi(JNIEnv *env, jclass cls, jlong handle) {
    App *app = (App *) (intptr_t) handle;
    if (app) app->suizi = 1;
}

/* Returns a new texture name for the video's SurfaceTexture. */
JNIEXPORT jint JNICALL Java_com_lorvalor_gl_RainDropJava_AddVideo(JNIEnv *env, jclass cls, jlong handle, jint layer, jint id, jint width, jint height, jfloat rotation, jfloatArray uvs) {
    App *app = (App *) (intptr_t) handle;
    if (!app) return 0;
    app->videoLayer = layer;
    app->videoId = id;
    app->videoWidth = width;
    app->videoHeight = height;
    app->videoRotation = rotation;
    copyFloats(env, uvs, app->videoUvs);
    return ++app->textures;
}

JNIEXPORT void JNICALL Java_com_lorvalor_gl_RainDropJava_SetAssetManager(JNIEnv *env, jclass cls, jobject assets) {
}

JNIEXPORT void JNICALL Java_com_lorvalor_gl_RainDropJava_ChangeMaterial(JNIEnv *env, jclass cls, jlong handle, jstring material) {
    App *app = (App *) (intptr_t) handle;
    if (app) app->material = copyString(env, material, app->material);
}

JNIEXPORT void JNICALL Java_com_lorvalor_gl_RainDropJava_SetSettings(JNIEnv *env, jclass cls, jlong handle, jstring settings) {
    App *app = (App *) (intptr_t) handle;
    if (app) app->settings = copyString(env, settings, app->settings);
}

JNIEXPORT void JNICALL Java_com_lorvalor_gl_RainDropJava_UpdateViewport(JNIEnv *env, jclass cls, jlong handle, jint width, jint height, jboolean updateVideoMat) {
    App *app = (App *) (intptr_t) handle;
    if (!app) return;
    app->width = width;
    app->height = height;
}

JNIEXPORT void JNICALL Java_com_lorvalor_gl_RainDropJava_UpdateVideoUV(JNIEnv *env, jclass cls, jlong handle, jfloatArray uvs) {
    App *app = (App *) (intptr_t) handle;
    if (app) copyFloats(env, uvs, app->videoUvs);
}

JNIEXPORT void JNICALL Java_com_lorvalor_gl_RainDropJava_Draw(JNIEnv *env, jclass cls, jlong handle, jfloat time) {
    App *app = (App *) (intptr_t) handle;
    if (app) app->time = time;
}

JNIEXPORT void JNICALL Java_com_lorvalor_gl_RainDropJava_DeleteApp(JNIEnv *env, jclass cls, jlong handle) {
    App *app = (App *) (intptr_t) handle;
    if (!app) return;
    free(app->material);
    free(app->settings);
    free(app->images);
    free(app);
}
