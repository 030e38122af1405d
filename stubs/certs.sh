#!/bin/bash
# Stand-in for the app's servers (www.app-host.example, www.wager-app.example), for tests and the start command.
# Makes the self-signed cert/key (DIR/server.pem, DIR/server.key) and the Java truststore DIR/truststore.p12.
# Usage: stubs/certs.sh [DIR]   (default target/stub; does nothing when DIR/truststore.p12 exists)
set -euo pipefail
DIR=${1:-target/stub}
[ -f "$DIR/truststore.p12" ] && exit 0
mkdir -p "$DIR"
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=www.app-host.example" \
  -addext "subjectAltName=DNS:www.app-host.example,DNS:www.wager-app.example" \
  -keyout "$DIR/server.key" -out "$DIR/server.pem" 2>/dev/null
keytool -importcert -noprompt -alias stub -file "$DIR/server.pem" \
  -keystore "$DIR/truststore.p12" -storetype PKCS12 -storepass changeit
