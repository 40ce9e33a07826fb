#!/usr/bin/env bash
# Starts the app for a person to look at: builds it, starts the stand-in server (stubs/server) on a
# random 127.x.y.z address, starts the launcher activity of the manifest under Robolectric with
# App_Application created as Android does, waits for the map screen and writes a screenshot of it.
# Usage: ./run-app.sh [screenshot-dir] [login password]   (default target/screenshots, demo mode)
#   e.g. ./run-app.sh target/screenshots demo@example.com demo
set -euo pipefail
cd "$(dirname "$0")"
out="$(realpath -m "${1:-target/screenshots}")"
shift || true
mvn -B -q -ntp -DskipTests test-compile dependency:build-classpath@test-classpath
srv=target/run-server
rm -f "$srv/ready"
java -Dbind=auto stubs/server/src/Server.java "$srv" stubs/server/server.properties > target/run-server.out 2>&1 &
pid=$!
trap 'kill $pid 2>/dev/null || true' EXIT
java stubs/server/src/Server.java --wait "$srv"
java -Xmx3g -Drobolectric.usePreinstrumentedJars=false -Dmaven.repo.local="$HOME/.m2/repository" \
  -Djdk.net.hosts.file="$srv/hosts" -Djavax.net.ssl.trustStore="$srv/truststore" -Djavax.net.ssl.trustStorePassword=changeit \
  -cp "target/test-classes:target/classes:$(cat target/test.classpath)" \
  com.app.rtt.viewer.StartAppMain "$out" "$@"
echo "screenshot: $out/map_screen.png"
