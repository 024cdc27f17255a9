#!/bin/bash
# The start command: builds the app and runs it under Robolectric (com.brirarix.Start) with the
# stand-in servers of stubs/ up on this machine (ports 80 and 443, so as root). Actions are read a
# line at a time from standard input; see the README.
set -e
cd "$(dirname "$0")/.."
mvn -q -DskipTests test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt </dev/null
exec java -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=stubs/hosts \
  -Djavax.net.ssl.trustStore=target/trust.jks -Djavax.net.ssl.trustStorePassword=changeit \
  -Dstubs.keystore=target/stubs.jks -Djava.awt.headless=true --add-opens=java.base/java.io=ALL-UNNAMED \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.brirarix.Start
