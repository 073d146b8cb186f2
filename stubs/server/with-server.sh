#!/usr/bin/env bash
# Runs a command with the stand-in server up on 127.0.0.1:443.
# Makes (once) a self-signed certificate for the app's host names, a trust store for the JVM
# and a hosts file that points those names at this machine, all under target/server.
# Usage: stubs/server/with-server.sh COMMAND [ARGS...]
set -eu
here=$(cd "$(dirname "$0")" && pwd)
out="$here/../../target/server"
hosts="data.campsites.example www.campsites.example"
mkdir -p "$out"
if [ ! -f "$out/truststore.jks" ]; then
	san=$(printf 'DNS:%s,' $hosts)
	openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj "/CN=campsites.example" \
		-addext "subjectAltName=${san%,}" -keyout "$out/key.pem" -out "$out/cert.pem" 2>/dev/null
	keytool -importcert -noprompt -alias stand-in -file "$out/cert.pem" \
		-keystore "$out/truststore.jks" -storepass changeit >/dev/null
	printf '127.0.0.1 %s\n' $hosts > "$out/hosts"
fi
python3 "$here/server.py" "$here/data" "$out/cert.pem" "$out/key.pem" &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 50); do
	(exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
	sleep 0.1
done
"$@"
