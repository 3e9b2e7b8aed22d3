#!/usr/bin/env bash
# Stands in for Android Studio's bin/studio.sh: set the Android Studio location preference to stubs/scripts (the
# folder holding bin/). It checks that its argument is an Android project and records the opening in
# ${STUDIO_LOG:-$TMPDIR/studio-stand-in.log}, as Android Studio's own log would.
log=${STUDIO_LOG:-${TMPDIR:-/tmp}/studio-stand-in.log}
dir=${1:-}
if [ -n "$dir" ] && [ -d "$dir" ] && { [ -f "$dir/AndroidManifest.xml" ] || [ -f "$dir/build.gradle" ] || [ -f "$dir/app/src/main/AndroidManifest.xml" ]; }; then
  echo "$(date -u +%FT%TZ) Android Studio opened the Android project $dir" >> "$log"
else
  echo "$(date -u +%FT%TZ) Android Studio: no Android project at '$dir'" >> "$log"
  exit 1
fi
