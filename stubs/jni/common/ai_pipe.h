/*
 * Part of the stand-ins for the app's native video libraries (see ../build.sh): the frame hand-off
 * of a conversion, between the decoder side (codec-jni, behind Convert) and the encoder side
 * (tensorflow-jni, behind Tensorflow). codec-jni keeps the state and exports these functions;
 * tensorflow-jni links against it.
 *
 * Two frame slots, 0 and 1, match Tensorflow.mInputBitmap1 and mInputBitmap2. The decoder fills a
 * free slot, the Java worker draws on it, and the encoder frees it again and counts the frame.
 */
#ifndef AI_STUB_AI_PIPE_H
#define AI_STUB_AI_PIPE_H

/* The encoder is set up (Tensorflow.nativeInit) or gone (nativeRelease). */
void ai_pipe_encoder_ready(int ready);

/* Blocks until a decoded frame waits in a slot, and returns that slot (0 or 1), oldest first;
 * -1 once ai_pipe_encoder_stop was called. */
int ai_pipe_encoder_wait(void);

/* Frames of the conversion still to encode, counting the one in hand. */
int ai_pipe_frames_left(void);

/* The frame in the slot is encoded: the slot is free again and the count goes up. */
void ai_pipe_encoder_done(int slot);

/* Ends ai_pipe_encoder_wait for good, until the encoder is set up again. */
void ai_pipe_encoder_stop(void);

/* The file being converted, as given to createStreamingMediaPlayer ("" before). */
const char *ai_pipe_source_path(void);

#endif
