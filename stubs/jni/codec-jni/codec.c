/*
 * Stand-in for codec-jni, the native converter behind Convert (the app's library is not in the
 * source tree). It decodes and encodes nothing: createStreamingMediaPlayer reads the video's
 * length and frame rate from its MP4 boxes and works out how many frames the chosen range holds;
 * nativeVideoWait then hands those frames, one at a time, to the frame slots that Tensorflow's
 * worker draws on (see ../common/ai_pipe.h), and getProgress counts the frames that came back
 * encoded, so the conversion runs through to 100%. No audio is decoded: nativeAudioWait waits
 * until stopped and returns -1.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>

#include "ai_pipe.h"
#include "mp4info.h"

#define SLOT_FREE 0
#define SLOT_FILLED 1
#define SLOT_IN_USE 2

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_cond = PTHREAD_COND_INITIALIZER;

static mp4_info g_info;
static char g_source[4096];
static int g_created;
static int g_playing;
static int g_stopped;
static int g_video_stop;
static int g_audio_stop;
static int g_audio_alive;
static int g_video_alive;

static int g_total;       /* frames in the chosen range */
static int g_decoded;     /* frames handed to the slots */
static int g_encoded;     /* frames back from the encoder */
static int g_counted;     /* encoded since the last getFrameCount */

static int g_slot[2];
static int g_fill_next;
static int g_take_next;
static int g_encoder_ready;
static int g_encoder_stop;

/* ---- hand-off to the encoder side (tensorflow-jni) ---- */

void ai_pipe_encoder_ready(int ready) {
    pthread_mutex_lock(&g_lock);
    g_encoder_ready = ready;
    if (ready) {
        g_encoder_stop = 0;
    }
    pthread_cond_broadcast(&g_cond);
    pthread_mutex_unlock(&g_lock);
}

int ai_pipe_encoder_wait(void) {
    int slot = -1;
    pthread_mutex_lock(&g_lock);
    while (!g_encoder_stop) {
        if (g_slot[g_take_next] == SLOT_FILLED) {
            slot = g_take_next;
            g_slot[slot] = SLOT_IN_USE;
            g_take_next ^= 1;
            break;
        }
        pthread_cond_wait(&g_cond, &g_lock);
    }
    pthread_mutex_unlock(&g_lock);
    return slot;
}

int ai_pipe_frames_left(void) {
    pthread_mutex_lock(&g_lock);
    int left = g_total - g_encoded;
    pthread_mutex_unlock(&g_lock);
    return left;
}

void ai_pipe_encoder_done(int slot) {
    pthread_mutex_lock(&g_lock);
    if ((slot == 0 || slot == 1) && g_slot[slot] == SLOT_IN_USE) {
        g_slot[slot] = SLOT_FREE;
        g_encoded++;
        g_counted++;
        pthread_cond_broadcast(&g_cond);
    }
    pthread_mutex_unlock(&g_lock);
}

void ai_pipe_encoder_stop(void) {
    pthread_mutex_lock(&g_lock);
    g_encoder_stop = 1;
    pthread_cond_broadcast(&g_cond);
    pthread_mutex_unlock(&g_lock);
}

const char *ai_pipe_source_path(void) {
    return g_source;
}

/* ---- Convert's natives ---- */

