/*
 * Part of the stand-ins for the app's native video libraries (see ../build.sh): reads what a
 * player needs to know about an MP4/MOV file (size, length, frame rate, audio format) from its
 * boxes. Nothing is decoded.
 */
#ifndef AI_STUB_MP4INFO_H
#define AI_STUB_MP4INFO_H

#include <stdint.h>

typedef struct {
    int width;              /* first video track, pixels */
    int height;
    int64_t duration_ms;    /* video track length, else the movie's */
    int frame_count;        /* samples of the video track */
    int frame_rate;         /* frames per second, rounded; 30 when the track gives none */
    int channels;           /* first audio track; 0 when there is none */
    int sample_rate;
} mp4_info;

/* Fills info from the file at path. Returns 0, or -1 when the file can't be read or has no video
 * track. */
int mp4info_read(const char *path, mp4_info *info);

#endif
