# Stand-in helper sourced by the bin/ commands: WAS_HOME, PROFILE (the -profileName argument) and
# PROFILE_DIR (its path in properties/profileRegistry.xml).
WAS_HOME=$(cd "$(dirname "$0")/.." && pwd)
PROFILE=
prev=
for a in "$@"; do [ "$prev" = "-profileName" ] && PROFILE=$a; prev=$a; done
PROFILE_DIR=$(sed -n "s|.* name=\"$PROFILE\" path=\"\([^\"]*\)\".*|\1|p" "$WAS_HOME/properties/profileRegistry.xml")
[ -n "$PROFILE_DIR" ] || { echo "profile '$PROFILE' not found in $WAS_HOME/properties/profileRegistry.xml" >&2; exit 1; }
