#!/usr/bin/env bash
# Starts the stand-ins (stubs/pgstubs/StubsLauncher) and then the gateway under Jetty on 127.0.0.1:8080.
set -e
cd "$(dirname "$0")/.."
mvn -B -q test-compile
# the folder of the gateway's reports (checkODBFolders writes odbCheck.log there)
mkdir -p /zallavia/reports 2>/dev/null || echo "cannot create /zallavia/reports: checkODBFolders will not write its report" >&2
mvn -B -q exec:java > target/stubs.log 2>&1 &
stubs=$!
trap 'kill $stubs 2>/dev/null' EXIT
until grep -q 'stand-ins ready' target/stubs.log 2>/dev/null; do
	kill -0 $stubs 2>/dev/null || { cat target/stubs.log; exit 1; }
	sleep 1
done
mvn -B jetty:run
