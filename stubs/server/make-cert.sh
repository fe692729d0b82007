#!/usr/bin/env bash
# Makes, under target/stub-certs/, what the stand-in servers of stubs/server need (nothing of it is
# committed). Run by Maven in generate-sources (argument: the test classpath, to find bcprov for the
# BKS store); by hand: bash stubs/server/make-cert.sh. Skips when everything is newer than the seed.
#   server.p12          keypair of the API stand-in and the log collector (SAN: portal, *.parking-us.example,
#                       every seeded subdomain, the collector host)
#   truststore.p12      that certificate, trusted by the test JVM (surefire argLine)
#   elk_keystore.pfx    client keypair LoggerService presents to the collector (PKCS12)
#   elk_truststore.bks  the server certificate as LoggerService's truststore (BKS)
#   hosts               one line mapping every host name the run uses to 127.0.0.1 (-Djdk.net.hosts.file):
#                       the seeded subdomains and those of the app's LocationRegistry
set -euo pipefail
SELF="$(cd "$(dirname "$0")" && pwd)/$(basename "$0")"
cd "$(dirname "$SELF")/../.."
OUT=target/stub-certs
SEED=stubs/server/seed.json
REGISTRY=src/main/java/app/parking/LocationRegistry.java
PASS=stubpass
ELK_PASS=KEYSTORE_PASSWORD   # the password LoggerService opens both ELK stores with
DOMAIN=parking-us.example

done_already=1
for f in server.p12 truststore.p12 elk_keystore.pfx elk_truststore.bks hosts; do
    if [ ! -f "$OUT/$f" ] || [ "$SEED" -nt "$OUT/$f" ] || [ "$REGISTRY" -nt "$OUT/$f" ] || [ "$SELF" -nt "$OUT/$f" ]; then done_already=0; fi
done
[ "$done_already" = 1 ] && exit 0

KEYTOOL=keytool
[ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/keytool" ] && KEYTOOL="$JAVA_HOME/bin/keytool"

subdomains=$( { grep -o '"subdomain": *"[^"]*"' "$SEED"; grep -o 'RegistryLocation([0-9]*, "[^"]*", "[^"]*"' "$REGISTRY"; } \
    | sed 's/.*"\([^"]*\)"$/\1/' | sort -u)
collector=$(grep -o '"host": *"[^"]*"' "$SEED" | head -1 | sed 's/.*"\([^"]*\)"$/\1/')

names="portal.$DOMAIN"
for s in $subdomains; do names="$names $s.$DOMAIN"; done
san="dns:*.$DOMAIN"
for n in $names $collector localhost; do san="$san,dns:$n"; done
san="$san,ip:127.0.0.1"

rm -rf "$OUT"
mkdir -p "$OUT"
"$KEYTOOL" -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=portal.$DOMAIN, O=Stand-in API" -ext "SAN=$san" \
    -storetype PKCS12 -keystore "$OUT/server.p12" -storepass "$PASS" -keypass "$PASS" 2>/dev/null
"$KEYTOOL" -exportcert -rfc -alias server -keystore "$OUT/server.p12" -storepass "$PASS" -file "$OUT/server.crt" 2>/dev/null
"$KEYTOOL" -importcert -noprompt -alias server -file "$OUT/server.crt" \
    -storetype PKCS12 -keystore "$OUT/truststore.p12" -storepass "$PASS" 2>/dev/null

"$KEYTOOL" -genkeypair -alias elk-client -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=consumer-app, O=Stand-in" \
    -storetype PKCS12 -keystore "$OUT/elk_keystore.pfx" -storepass "$ELK_PASS" -keypass "$ELK_PASS" 2>/dev/null

bcprov=$(printf '%s' "${1:-}" | tr ':' '\n' | grep 'bcprov-[^/]*\.jar$' | head -1 || true)
if [ -z "$bcprov" ]; then
    bcprov=$(ls "$HOME"/.m2/repository/org/bouncycastle/bcprov-jdk18on/*/bcprov-jdk18on-*.jar 2>/dev/null | sort -V | tail -1 || true)
fi
if [ -z "$bcprov" ]; then
    echo "make-cert.sh: bcprov jar not found, cannot write elk_truststore.bks" >&2
    exit 1
fi
"$KEYTOOL" -importcert -noprompt -alias server -file "$OUT/server.crt" \
    -storetype BKS -providerclass org.bouncycastle.jce.provider.BouncyCastleProvider -providerpath "$bcprov" \
    -keystore "$OUT/elk_truststore.bks" -storepass "$ELK_PASS" 2>/dev/null

echo "127.0.0.1 $names $collector localhost" > "$OUT/hosts"
echo "make-cert.sh: wrote $OUT (hosts: $(cat "$OUT/hosts"))"
