#!/bin/sh
# Makes the stand-in server's self-signed certificate for its https hosts (target/server/keystore.p12)
# and the trust store the app's JVM uses for it (target/server/truststore.p12), once.
# Usage: stubs/server/keys.sh [out dir, default target/server]
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
ROOT=$(cd "$HERE/../.." && pwd)
OUT=${1:-$ROOT/target/server}
mkdir -p "$OUT"
if [ ! -f "$OUT/keystore.p12" ]; then
	keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 \
		-dname "CN=m.so.com" -ext "SAN=dns:m.so.com,dns:sys.reader-server.example,dns:download.example" \
		-keystore "$OUT/keystore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
	keytool -exportcert -alias stand-in -keystore "$OUT/keystore.p12" -storepass changeit -file "$OUT/stand-in.cer" >/dev/null 2>&1
	rm -f "$OUT/truststore.p12"
	keytool -importcert -noprompt -alias stand-in -file "$OUT/stand-in.cer" \
		-keystore "$OUT/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
