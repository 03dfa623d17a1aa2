#!/usr/bin/env bash
# Starts Xenvironment in a working folder (made when missing, with its marker/, res/data/, keystore,
# system.properties and cust_config/version1/local.properties); each KEY=VALUE is written to that local.properties
# first.
#   ./xenv.sh [FOLDER [KEY=VALUE ...]]      FOLDER defaults to run/lead
set -euo pipefail
root=$(cd "$(dirname "$0")" && pwd)
dir=${1:-run/lead}
shift || true
[ -d "$root/target/lib" ] || (cd "$root" && mvn -B -q -DskipTests package)
mkdir -p "$dir/marker" "$dir/res/data" "$dir/res/ssl" "$dir/cust_config/version1"
local="$dir/cust_config/version1/local.properties"
touch "$local"
[ -f "$dir/system.properties" ] || cp "$root/src/main/resources/system.properties" "$dir/"
for kv in "$@"; do
  grep -v "^${kv%%=*}=" "$local" > "$local.tmp" || true
  echo "$kv" >> "$local.tmp"
  mv "$local.tmp" "$local"
done
if [ ! -f "$dir/res/ssl/.keystore" ]; then
  pass=$(grep -h '^security.engine.keystore.password=' "$local" "$root/src/main/resources/xenvironment.properties" | head -1 | cut -d= -f2-)
  keytool -genkeypair -keystore "$dir/res/ssl/.keystore" -storetype JKS -storepass "$pass" -keypass "$pass" \
    -alias xenvironment -keyalg RSA -dname CN=localhost -validity 3650 >/dev/null 2>&1
fi
cd "$dir"
exec java -cp "$root/target/classes:$root/target/lib/*" oracle.retail.xenvironment.Xenvironment
