#!/bin/sh
# Stand-in for serverStatus.sh <server> -profileName <profile> [-username U -password W]: reports the
# state startServer.sh and stopServer.sh keep, with the message codes the callers look for.
. "$(dirname "$0")/profile.sh"
server=$1
if [ "$(cat "$PROFILE_DIR/logs/$server/$server.state" 2>/dev/null)" = STARTED ]; then
  echo "ADMU0508I: The Application Server \"$server\" is STARTED"
else
  echo "ADMU0509I: The Application Server \"$server\" cannot be reached. It appears to be stopped."
fi
