#!/bin/sh
# Builds the stand-in where NativeVideoLibrary.load() finds it.
set -e
jdk=$(dirname $(dirname $(readlink -f $(which javac))))
out=target/test-classes/native/macos-arm64
mkdir -p $out
gcc -shared -fPIC -I$jdk/include -I$jdk/include/linux -o $out/libsnapper_video.dylib stubs/video.c -lavformat -lavcodec -lswscale -lavutil
