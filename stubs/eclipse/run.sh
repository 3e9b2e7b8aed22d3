#!/usr/bin/env bash
# Stands in for an Eclipse installation and its launcher: builds com.ibm.mfp.core and com.ibm.mfp.ui, copies the
# platform bundles from Maven Central (pom.xml beside this file) and starts them with the Equinox launcher.
#   run.sh ui     the workbench (IDE application) with both plug-ins; needs a display (Xvfb) and a JVM >= 21
#   run.sh core   headless: com.ibm.mfp.core started, the OSGi console on standard input (ss, diag, exit)
# JAVA (default: the Temurin 25 JDK under /usr/lib/jvm), BUILD_DIR (default target), SKIP_BUILD=1, WORKSPACE.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
root=$(cd "$here/../.." && pwd)
mode=${1:-ui}
build=${BUILD_DIR:-target}
out="$here/$build"
if [ "${SKIP_BUILD:-}" != 1 ]; then
  profile=(); [ "$mode" = core ] && profile=(-Dheadless)
  mvn -B -q -f "$root/pom.xml" -Dbuild.dir="$build" -DskipTests package -pl 007_ui -am
  rm -rf "$out/plugins"
  mvn -B -q -f "$here/pom.xml" -Dbuild.dir="$build" "${profile[@]}" package
fi
JAVA=${JAVA:-$(ls -d /usr/lib/jvm/temurin-25-jdk-*/bin/java | head -1)}

# every bundle, with the start levels an Eclipse installation gives them
bundles=()
for b in "$out"/plugins/* "$root/003_core/$build"/mfp-core-*.jar "$root/007_ui/$build"/mfp-ui-*.jar; do
  if [ -d "$b" ]; then name=$(sed -n 's/^Bundle-SymbolicName: *\([^;]*\).*/\1/p' "$b/META-INF/MANIFEST.MF" | tr -d '\r')
  else name=$(unzip -p "$b" META-INF/MANIFEST.MF 2>/dev/null | tr -d '\r' | sed -n 's/^Bundle-SymbolicName: *\([^;]*\).*/\1/p'); fi
  case "$name" in
    ''|org.eclipse.osgi|org.eclipse.equinox.launcher) continue ;;
    com.ibm.mfp.ui) [ "$mode" = core ] && continue ;;
    org.eclipse.equinox.common|org.apache.felix.scr|org.eclipse.equinox.event) b="$b@2:start" ;;
    org.eclipse.core.runtime|org.eclipse.equinox.console|org.apache.felix.gogo.runtime|org.apache.felix.gogo.command) b="$b@start" ;;
    com.ibm.mfp.core) [ "$mode" = core ] && b="$b@start" ;;
  esac
  bundles+=("reference:file:$b")
done

conf="$out/$mode/configuration"
rm -rf "$conf"; mkdir -p "$conf"
{
  echo "osgi.bundles=$(IFS=,; echo "${bundles[*]}")"
  echo "osgi.bundles.defaultStartLevel=4"
  echo "osgi.install.area=file:$out/"
  if [ "$mode" = core ]; then echo "eclipse.ignoreApp=true"; echo "osgi.noShutdown=true"
  else echo "eclipse.application=org.eclipse.ui.ide.workbench"; fi
} > "$conf/config.ini"

# the stand-in scripts (mfpdev, open, studio.sh) for the programs the plug-ins start
export PATH="$root/stubs/scripts/bin:$PATH" BASH_ENV="$root/stubs/scripts/env.sh"
args=(-configuration "file:$conf/" -data "${WORKSPACE:-$out/$mode/workspace}" -consoleLog)
[ "$mode" = core ] && args+=(-console)
exec "$JAVA" -Dosgi.framework="file:$(ls "$out"/plugins/org.eclipse.osgi-*.jar)" \
  -jar "$(ls "$out"/plugins/org.eclipse.equinox.launcher-*.jar)" -install "$out" "${args[@]}"
