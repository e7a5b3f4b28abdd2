#!/usr/bin/env bash
# Makes the key stores for a run against the stand-in reporting service (stubs/ReportingService.java):
# client.p12, the client's key and certificate, carrying the jurisdiction hash in extension
# 2.16.840.1.113733.1.6.11 as a DER UTF8String; server.p12, the stand-in's, for localhost; and a trust
# store for each side holding the other's certificate: client-trust.p12 (for the client's
# -Djavax.net.ssl.trustStore) and server-trust.p12. Every store's password is changeit.
# Usage: bash stubs/make-stores.sh [folder, default stores] [jurisdiction hash, default 6a75726861736831]
set -eu
dir=${1:-stores}
hash=${2:-6a75726861736831}
mkdir -p "$dir"
cd "$dir"
rm -f client.p12 server.p12 client-trust.p12 server-trust.p12 client.cer server.cer
store="-storetype PKCS12 -storepass changeit"
ext=$(printf '0c%02x' ${#hash})$(printf %s "$hash" | od -An -tx1 | tr -d ' \n')
keytool -genkeypair $store -keystore client.p12 -alias client -keyalg RSA -keysize 2048 -validity 36500 \
	-dname CN=referenceclient -ext "2.16.840.1.113733.1.6.11=$ext"
keytool -genkeypair $store -keystore server.p12 -alias server -keyalg RSA -keysize 2048 -validity 36500 \
	-dname CN=localhost -ext SAN=dns:localhost
keytool -exportcert $store -keystore client.p12 -alias client -file client.cer
keytool -exportcert $store -keystore server.p12 -alias server -file server.cer
keytool -importcert -noprompt $store -keystore server-trust.p12 -alias client -file client.cer
keytool -importcert -noprompt $store -keystore client-trust.p12 -alias server -file server.cer
rm client.cer server.cer
