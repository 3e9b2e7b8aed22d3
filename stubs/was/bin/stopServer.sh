#!/bin/sh
# Stand-in for stopServer.sh <server> -profileName <profile> [-username U -password W]: removes the
# STARTED mark that startServer.sh wrote.
. "$(dirname "$0")/profile.sh"
server=$1
rm -f "$PROFILE_DIR/logs/$server/$server.state"
echo "Stand-in: server $server of profile $PROFILE stopped."
