#!/bin/sh
# The start: stages the build, then opens the app under Robolectric against the stand-ins of stubs/ (the
# StartApp class of the tests) and saves what shows as target/screenshots/start.png.
set -e
cd "$(dirname "$0")/.."
python3 build/stage.py
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
