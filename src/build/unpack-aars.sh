#!/usr/bin/env bash
# Unpacks every AAR under $1 beside itself and unzips its classes.jar (and libs/*.jar) into $2.
set -euo pipefail
src=$1; out=$2
mkdir -p "$out"
find "$src" -name '*.aar' | sort | while read -r aar; do
  dir=${aar%.aar}
  if [[ ! -d $dir ]]; then mkdir -p "$dir"; (cd "$dir" && jar xf "$aar"); fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [[ -f $jar ]] || continue
    stamp="$out/.stamp-$(echo "$jar" | md5sum | cut -c1-16)"
    [[ -f $stamp ]] && continue
    rc=0; unzip -qo "$jar" -d "$out" -x 'META-INF/*' || rc=$?
    [[ $rc == 0 || $rc == 11 ]] || exit $rc
    touch "$stamp"
  done
done
