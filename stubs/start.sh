#!/usr/bin/env bash
# Starts the stand-ins of stubs/ (relay.py, site.py) on this machine, if they aren't running yet:
#   relay https://localhost:${RELAY_PORT:-8443}, site https://localhost:${SITE_PORT:-8444}
# Their self-signed certificate and a Java trust store holding it go to target/stubs/; the tests'
# JVM trusts it through javax.net.ssl.trustStore (pom.xml). Logs: target/stubs/*.log.
set -euo pipefail
cd "$(dirname "$0")/.."
D=target/stubs; RELAY_PORT=${RELAY_PORT:-8443}; SITE_PORT=${SITE_PORT:-8444}
mkdir -p $D
if [ ! -f $D/truststore.jks ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=localhost" \
    -addext "subjectAltName=DNS:localhost,IP:127.0.0.1" -keyout $D/key.pem -out $D/cert.pem 2>/dev/null
  keytool -importcert -noprompt -alias stubs -file $D/cert.pem -keystore $D/truststore.jks -storepass changeit >/dev/null
fi
# up: answering with this checkout's certificate (stand-ins of another checkout don't count)
up() { curl -s --cacert $D/cert.pem --max-time 2 "$1" >/dev/null; }
up https://localhost:$RELAY_PORT/v1/health || \
  nohup python3 stubs/relay.py $RELAY_PORT $D/cert.pem $D/key.pem >$D/relay.log 2>&1 &
up https://localhost:$SITE_PORT/api/app-config || \
  nohup python3 stubs/site.py $SITE_PORT $D/cert.pem $D/key.pem https://localhost:$RELAY_PORT >$D/site.log 2>&1 &
for _ in $(seq 50); do
  up https://localhost:$RELAY_PORT/v1/health && up https://localhost:$SITE_PORT/api/app-config && exit 0
  sleep 0.2
done
echo "stubs/start.sh: the stand-ins did not start (see $D/*.log)" >&2; exit 1
