#!/bin/sh
# Stand-ins for the app's native libraries gles-jni, codec-jni, main-codec-jni and tensorflow-jni
# (System.loadLibrary in ai/GLESJNILib, Convert, K4LVideoTrimmer and Tensorflow), which are not in
# the source tree. Builds them with gcc for this machine into the folder given as $1, which goes
# on java.library.path. Each source file says at its top what its library does.
# tensorflow-jni links against codec-jni (the frame hand-off, common/ai_pipe.h) and finds it in
# its own folder.
set -eu

OUT=${1:?usage: build.sh OUTPUT_DIR}
HERE=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$OUT"
OUT=$(cd "$OUT" && pwd)

if [ -z "${JAVA_HOME:-}" ] || [ ! -f "$JAVA_HOME/include/jni.h" ]; then
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
CC=${CC:-gcc}
CFLAGS="-shared -fPIC -O2 -Wall -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -I$HERE/common"

$CC $CFLAGS -o "$OUT/libgles-jni.so" "$HERE/gles-jni/gles.c" -Wl,-soname,libgles-jni.so -lpthread

$CC $CFLAGS -o "$OUT/libmain-codec-jni.so" "$HERE/main-codec-jni/main_codec.c" "$HERE/common/mp4info.c" \
    -Wl,-soname,libmain-codec-jni.so -lpthread

$CC $CFLAGS -o "$OUT/libcodec-jni.so" "$HERE/codec-jni/codec.c" "$HERE/common/mp4info.c" \
    -Wl,-soname,libcodec-jni.so -lpthread

$CC $CFLAGS -o "$OUT/libtensorflow-jni.so" "$HERE/tensorflow-jni/tensorflow.c" \
    -Wl,-soname,libtensorflow-jni.so -L"$OUT" -l:libcodec-jni.so -Wl,-rpath,'$ORIGIN' -lpthread

echo "native stand-ins built in $OUT"
