#!/usr/bin/env bash
# Starts the app in Robolectric, its host here (see AppHost): the login screen first, then one
# user step per line of standard input. Any arguments go to java (e.g. -Dmailbox.domain=...).
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt \
  -Dmdep.includeScope=test
exec java --add-opens java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false \
  -Djavax.net.ssl.trustStore=target/server/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  -Djavax.net.ssl.trustStoreType=PKCS12 "$@" \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" \
  com.ixlelio.mailboxuser.activity.AppHost
