#!/usr/bin/env bash
# One aapt run: R.java for the app and every AAR package that has resources, and the resources package
# that Robolectric loads. Args: manifest res-dir aar-dir java-out apk-out
set -euo pipefail
manifest=$1; res=$2; aars=$3; jout=$4; apk=$5
fw=/usr/share/android-framework-res/framework-res.apk
args=(); pkgs=()
for r in $(find "$aars" -mindepth 1 -type d -name res | sort); do
  [[ -n $(ls -A "$r") ]] && args+=(-S "$r")
done
for t in $(find "$aars" -name R.txt | sort); do
  [[ -s $t ]] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$(dirname "$t")/AndroidManifest.xml" | head -1)
  [[ -n $p ]] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
sig="$extra ${args[*]}"
if [[ -f $apk && -f $apk.sig && $(cat "$apk.sig") == "$sig" ]] \
   && [[ -z $(find "$manifest" "$res" src/main/assets -newer "$apk" 2>/dev/null | head -1) ]]; then
  exit 0
fi
mkdir -p "$jout" "$(dirname "$apk")"
assets=(); [[ -d src/main/assets ]] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M "$manifest" -S "$res" "${args[@]}" -I "$fw" \
  -J "$jout" --extra-packages "$extra" "${assets[@]}" -F "$apk"
echo "$sig" > "$apk.sig"
