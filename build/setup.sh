#!/usr/bin/env bash
# Installs Debian's aapt and the framework resources it builds against, when they are missing.
set -eu
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -qq
    apt-get install -y -qq aapt android-framework-res
fi
