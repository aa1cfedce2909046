#!/usr/bin/env bash
# Starts the server stand-ins (server.js) in the background, on 127.0.0.1 only, and waits until
# they answer. Reuses a stand-in that already runs on the same port. Makes the test certificate on
# first use: tls/server.p12 (the server's key, for node) and tls/truststore.p12 (the certificate,
# for the JVM: -Djavax.net.ssl.trustStore=stubs/server/tls/truststore.p12
# -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12).
# Settings: STUBS_PORT (443), STUBS_SYNC_PORT (6984), STUBS_SMTP_PORT (2525, plain SMTP),
# STUBS_TLS_PASSWORD (changeit), see server.js.
set -euo pipefail
cd "$(dirname "$0")"
export STUBS_PORT="${STUBS_PORT:-443}" STUBS_SYNC_PORT="${STUBS_SYNC_PORT:-6984}" STUBS_SMTP_PORT="${STUBS_SMTP_PORT:-2525}"
pass="${STUBS_TLS_PASSWORD:-changeit}"
mkdir -p tls records

if [ ! -d node_modules ]; then
  npm ci --no-audit --no-fund --loglevel=error
fi

if [ ! -f tls/server.p12 ] || [ ! -f tls/truststore.p12 ]; then
  rm -f tls/server.p12 tls/truststore.p12 tls/server.pem
  keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=127.0.0.1, O=obrolio stand-ins" -ext "SAN=ip:127.0.0.1,dns:localhost" \
    -storetype PKCS12 -keystore tls/server.p12 -storepass "$pass" -keypass "$pass" >/dev/null 2>&1
  keytool -exportcert -rfc -alias stubs -keystore tls/server.p12 -storetype PKCS12 -storepass "$pass" > tls/server.pem 2>/dev/null
  keytool -importcert -noprompt -alias stubs -file tls/server.pem \
    -storetype PKCS12 -keystore tls/truststore.p12 -storepass "$pass" >/dev/null 2>&1
fi

healthy() {
  node -e '
    const https = require("https");
    const req = https.get({host: "127.0.0.1", port: process.env.STUBS_PORT, path: "/_stubs/health",
      ca: require("fs").readFileSync("tls/server.pem"), timeout: 2000}, (res) => process.exit(res.statusCode === 200 ? 0 : 1));
    req.on("error", () => process.exit(1));
    req.on("timeout", () => { req.destroy(); process.exit(1); });' 2>/dev/null
}

if healthy; then
  echo "stubs already running on https://127.0.0.1:$STUBS_PORT/ (sync on $STUBS_SYNC_PORT, smtp on $STUBS_SMTP_PORT)"
  exit 0
fi

# server.js writes records/server.pid once it listens (stop.sh reads it).
nohup node server.js > records/server.log 2>&1 &
pid=$!
for _ in $(seq 1 50); do
  if healthy; then
    echo "stubs started (pid $(cat records/server.pid 2>/dev/null)) on https://127.0.0.1:$STUBS_PORT/ (sync on $STUBS_SYNC_PORT, smtp on $STUBS_SMTP_PORT)"
    exit 0
  fi
  if ! kill -0 "$pid" 2>/dev/null; then
    break
  fi
  sleep 0.2
done
# Another start.sh may have won the race for the port: its stand-in is as good.
if healthy; then
  echo "stubs already running on https://127.0.0.1:$STUBS_PORT/ (sync on $STUBS_SYNC_PORT, smtp on $STUBS_SMTP_PORT)"
  exit 0
fi
echo "stubs did not start:" >&2
cat records/server.log >&2
exit 1
