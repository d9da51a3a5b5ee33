#!/usr/bin/env bash
# Starts the program the way its users run it: the stand-in news server from stubs/ on this machine,
# then MicroEmulator opening the built JAD (which points the app at that server).
#   ./start.sh             in a window (org.microemu.app.Main)
#   ./start.sh --headless  without a display (org.microemu.app.Headless); ends when the app exits
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -ntp -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -cp stubs/target/mnews-stubs.jar stubs.server.NewsServer --socket-port 5500 --http-port 8080 --accounts news-accounts.txt &
server=$!
trap 'kill $server 2>/dev/null' EXIT
sleep 1
if [ "${1:-}" = "--headless" ]; then
  java -Djava.awt.headless=true -cp "$(cat midlet/target/classpath.txt)" org.microemu.app.Headless --quit midlet/target/mnews.jad
else
  # The window's launcher starts a suite by itself only from a JAD whose jar URL is absolute.
  sed "s|^MIDlet-Jar-URL: .*|MIDlet-Jar-URL: file://$PWD/midlet/target/mnews.jar|" midlet/target/mnews.jad > midlet/target/start.jad
  java -cp "$(cat midlet/target/classpath.txt)" org.microemu.app.Main --quit "-Xautotest:file://$PWD/midlet/target/start.jad"
fi
