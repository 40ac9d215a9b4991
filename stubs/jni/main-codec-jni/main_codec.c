/*
 * Stand-in for main-codec-jni, the native player behind K4LVideoTrimmer (the app's library is not
 * in the source tree). It decodes nothing: createStreamingMediaPlayer reads the video's size,
 * length, frame rate and audio format from its MP4 boxes, and the player keeps a play clock over
 * them: the position runs with real time while playing, seeks and pauses move and hold it, and it
 * stops at the range end (the video's end unless setEndTime moved it). Times are milliseconds.
 * nativeVideoWait paces the video worker one frame interval at a time and returns 2 once when the
 * range end is reached; no audio is decoded, so nativeAudioWait waits until stopped and returns
 * -1.
 */
#include <jni.h>
#include <pthread.h>
#include <time.h>

#include "mp4info.h"

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_cond = PTHREAD_COND_INITIALIZER;

static mp4_info g_info;
static int g_created;
static int g_playing;
static int g_stopped;
static int g_video_stop;
static int g_audio_stop;
static int g_end_pending;
static int g_audio_alive;
static int g_video_alive;

static int64_t g_base;     /* position when the clock last started or stopped */
static int64_t g_started;  /* monotonic time of that start */
static int64_t g_start_ms;
static int64_t g_end_ms;

static int64_t now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* Waits on g_cond for at most ms; g_lock is held. */
static void wait_ms(int64_t ms) {
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    ts.tv_sec += ms / 1000;
    ts.tv_nsec += (ms % 1000) * 1000000;
    if (ts.tv_nsec >= 1000000000) {
        ts.tv_sec++;
        ts.tv_nsec -= 1000000000;
    }
    pthread_cond_timedwait(&g_cond, &g_lock, &ts);
}

/* The play position; playing stops at the range end. g_lock is held. */
static int64_t position_locked(void) {
    if (!g_playing) {
        return g_base;
    }
    int64_t pos = g_base + (now_ms() - g_started);
    if (pos >= g_end_ms) {
        pos = g_end_ms;
        g_base = pos;
        g_playing = 0;
        g_end_pending = 1;
        pthread_cond_broadcast(&g_cond);
    }
    return pos;
}

static void set_playing_locked(int playing) {
    if (!g_created) {
        return;
    }
    if (playing && !g_playing) {
        g_started = now_ms();
        g_playing = 1;
    } else if (!playing && g_playing) {
        g_base = position_locked();
        g_playing = 0;
    }
    pthread_cond_broadcast(&g_cond);
}

