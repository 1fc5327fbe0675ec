#!/usr/bin/env bash
# Prepares what the plain stand-in for the game's servers (stubs/host/standin/GameServers.java)
# and its test clients need, in the folder given as $1 (the build passes target/stub-servers):
#   hosts          the game's three host names, localhost and this machine's name -> 127.0.0.1
#                  (for -Djdk.net.hosts.file, which replaces every name lookup)
#   keystore.p12   the stand-in's key and certificate (SAN: the three host names), password changeit
#   truststore.p12 that certificate alone, for -Djavax.net.ssl.trustStore, password changeit
# Idempotent: the hosts file is rewritten, the key pair is made only when a store is missing.
set -euo pipefail

dir="${1:?usage: bash stubs/setup.sh <stub.dir>}"
mkdir -p "$dir"

cat > "$dir/hosts" <<EOF
127.0.0.1 webapp.example
127.0.0.1 widget-api.example
127.0.0.1 assets.example
127.0.0.1 localhost
127.0.0.1 $(hostname)
EOF

if [ ! -f "$dir/keystore.p12" ] || [ ! -f "$dir/truststore.p12" ]; then
  rm -f "$dir/keystore.p12" "$dir/truststore.p12" "$dir/standin.crt"
  keytool -genkeypair -noprompt -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=webapp.example, O=Stand-in for the game servers" \
    -ext "SAN=dns:webapp.example,dns:widget-api.example,dns:assets.example" \
    -storetype PKCS12 -keystore "$dir/keystore.p12" -storepass changeit -keypass changeit
  keytool -exportcert -noprompt -alias standin -rfc \
    -keystore "$dir/keystore.p12" -storepass changeit -file "$dir/standin.crt"
  keytool -importcert -noprompt -alias standin -file "$dir/standin.crt" \
    -storetype PKCS12 -keystore "$dir/truststore.p12" -storepass changeit
  rm -f "$dir/standin.crt"
fi
