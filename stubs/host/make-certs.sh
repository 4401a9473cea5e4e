#!/usr/bin/env bash
# Makes the stand-in server's self-signed certificate (for both API host names) and a trust store that
# holds it, in the folder given, unless they are there already. Run by Maven before the tests.
set -euo pipefail
dir=$1
[ -f "$dir/server.p12" ] && [ -f "$dir/truststore.p12" ] && exit 0
keytool=${JAVA_HOME:+$JAVA_HOME/bin/}keytool
mkdir -p "$dir"; rm -f "$dir"/server.p12 "$dir"/server.crt "$dir"/truststore.p12
"$keytool" -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=vpn-api.example" \
  -ext "SAN=dns:vpn-api.example,dns:updates.example" \
  -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
"$keytool" -exportcert -alias server -keystore "$dir/server.p12" -storepass changeit -rfc -file "$dir/server.crt"
"$keytool" -importcert -noprompt -alias stand-in -file "$dir/server.crt" \
  -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit
