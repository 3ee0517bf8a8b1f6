#!/bin/sh
# Unpacks the classes.jar of each AAR in folder $1 into the class folder $2,
# since Maven puts no AAR on a class path.
set -e
mkdir -p "$2"
for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    tmp=$(mktemp -d)
    (cd "$tmp" && jar xf "$aar" classes.jar)
    if [ -f "$tmp/classes.jar" ]; then (cd "$2" && jar xf "$tmp/classes.jar"); fi
    rm -rf "$tmp"
done
