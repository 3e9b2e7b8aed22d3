#!/bin/sh
# Stand-in for wsadmin.sh: runs bin/wsadmin.py with Jython from Maven Central (the jython-standalone
# jar that JYTHON_JAR names) in the profile that profile.sh finds; wsadmin.py reads wsadmin's options
# and runs the -f script.
. "$(dirname "$0")/profile.sh"
[ -f "$JYTHON_JAR" ] || { echo "wsadmin stand-in: JYTHON_JAR must name a jython-standalone jar" >&2; exit 1; }
exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" -Dpython.cachedir.skip=true -cp "$JYTHON_JAR" org.python.util.jython \
  "$WAS_HOME/bin/wsadmin.py" "$PROFILE_DIR" "$@"
