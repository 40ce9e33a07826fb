#!/bin/sh
# Starts the stand-in backend by hand (as root: port 443). Files go to target/server.
# Give the app's JVM: -Djdk.net.hosts.file=target/server/hosts -Djavax.net.ssl.trustStore=target/server/truststore -Djavax.net.ssl.trustStorePassword=changeit
cd "$(dirname "$0")/../.." && exec java "$@" stubs/server/src/Server.java target/server stubs/server/server.properties
