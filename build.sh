#!/bin/sh
# Installs what the build needs when it is missing, then builds and runs the tests:
#   sh build.sh            (extra arguments go to Maven, e.g. sh build.sh -Dtest=MainActivityTest)
set -e
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] \
        || ! command -v unzip >/dev/null; then
    apt-get update
    apt-get install -y aapt android-framework-res unzip
fi
mvn -B test "$@"
