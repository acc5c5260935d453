#!/usr/bin/env bash
# Start command: builds the app, then launches it under Robolectric as Android would (HostApplication, then the
# manifest's launcher activity) with the server stand-in running in the same JVM (com.melnobex.host.StartDriver).
# It prints the screen, writes target/screen.png, and reads commands: tap <id|text>, type <id|hint> <text>, back, wait <ms>, drag, share, frame, allow, push <json>, pushclick <json>,
# server <console command> (another user, through the server stand-in's console), quit.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/test-cp.txt -Dmdep.includeScope=test </dev/null >&2
exec java --add-opens java.base/java.io=ALL-UNNAMED -cp "target/test-classes:target/classes:$(cat target/test-cp.txt)" \
  -Dchathost.address="${CHATHOST_ADDRESS:-127.0.0.1}" -Djdk.net.hosts.file=target/chathost/hosts -Djavax.net.ssl.trustStore=target/chathost/truststore.p12 \
  -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12 \
  -Drobolectric.usePreinstrumentedJars=false -Drobolectric.logging.enabled=false \
  org.junit.runner.JUnitCore com.melnobex.host.StartDriver
