#!/bin/bash
# Makes, if missing, the stand-in mailbox server's self-signed key for localhost
# (target/server/keystore.p12) and the trust store that holds its certificate
# (target/server/truststore.p12), both PKCS12 with the password changeit. Nothing here is committed.
set -e
cd "$(dirname "$0")/../.."
dir=target/server
mkdir -p "$dir"
if [ ! -f "$dir/keystore.p12" ]; then
	rm -f "$dir/truststore.p12"
	keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 \
		-dname CN=localhost -ext SAN=dns:localhost -storetype PKCS12 \
		-keystore "$dir/keystore.p12" -storepass changeit -keypass changeit
fi
if [ ! -f "$dir/truststore.p12" ]; then
	keytool -exportcert -rfc -alias localhost -keystore "$dir/keystore.p12" \
		-storepass changeit -file "$dir/localhost.crt"
	keytool -importcert -noprompt -alias localhost -file "$dir/localhost.crt" \
		-storetype PKCS12 -keystore "$dir/truststore.p12" -storepass changeit
fi
