/*
 * Stand-in for tensorflow-jni, the native encoder behind Tensorflow (the app's library is not in
 * the source tree). nativeWait gives Tensorflow's worker the next frame slot that codec-jni has
 * handed over (see ../common/ai_pipe.h), and nativeContinueEncoding takes it back and counts it.
 * Nothing is encoded: when the last frame of the range comes back, the output file
 * (Convert.mOutput_PathName, read at nativeInit) is written as an unchanged copy of the source
 * video, so the conversion ends with a playable file where the app looks for it.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#include "ai_pipe.h"

static char g_output[4096];

/* Copies the source video to the output path. */
static void write_output(void) {
    const char *source = ai_pipe_source_path();
    if (source[0] == 0 || g_output[0] == 0 || strcmp(source, g_output) == 0) {
        return;
    }
    FILE *in = fopen(source, "rb");
    if (in == NULL) {
        return;
    }
    FILE *out = fopen(g_output, "wb");
    if (out == NULL) {
        fclose(in);
        return;
    }
    char buf[65536];
    size_t n;
    while ((n = fread(buf, 1, sizeof(buf), in)) > 0) {
        if (fwrite(buf, 1, n, out) != n) {
            break;
        }
    }
    fclose(out);
    fclose(in);
}

JNIEXPORT void JNICALL
Java_com_solronix_finevu2_ai_Tensorflow_nativeInit(JNIEnv *env, jobject thiz, jint width, jint height,
                                                   jint convertedWidth, jint convertedHeight) {
    (void) thiz; (void) width; (void) height; (void) convertedWidth; (void) convertedHeight;
    g_output[0] = 0;

    jclass convert = (*env)->FindClass(env, "com/solronix/finevu2/ai/Convert");
    if (convert != NULL) {
        jfieldID field = (*env)->GetStaticFieldID(env, convert, "mOutput_PathName", "Ljava/lang/String;");
        if (field != NULL) {
            jstring path = (jstring) (*env)->GetStaticObjectField(env, convert, field);
            if (path != NULL) {
                const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
                if (chars != NULL && strlen(chars) < sizeof(g_output)) {
                    strcpy(g_output, chars);
                }
                if (chars != NULL) {
                    (*env)->ReleaseStringUTFChars(env, path, chars);
                }
            }
        }
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
    }

    ai_pipe_encoder_ready(1);
}

JNIEXPORT jint JNICALL
Java_com_solronix_finevu2_ai_Tensorflow_nativeWait(JNIEnv *env, jclass clazz) {
    (void) env; (void) clazz;
    return ai_pipe_encoder_wait();
}

JNIEXPORT void JNICALL
Java_com_solronix_finevu2_ai_Tensorflow_nativeContinueEncoding(JNIEnv *env, jclass clazz, jint status) {
    (void) env; (void) clazz;
    /* The file is in place before the last frame counts, so progress reaches 100 only after. */
    if (ai_pipe_frames_left() == 1) {
        write_output();
    }
    ai_pipe_encoder_done(status);
}

JNIEXPORT void JNICALL
Java_com_solronix_finevu2_ai_Tensorflow_nativeStopWait(JNIEnv *env, jclass clazz) {
    (void) env; (void) clazz;
    ai_pipe_encoder_stop();
}

JNIEXPORT void JNICALL
Java_com_solronix_finevu2_ai_Tensorflow_nativeStop(JNIEnv *env, jobject thiz) {
    (void) env; (void) thiz;
    ai_pipe_encoder_stop();
}

JNIEXPORT void JNICALL
Java_com_solronix_finevu2_ai_Tensorflow_nativeRelease(JNIEnv *env, jobject thiz) {
    (void) env; (void) thiz;
    ai_pipe_encoder_ready(0);
}
