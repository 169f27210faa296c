#!/usr/bin/env bash
# Builds if needed and starts one game in MicroEmulator's window, with the score server stand-in.
# usage: ./play.sh 001_gandalf | 002_ghouse
set -e
cd "$(dirname "$0")"
game="${1:?usage: ./play.sh 001_gandalf|002_ghouse}"
port="${SCORE_PORT:-8642}"
mvn -B -q package dependency:build-classpath -DskipTests \
    -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
java -cp stubs/target/stubs-1.0.0.jar scoreserver.ScoreServer "$port" &
server=$!
trap 'kill $server' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -cp "$(cat "$game/target/classpath.txt")" \
    org.microemu.app.Main --appclassloader relaxed "$game"/target/*-1.0.0.jar
