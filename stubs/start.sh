#!/usr/bin/env bash
# Starts the stand-in for WeChat Work and the business server (stubs/server.js), then the service
# against it: WeChat Work's https calls go through the stand-in as the JVM's https proxy, trusting its
# self-signed certificate; the settings come from stubs/local.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
dir=target/stub
port=$(sed -n 's/^stub.port=//p' stubs/local.properties)
mvn -q -B package -DskipTests
mkdir -p "$dir"
if [ ! -f "$dir/truststore.p12" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=qyapi.weixin.qq.com \
        -addext subjectAltName=DNS:qyapi.weixin.qq.com -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
    keytool -importcert -noprompt -alias qyapi -file "$dir/cert.pem" -keystore "$dir/truststore.p12" \
        -storetype PKCS12 -storepass changeit
fi
node stubs/server.js &
trap 'kill $!' EXIT
java -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort="$port" \
    -Djavax.net.ssl.trustStore="$dir/truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit \
    -jar target/qiyeweixin-mp-0.0.1-SNAPSHOT.jar --spring.config.additional-location=file:stubs/local.properties "$@"
