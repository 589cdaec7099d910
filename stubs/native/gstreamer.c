/*
 * Stand-in (stubs/) for GStreamer for Android and the native video pipeline that VideoController
 * drives (a renderer that no reachable registry serves). Built by the Maven build into both
 * libgstreamer_android.so and libgstreamernative.so. It opens and renders nothing, whatever the
 * URI: it calls VideoController back, on the caller's thread, as the pipeline would:
 * onGStreamerInitialized once it has a surface, a state message on play and on pause, and the
 * position and duration, in milliseconds, on play and on seek. Like a pipeline, it cannot play
 * before it has been given a URI: play then reports an error message instead.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

/* The stand-in plays a stream of this length. */
#define DURATION_MS 60000

typedef struct {
    int initialized;  /* onGStreamerInitialized has been called */
    int has_uri;
    jint position;
} Pipeline;

static jfieldID custom_data_field;
static jmethodID set_message_method;
static jmethodID on_initialized_method;
static jmethodID set_position_method;

static Pipeline *pipeline(JNIEnv *env, jobject self) {
    return (Pipeline *) (intptr_t) (*env)->GetLongField(env, self, custom_data_field);
}

static void set_message(JNIEnv *env, jobject self, const char *message) {
    jstring text = (*env)->NewStringUTF(env, message);
    (*env)->CallVoidMethod(env, self, set_message_method, text);
    (*env)->DeleteLocalRef(env, text);
}

static void report_position(JNIEnv *env, jobject self, Pipeline *data) {
    (*env)->CallVoidMethod(env, self, set_position_method, data->position, (jint) DURATION_MS);
}

JNIEXPORT jboolean JNICALL
Java_com_welvera_videoviewer_VideoController_nativeClassInit(JNIEnv *env, jclass klass) {
    custom_data_field = (*env)->GetFieldID(env, klass, "native_custom_data", "J");
    set_message_method = (*env)->GetMethodID(env, klass, "setMessage", "(Ljava/lang/String;)V");
    on_initialized_method = (*env)->GetMethodID(env, klass, "onGStreamerInitialized", "()V");
    set_position_method = (*env)->GetMethodID(env, klass, "setCurrentPosition", "(II)V");
    return custom_data_field && set_message_method && on_initialized_method && set_position_method;
}

JNIEXPORT void JNICALL
Java_com_welvera_videoviewer_VideoController_nativeInit(JNIEnv *env, jobject self, jboolean is_http_source) {
    Pipeline *data = calloc(1, sizeof(Pipeline));
    (*env)->SetLongField(env, self, custom_data_field, (jlong) (intptr_t) data);
}

JNIEXPORT void JNICALL
Java_com_welvera_videoviewer_VideoController_nativeFinalize(JNIEnv *env, jobject self) {
    free(pipeline(env, self));
    (*env)->SetLongField(env, self, custom_data_field, (jlong) 0);
}

JNIEXPORT void JNICALL
Java_com_welvera_videoviewer_VideoController_nativeSetUri(JNIEnv *env, jobject self, jstring uri) {
    Pipeline *data = pipeline(env, self);
    if (data) data->has_uri = 1;
}

JNIEXPORT void JNICALL
Java_com_welvera_videoviewer_VideoController_nativeSetUriCredential(JNIEnv *env, jobject self, jstring uri,
                                                                   jstring login, jstring password) {
    Java_com_welvera_videoviewer_VideoController_nativeSetUri(env, self, uri);
}

JNIEXPORT void JNICALL
Java_com_welvera_videoviewer_VideoController_nativePlay(JNIEnv *env, jobject self) {
    Pipeline *data = pipeline(env, self);
    if (!data) return;
    if (!data->has_uri) {
        set_message(env, self, "Error received from element playbin: No URI set");
        return;
    }
    set_message(env, self, "State changed to PLAYING");
    report_position(env, self, data);
}

JNIEXPORT void JNICALL
Java_com_welvera_videoviewer_VideoController_nativePause(JNIEnv *env, jobject self) {
    if (pipeline(env, self)) set_message(env, self, "State changed to PAUSED");
}

JNIEXPORT void JNICALL
Java_com_welvera_videoviewer_VideoController_nativeSurfaceInit(JNIEnv *env, jobject self, jobject surface) {
    Pipeline *data = pipeline(env, self);
    if (data && !data->initialized) {
        data->initialized = 1;
        (*env)->CallVoidMethod(env, self, on_initialized_method);
    }
}

JNIEXPORT void JNICALL
Java_com_welvera_videoviewer_VideoController_nativeSurfaceFinalize(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL
Java_com_welvera_videoviewer_VideoController_nativeSetPosition(JNIEnv *env, jobject self, jint milliseconds) {
    Pipeline *data = pipeline(env, self);
    if (!data) return;
    data->position = milliseconds < 0 ? 0 : milliseconds > DURATION_MS ? DURATION_MS : milliseconds;
    report_position(env, self, data);
}
