/*
 * Stand-in for gles-jni, the native GLES renderer behind GLESJNILib (the app's library is not in
 * the source tree). It draws nothing: it keeps the picture size, the surface size and whether it
 * is playing, and counts the frames it was asked to draw while playing.
 */
#include <jni.h>
#include <pthread.h>

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static int g_width;
static int g_height;
static float g_color_count;
static int g_surface_width;
static int g_surface_height;
static int g_playing;
static long g_frames;

JNIEXPORT void JNICALL
Java_com_solronix_finevu2_ai_GLESJNILib_init(JNIEnv *env, jclass clazz, jint width, jint height, jfloat colorCount) {
    (void) env; (void) clazz;
    pthread_mutex_lock(&g_lock);
    g_width = width;
    g_height = height;
    g_color_count = colorCount;
    g_frames = 0;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL
Java_com_solronix_finevu2_ai_GLESJNILib_resize(JNIEnv *env, jclass clazz, jint width, jint height) {
    (void) env; (void) clazz;
    pthread_mutex_lock(&g_lock);
    g_surface_width = width;
    g_surface_height = height;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL
Java_com_solronix_finevu2_ai_GLESJNILib_step(JNIEnv *env, jclass clazz) {
    (void) env; (void) clazz;
    pthread_mutex_lock(&g_lock);
    if (g_playing) {
        g_frames++;
    }
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL
Java_com_solronix_finevu2_ai_GLESJNILib_stop(JNIEnv *env, jclass clazz) {
    (void) env; (void) clazz;
    pthread_mutex_lock(&g_lock);
    g_playing = 0;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL
Java_com_solronix_finevu2_ai_GLESJNILib_play(JNIEnv *env, jclass clazz) {
    (void) env; (void) clazz;
    pthread_mutex_lock(&g_lock);
    g_playing = 1;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL
Java_com_solronix_finevu2_ai_GLESJNILib_finish(JNIEnv *env, jclass clazz) {
    (void) env; (void) clazz;
    pthread_mutex_lock(&g_lock);
    g_playing = 0;
    g_width = g_height = 0;
    g_surface_width = g_surface_height = 0;
    g_color_count = 0;
    g_frames = 0;
    pthread_mutex_unlock(&g_lock);
}