JNIEXPORT jboolean JNICALL
Java_com_solronix_finevu2_ai_Convert_createStreamingMediaPlayer(JNIEnv *env, jclass clazz, jstring fName,
                                                                jlong seekStartTime, jlong seekEndTime,
                                                                jint width, jint height) {
    (void) clazz; (void) width; (void) height;
    if (fName == NULL) {
        return JNI_FALSE;
    }
    const char *path = (*env)->GetStringUTFChars(env, fName, NULL);
    if (path == NULL) {
        return JNI_FALSE;
    }
    mp4_info info;
    int ok = mp4info_read(path, &info) == 0 && strlen(path) < sizeof(g_source);

    pthread_mutex_lock(&g_lock);
    if (ok) {
        g_info = info;
        strcpy(g_source, path);

        /* The range comes in microseconds; an end of 0 or past the video means its end. */
        int64_t start_ms = seekStartTime / 1000;
        int64_t end_ms = seekEndTime / 1000;
        if (end_ms <= 0 || end_ms > info.duration_ms) {
            end_ms = info.duration_ms;
        }
        if (start_ms < 0 || start_ms > end_ms) {
            start_ms = 0;
        }
        g_total = (int) (((end_ms - start_ms) * info.frame_rate + 500) / 1000);
        if (g_total < 1) {
            g_total = 1;
        }
        g_decoded = 0;
        g_encoded = 0;
        g_counted = 0;
        g_slot[0] = g_slot[1] = SLOT_FREE;
        g_fill_next = 0;
        g_take_next = 0;
        g_playing = 0;
        g_stopped = 0;
        g_video_stop = 0;
        g_audio_stop = 0;
        g_created = 1;
    }
    pthread_mutex_unlock(&g_lock);

    (*env)->ReleaseStringUTFChars(env, fName, path);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_com_solronix_finevu2_ai_Convert_setPlayingStreamingMediaPlayer(JNIEnv *env, jclass clazz, jboolean isPlaying) {
    (void) env; (void) clazz;
    pthread_mutex_lock(&g_lock);
    g_playing = isPlaying ? 1 : 0;
    pthread_cond_broadcast(&g_cond);
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL
Java_com_solronix_finevu2_ai_Convert_stop(JNIEnv *env, jclass clazz) {
    (void) env; (void) clazz;
    pthread_mutex_lock(&g_lock);
    g_playing = 0;
    g_stopped = 1;
    pthread_cond_broadcast(&g_cond);
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL
Java_com_solronix_finevu2_ai_Convert_shutdown(JNIEnv *env, jclass clazz) {
    (void) env; (void) clazz;
    pthread_mutex_lock(&g_lock);
    /* no conversion any more: progress reads 0 until the next one is created */
    g_total = 0;
    g_encoded = 0;
    g_counted = 0;
    g_created = 0;
    g_playing = 0;
    g_stopped = 1;
    pthread_cond_broadcast(&g_cond);
    pthread_mutex_unlock(&g_lock);
}

/* Hands the next frame of the range to a free slot: 1 when one was handed over, -1 when all
 * were or the converter is stopped. */
JNIEXPORT jint JNICALL
Java_com_solronix_finevu2_ai_Convert_nativeVideoWait(JNIEnv *env, jclass clazz) {
    (void) env; (void) clazz;
    int result;
    pthread_mutex_lock(&g_lock);
    for (;;) {
        if (!g_created || g_stopped || g_video_stop || g_decoded >= g_total) {
            result = -1;
            break;
        }
        if (g_playing && g_encoder_ready && !g_encoder_stop && g_slot[g_fill_next] == SLOT_FREE) {
            g_slot[g_fill_next] = SLOT_FILLED;
            g_fill_next ^= 1;
            g_decoded++;
            pthread_cond_broadcast(&g_cond);
            result = 1;
            break;
        }
        pthread_cond_wait(&g_cond, &g_lock);
    }
    pthread_mutex_unlock(&g_lock);
    return result;
}

JNIEXPORT jint JNICALL
Java_com_solronix_finevu2_ai_Convert_nativeVideoStopWait(JNIEnv *env, jclass clazz) {
    (void) env; (void) clazz;
    pthread_mutex_lock(&g_lock);
    g_video_stop = 1;
    pthread_cond_broadcast(&g_cond);
    pthread_mutex_unlock(&g_lock);
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_solronix_finevu2_ai_Convert_nativeAudioWait(JNIEnv *env, jclass clazz, jobject buf) {
    (void) env; (void) clazz; (void) buf;
    pthread_mutex_lock(&g_lock);
    while (g_created && !g_stopped && !g_audio_stop) {
        pthread_cond_wait(&g_cond, &g_lock);
    }
    pthread_mutex_unlock(&g_lock);
    return -1;
}

JNIEXPORT jint JNICALL
Java_com_solronix_finevu2_ai_Convert_nativeAudioStopWait(JNIEnv *env, jclass clazz) {
    (void) env; (void) clazz;
    pthread_mutex_lock(&g_lock);
    g_audio_stop = 1;
    pthread_cond_broadcast(&g_cond);
    pthread_mutex_unlock(&g_lock);
    return 0;
}

JNIEXPORT void JNICALL
Java_com_solronix_finevu2_ai_Convert_nativeSetAudioThreadAlive(JNIEnv *env, jclass clazz, jboolean alive) {
    (void) env; (void) clazz;
    pthread_mutex_lock(&g_lock);
    g_audio_alive = alive ? 1 : 0;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL
Java_com_solronix_finevu2_ai_Convert_nativeSetVideoThreadAlive(JNIEnv *env, jclass clazz, jboolean alive) {
    (void) env; (void) clazz;
    pthread_mutex_lock(&g_lock);
    g_video_alive = alive ? 1 : 0;
    pthread_mutex_unlock(&g_lock);
}

/* Percent of the range's frames encoded. */
JNIEXPORT jint JNICALL
Java_com_solronix_finevu2_ai_Convert_getProgress(JNIEnv *env, jclass clazz) {
    (void) env; (void) clazz;
    pthread_mutex_lock(&g_lock);
    int progress = g_total > 0 ? (int) (g_encoded * 100LL / g_total) : 0;
    pthread_mutex_unlock(&g_lock);
    return progress;
}

/* Frames encoded since the previous call. */
JNIEXPORT jint JNICALL
Java_com_solronix_finevu2_ai_Convert_getFrameCount(JNIEnv *env, jclass clazz) {
    (void) env; (void) clazz;
    pthread_mutex_lock(&g_lock);
    int count = g_counted;
    g_counted = 0;
    pthread_mutex_unlock(&g_lock);
    return count;
}

JNIEXPORT jint JNICALL
Java_com_solronix_finevu2_ai_Convert_getFrameRate(JNIEnv *env, jclass clazz) {
    (void) env; (void) clazz;
    return g_info.frame_rate;
}

JNIEXPORT jint JNICALL
Java_com_solronix_finevu2_ai_Convert_getChannels(JNIEnv *env, jclass clazz) {
    (void) env; (void) clazz;
    return g_info.channels;
}

JNIEXPORT jint JNICALL
Java_com_solronix_finevu2_ai_Convert_getSampleRate(JNIEnv *env, jclass clazz) {
    (void) env; (void) clazz;
    return g_info.sample_rate;
}
