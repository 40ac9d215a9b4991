/*
 * Part of the stand-ins for the app's native video libraries (see ../build.sh): walks the boxes
 * of an MP4/MOV file (ISO base media format) and reads from moov the movie header, and for each
 * track its header, media header, handler, sample description and sample count. Nothing is
 * decoded.
 */
#include "mp4info.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static uint32_t be32(const uint8_t *p) {
    return ((uint32_t) p[0] << 24) | ((uint32_t) p[1] << 16) | ((uint32_t) p[2] << 8) | p[3];
}

static uint64_t be64(const uint8_t *p) {
    return ((uint64_t) be32(p) << 32) | be32(p + 4);
}

static uint16_t be16(const uint8_t *p) {
    return (uint16_t) ((p[0] << 8) | p[1]);
}

/* What one trak box holds. */
typedef struct {
    char handler[5];
    int width, height;          /* tkhd, 16.16 fixed point taken as whole pixels */
    int entry_width, entry_height;  /* visual sample entry */
    uint32_t timescale;
    uint64_t duration;
    uint32_t sample_count;
    int channels, sample_rate;  /* audio sample entry */
} track;

/* Finds the next box in [p, end): its type and body. Returns the box's total length, 0 at the end
 * or on a broken length. */
static uint64_t next_box(const uint8_t *p, const uint8_t *end, char type[5],
                         const uint8_t **body, uint64_t *body_len) {
    if (end - p < 8) {
        return 0;
    }
    uint64_t size = be32(p);
    uint64_t header = 8;
    memcpy(type, p + 4, 4);
    type[4] = 0;
    if (size == 1) {
        if (end - p < 16) {
            return 0;
        }
        size = be64(p + 8);
        header = 16;
    } else if (size == 0) {
        size = (uint64_t) (end - p);
    }
    if (size < header || size > (uint64_t) (end - p)) {
        return 0;
    }
    *body = p + header;
    *body_len = size - header;
    return size;
}

static void read_stsd(const uint8_t *b, uint64_t len, track *t) {
    /* version/flags 4, entry count 4, then the first entry: size 4, format 4, reserved 6,
     * data reference index 2. */
    if (len < 8 + 36) {
        return;
    }
    const uint8_t *e = b + 8;
    if (strcmp(t->handler, "vide") == 0) {
        /* pre_defined 2, reserved 2, pre_defined 12, then width 2 and height 2 */
        t->entry_width = be16(e + 32);
        t->entry_height = be16(e + 34);
    } else if (strcmp(t->handler, "soun") == 0) {
        /* reserved 8, channel count 2, sample size 2, pre_defined 2, reserved 2, rate 16.16 */
        t->channels = be16(e + 24);
        t->sample_rate = (int) (be32(e + 32) >> 16);
    }
}

/* Walks the boxes of a container, descending into those on the path to the ones read. */
static void walk(const uint8_t *p, const uint8_t *end, track *t, mp4_info *info,
                 uint32_t *movie_timescale, uint64_t *movie_duration, int *video_found);

static void read_trak(const uint8_t *b, uint64_t len, mp4_info *info, int *video_found) {
    track t;
    memset(&t, 0, sizeof(t));
    walk(b, b + len, &t, NULL, NULL, NULL, NULL);

    if (strcmp(t.handler, "vide") == 0 && !*video_found) {
        *video_found = 1;
        info->width = t.width > 0 ? t.width : t.entry_width;
        info->height = t.height > 0 ? t.height : t.entry_height;
        info->frame_count = (int) t.sample_count;
        if (t.timescale > 0) {
            info->duration_ms = (int64_t) (t.duration * 1000 / t.timescale);
        }
    } else if (strcmp(t.handler, "soun") == 0 && info->channels == 0) {
        info->channels = t.channels;
        info->sample_rate = t.sample_rate;
    }
}