JNIEXPORT jboolean JNICALL
Java_com_solronix_finevu2_ai_K4LVideoTrimmer_createStreamingMediaPlayer(JNIEnv *env, jclass clazz, jstring filename) {
    (void) clazz;
    if (filename == NULL) {
        return JNI_FALSE;
    }
    const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
    if (path == NULL) {
        return JNI_FALSE;
    }
    mp4_info info;
    int ok = mp4info_read(path, &info) == 0;
    (*env)->ReleaseStringUTFChars(env, filename, path);

    pthread_mutex_lock(&g_lock);
    if (ok) {
        g_info = info;
        g_base = 0;
        g_start_ms = 0;
        g_end_ms = info.duration_ms;
        g_playing = 0;
        g_stopped = 0;
        g_video_stop = 0;
        g_audio_stop = 0;
        g_end_pending = 0;
        g_created = 1;
    }
    pthread_mutex_unlock(&g_lock);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_com_solronix_finevu2_ai_K4LVideoTrimmer_setPlayingStreamingMediaPlayer(JNIEnv *env, jclass clazz, jboolean isPlaying) {
    (void) env; (void) clazz;
    pthread_mutex_lock(&g_lock);
    set_playing_locked(isPlaying ? 1 : 0);
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL
Java_com_solronix_finevu2_ai_K4LVideoTrimmer_nativePause(JNIEnv *env, jclass clazz) {
    (void) env; (void) clazz;
    pthread_mutex_lock(&g_lock);
    set_playing_locked(0);
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL
Java_com_solronix_finevu2_ai_K4LVideoTrimmer_nativeResume(JNIEnv *env, jclass clazz) {
    (void) env; (void) clazz;
    pthread_mutex_lock(&g_lock);
    set_playing_locked(1);
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jboolean JNICALL
Java_com_solronix_finevu2_ai_K4LVideoTrimmer_nativeIsPlaying(JNIEnv *env, jclass clazz) {
    (void) env; (void) clazz;
    pthread_mutex_lock(&g_lock);
    position_locked();
    int playing = g_created && g_playing;
    pthread_mutex_unlock(&g_lock);
    return playing ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL
Java_com_solronix_finevu2_ai_K4LVideoTrimmer_nativeGetCurrentPosition(JNIEnv *env, jclass clazz) {
    (void) env; (void) clazz;
    pthread_mutex_lock(&g_lock);
    int64_t pos = g_created ? position_locked() : 0;
    pthread_mutex_unlock(&g_lock);
    return (jlong) pos;
}

/* Moves the position (clamped to the video); the clock runs on from there if playing. */
JNIEXPORT void JNICALL
Java_com_solronix_finevu2_ai_K4LVideoTrimmer_nativeSeekTo(JNIEnv *env, jclass clazz, jlong position, jboolean flushBuffer) {
    (void) env; (void) clazz; (void) flushBuffer;
    pthread_mutex_lock(&g_lock);
    if (g_created) {
        int64_t pos = position;
        if (pos < 0) {
            pos = 0;
        } else if (pos > g_info.duration_ms) {
            pos = g_info.duration_ms;
        }
        g_base = pos;
        g_started = now_ms();
        g_end_pending = 0;
        pthread_cond_broadcast(&g_cond);
    }
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jlong JNICALL
Java_com_solronix_finevu2_ai_K4LVideoTrimmer_nativeGetDuration(JNIEnv *env, jclass clazz) {
    (void) env; (void) clazz;
    return (jlong) g_info.duration_ms;
}

JNIEXPORT jint JNICALL
Java_com_solronix_finevu2_ai_K4LVideoTrimmer_nativeGetWidth(JNIEnv *env, jclass clazz) {
    (void) env; (void) clazz;
    return g_info.width;
}

JNIEXPORT jint JNICALL
Java_com_solronix_finevu2_ai_K4LVideoTrimmer_nativeGetHeight(JNIEnv *env, jclass clazz) {
    (void) env; (void) clazz;
    return g_info.height;
}

JNIEXPORT jint JNICALL
Java_com_solronix_finevu2_ai_K4LVideoTrimmer_getFrameRate(JNIEnv *env, jclass clazz) {
    (void) env; (void) clazz;
    return g_info.frame_rate;
}

JNIEXPORT jint JNICALL
Java_com_solronix_finevu2_ai_K4LVideoTrimmer_getFrameCount(JNIEnv *env, jclass clazz) {
    (void) env; (void) clazz;
    return g_info.frame_count;
}

JNIEXPORT jint JNICALL
Java_com_solronix_finevu2_ai_K4LVideoTrimmer_getChannels(JNIEnv *env, jclass clazz) {
    (void) env; (void) clazz;
    return g_info.channels;
}

JNIEXPORT jint JNICALL
Java_com_solronix_finevu2_ai_K4LVideoTrimmer_getSampleRate(JNIEnv *env, jclass clazz) {
    (void) env; (void) clazz;
    return g_info.sample_rate;
}

/* Play position in percent of the video. */
JNIEXPORT jint JNICALL
Java_com_solronix_finevu2_ai_K4LVideoTrimmer_getProgress(JNIEnv *env, jclass clazz) {
    (void) env; (void) clazz;
    pthread_mutex_lock(&g_lock);
    int progress = 0;
    if (g_created && g_info.duration_ms > 0) {
        progress = (int) (position_locked() * 100 / g_info.duration_ms);
    }
    pthread_mutex_unlock(&g_lock);
    return progress;
}

JNIEXPORT jlong JNICALL
Java_com_solronix_finevu2_ai_K4LVideoTrimmer_getStartTime(JNIEnv *env, jclass clazz) {
    (void) env; (void) clazz;
    pthread_mutex_lock(&g_lock);
    int64_t t = g_start_ms;
    pthread_mutex_unlock(&g_lock);
    return (jlong) t;
}

JNIEXPORT void JNICALL
Java_com_solronix_finevu2_ai_K4LVideoTrimmer_setStartTime(JNIEnv *env, jclass clazz, jlong position) {
    (void) env; (void) clazz;
    pthread_mutex_lock(&g_lock);
    g_start_ms = position;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jlong JNICALL
Java_com_solronix_finevu2_ai_K4LVideoTrimmer_getEndTime(JNIEnv *env, jclass clazz) {
    (void) env; (void) clazz;
    pthread_mutex_lock(&g_lock);
    int64_t t = g_end_ms;
    pthread_mutex_unlock(&g_lock);
    return (jlong) t;
}

JNIEXPORT void JNICALL
Java_com_solronix_finevu2_ai_K4LVideoTrimmer_setEndTime(JNIEnv *env, jclass clazz, jlong position) {
    (void) env; (void) clazz;
    pthread_mutex_lock(&g_lock);
    if (g_playing) {
        g_base = position_locked();
        g_started = now_ms();
    }
    g_end_ms = position;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL
Java_com_solronix_finevu2_ai_K4LVideoTrimmer_nativeStop(JNIEnv *env, jclass clazz) {
    (void) env; (void) clazz;
    pthread_mutex_lock(&g_lock);
    set_playing_locked(0);
    g_stopped = 1;
    pthread_cond_broadcast(&g_cond);
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL
Java_com_solronix_finevu2_ai_K4LVideoTrimmer_nativeShutdown(JNIEnv *env, jclass clazz) {
    (void) env; (void) clazz;
    pthread_mutex_lock(&g_lock);
    g_created = 0;
    g_playing = 0;
    g_stopped = 1;
    g_base = 0;
    pthread_cond_broadcast(&g_cond);
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL
Java_com_solronix_finevu2_ai_K4LVideoTrimmer_nativeSetAudioThreadAlive(JNIEnv *env, jclass clazz, jboolean isAlive) {
    (void) env; (void) clazz;
    pthread_mutex_lock(&g_lock);
    g_audio_alive = isAlive ? 1 : 0;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL
Java_com_solronix_finevu2_ai_K4LVideoTrimmer_nativeSetVideoThreadAlive(JNIEnv *env, jclass clazz, jboolean isAlive) {
    (void) env; (void) clazz;
    pthread_mutex_lock(&g_lock);
    g_video_alive = isAlive ? 1 : 0;
    pthread_mutex_unlock(&g_lock);
}

/* One step of the video worker: -1 once stopped; 2 once when the range end was reached; else
 * waits a frame interval (or a while, when paused) and returns 1 if a frame was due, 0 if not. */
JNIEXPORT jint JNICALL
Java_com_solronix_finevu2_ai_K4LVideoTrimmer_nativeVideoWait(JNIEnv *env, jclass clazz) {
    (void) env; (void) clazz;
    int result;
    pthread_mutex_lock(&g_lock);
    if (!g_created || g_stopped || g_video_stop) {
        result = -1;
    } else {
        position_locked();
        if (g_end_pending) {
            g_end_pending = 0;
            result = 2;
        } else if (g_playing) {
            int frame_ms = g_info.frame_rate > 0 ? 1000 / g_info.frame_rate : 33;
            wait_ms(frame_ms);
            result = 1;
        } else {
            wait_ms(200);
            result = 0;
        }
    }
    pthread_mutex_unlock(&g_lock);
    return result;
}

JNIEXPORT jint JNICALL
Java_com_solronix_finevu2_ai_K4LVideoTrimmer_nativeVideoStopWait(JNIEnv *env, jclass clazz) {
    (void) env; (void) clazz;
    pthread_mutex_lock(&g_lock);
    g_video_stop = 1;
    pthread_cond_broadcast(&g_cond);
    pthread_mutex_unlock(&g_lock);
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_solronix_finevu2_ai_K4LVideoTrimmer_nativeAudioWait(JNIEnv *env, jclass clazz, jobject buffer) {
    (void) env; (void) clazz; (void) buffer;
    pthread_mutex_lock(&g_lock);
    while (g_created && !g_stopped && !g_audio_stop) {
        pthread_cond_wait(&g_cond, &g_lock);
    }
    pthread_mutex_unlock(&g_lock);
    return -1;
}

JNIEXPORT jint JNICALL
Java_com_solronix_finevu2_ai_K4LVideoTrimmer_nativeAudioStopWait(JNIEnv *env, jclass clazz) {
    (void) env; (void) clazz;
    pthread_mutex_lock(&g_lock);
    g_audio_stop = 1;
    pthread_cond_broadcast(&g_cond);
    pthread_mutex_unlock(&g_lock);
    return 0;
}
