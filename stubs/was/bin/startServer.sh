#!/bin/sh
# Stand-in for startServer.sh <server> -profileName <profile> [-username U -password W]: no process
# runs; the server of the profile's configuration is marked STARTED in logs/<server>/<server>.state.
. "$(dirname "$0")/profile.sh"
server=$1
ls "$PROFILE_DIR"/config/cells/*/nodes/*/servers/"$server"/server.xml >/dev/null 2>&1 \
  || { echo "server '$server' is not configured in profile $PROFILE" >&2; exit 1; }
mkdir -p "$PROFILE_DIR/logs/$server"
echo STARTED > "$PROFILE_DIR/logs/$server/$server.state"
echo "Stand-in: server $server of profile $PROFILE started."
