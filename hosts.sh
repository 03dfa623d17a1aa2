#!/usr/bin/env bash
# Starts the host stand-in (Xstore, the Xenvironment UI, the Data Server, Xcenter) that the shipped settings point
# at: what it is sent is printed and recorded in FOLDER/received.log; it serves FOLDER/files.
#   ./hosts.sh [FOLDER [PORT]]      FOLDER defaults to run/hosts, PORT to 19450
set -euo pipefail
root=$(cd "$(dirname "$0")" && pwd)
dir=${1:-run/hosts}
port=${2:-19450}
[ -d "$root/target/lib" ] || (cd "$root" && mvn -B -q -DskipTests package)
mkdir -p "$dir/files"
[ -f "$dir/standin.keystore" ] || keytool -genkeypair -keystore "$dir/standin.keystore" -storetype JKS \
  -storepass changeit -keypass changeit -alias standin -keyalg RSA -dname CN=localhost >/dev/null 2>&1
exec java -cp "$root/target/classes:$root/target/lib/*" standin.HostStandIn "$port" "$dir"