static void walk(const uint8_t *p, const uint8_t *end, track *t, mp4_info *info,
                 uint32_t *movie_timescale, uint64_t *movie_duration, int *video_found) {
    char type[5];
    const uint8_t *b;
    uint64_t len;
    uint64_t size;

    while ((size = next_box(p, end, type, &b, &len)) > 0) {
        if (strcmp(type, "trak") == 0 && info != NULL) {
            read_trak(b, len, info, video_found);
        } else if (strcmp(type, "mvhd") == 0 && movie_timescale != NULL && len >= 20) {
            if (b[0] == 1 && len >= 32) {
                *movie_timescale = be32(b + 20);
                *movie_duration = be64(b + 24);
            } else {
                *movie_timescale = be32(b + 12);
                *movie_duration = be32(b + 16);
            }
        } else if (t != NULL) {
            if (strcmp(type, "mdia") == 0 || strcmp(type, "minf") == 0 || strcmp(type, "stbl") == 0) {
                walk(b, b + len, t, NULL, NULL, NULL, NULL);
            } else if (strcmp(type, "tkhd") == 0) {
                uint64_t off = (b[0] == 1) ? 88 : 76;
                if (len >= off + 8) {
                    t->width = (int) (be32(b + off) >> 16);
                    t->height = (int) (be32(b + off + 4) >> 16);
                }
            } else if (strcmp(type, "mdhd") == 0 && len >= 20) {
                if (b[0] == 1 && len >= 32) {
                    t->timescale = be32(b + 20);
                    t->duration = be64(b + 24);
                } else {
                    t->timescale = be32(b + 12);
                    t->duration = be32(b + 16);
                }
            } else if (strcmp(type, "hdlr") == 0 && len >= 12) {
                memcpy(t->handler, b + 8, 4);
                t->handler[4] = 0;
            } else if (strcmp(type, "stsz") == 0 && len >= 12) {
                t->sample_count = be32(b + 8);
            } else if (strcmp(type, "stz2") == 0 && len >= 12) {
                t->sample_count = be32(b + 8);
            } else if (strcmp(type, "stsd") == 0) {
                read_stsd(b, len, t);
            }
        }
        p += size;
    }
}

/* Reads the moov box into memory; it may stand before or after the media data. */
static uint8_t *load_moov(FILE *f, uint64_t *moov_len) {
    uint8_t header[16];
    for (;;) {
        if (fread(header, 1, 8, f) != 8) {
            return NULL;
        }
        uint64_t size = be32(header);
        uint64_t header_len = 8;
        if (size == 1) {
            if (fread(header + 8, 1, 8, f) != 8) {
                return NULL;
            }
            size = be64(header + 8);
            header_len = 16;
        }
        if (memcmp(header + 4, "moov", 4) == 0) {
            if (size == 0 || size < header_len || size - header_len > (64u << 20)) {
                return NULL;
            }
            uint64_t len = size - header_len;
            uint8_t *buf = malloc(len);
            if (buf == NULL || fread(buf, 1, len, f) != len) {
                free(buf);
                return NULL;
            }
            *moov_len = len;
            return buf;
        }
        if (size == 0 || size < header_len) {
            return NULL;
        }
        if (fseeko(f, (off_t) (size - header_len), SEEK_CUR) != 0) {
            return NULL;
        }
    }
}

int mp4info_read(const char *path, mp4_info *info) {
    memset(info, 0, sizeof(*info));
    if (path == NULL) {
        return -1;
    }
    FILE *f = fopen(path, "rb");
    if (f == NULL) {
        return -1;
    }
    uint64_t moov_len = 0;
    uint8_t *moov = load_moov(f, &moov_len);
    fclose(f);
    if (moov == NULL) {
        return -1;
    }

    uint32_t movie_timescale = 0;
    uint64_t movie_duration = 0;
    int video_found = 0;
    walk(moov, moov + moov_len, NULL, info, &movie_timescale, &movie_duration, &video_found);
    free(moov);

    if (!video_found) {
        return -1;
    }
    if (info->duration_ms <= 0 && movie_timescale > 0) {
        info->duration_ms = (int64_t) (movie_duration * 1000 / movie_timescale);
    }
    if (info->frame_count > 0 && info->duration_ms > 0) {
        info->frame_rate = (int) ((info->frame_count * 1000LL + info->duration_ms / 2) / info->duration_ms);
    }
    if (info->frame_rate <= 0) {
        info->frame_rate = 30;
    }
    return 0;
}
