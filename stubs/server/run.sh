#!/bin/sh
# Starts the stand-in server (server.ReaderServer) in the background and prints its pid.
# Usage: stubs/server/run.sh [classes dir, default target/classes] [protobuf-java jar]
# Ports 80 and 443 need root. It makes a self-signed certificate for the https hosts into
# target/server/ (keystore.p12 for the server, truststore.p12 for the app's JVM:
#   -Djavax.net.ssl.trustStore=target/server/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
#   -Djavax.net.ssl.trustStoreType=PKCS12 -Djdk.net.hosts.file=stubs/server/hosts).
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
ROOT=$(cd "$HERE/../.." && pwd)
CLASSES=${1:-$ROOT/target/classes}
# the protobuf-java version the pom names
PBV=$(sed -n '/<artifactId>protobuf-java<\/artifactId>/{n;s/.*<version>\(.*\)<\/version>.*/\1/p;}' "$ROOT/pom.xml")
PROTOBUF=${2:-$HOME/.m2/repository/com/google/protobuf/protobuf-java/$PBV/protobuf-java-$PBV.jar}
OUT=$ROOT/target/server
mkdir -p "$OUT"
sh "$HERE/keys.sh" "$OUT"
nohup java -cp "$CLASSES:$PROTOBUF" -Dserver.keystore="$OUT/keystore.p12" -Dserver.storepass=changeit \
	server.ReaderServer "$HERE" "$ROOT/src/main/assets" >"$OUT/server.log" 2>&1 &
echo $!
