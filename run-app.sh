#!/usr/bin/env bash
# Start the app under Robolectric against the stand-in server, outside surefire (so stdin works).
#   ./run-app.sh                      interactive: steps at "app>" (tree, type ID TEXT, click ID, tap TEXT,
#                                     hold TEXT, press ID, release ID, tab TAG, wait MS, shot NAME, back,
#                                     pic NAME, quit)
#   ./run-app.sh 'wait 1500; shot home'   scripted
# Screenshots land in target/run/.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath \
  -Dmdep.outputFile=target/test-classpath.txt -Dmdep.includeScope=test </dev/null
CP="target/test-classes:target/classes:$(cat target/test-classpath.txt)"
CP="$CP:target/aar/androidx-test-monitor/classes.jar:target/aar/espresso-idling-resource/classes.jar"
exec java ${JAVA_OPTS:-} --add-opens=java.base/java.io=ALL-UNNAMED \
  -Drobolectric.usePreinstrumentedJars=false -Dapp.script="${1:--}" \
  -cp "$CP" org.junit.runner.JUnitCore com.ralberen.tiexincha.RunApp
