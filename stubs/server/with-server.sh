#!/usr/bin/env bash
# Runs a command with the stand-in server up on 127.0.0.1:443.
# Makes (once) a self-signed certificate for the app's host names, a trust store for the JVM
# and a hosts file that points those names at this machine, all under target/server.
# Usage: stubs/server/with-server.sh COMMAND [ARGS...]
# SERVER_IP (default 127.0.0.1) and BUILD_DIR (default target, as the pom's -DbuildDir) let
# several builds run side by side.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
ip=${SERVER_IP:-127.0.0.1}
out="$here/../../${BUILD_DIR:-target}/server"
hosts="data.campsites.example www.campsites.example"
mkdir -p "$out"
if [ ! -f "$out/hosts" ] || ! grep -q "^$ip " "$out/hosts"; then
	rm -f "$out/truststore.jks"
	san=$(printf 'DNS:%s,' $hosts)
	openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj "/CN=campsites.example" \
		-addext "subjectAltName=${san%,}" -keyout "$out/key.pem" -out "$out/cert.pem" 2>/dev/null
	keytool -importcert -noprompt -alias stand-in -file "$out/cert.pem" \
		-keystore "$out/truststore.jks" -storepass changeit >/dev/null
	printf '%s %s\n' "$ip" "$hosts" > "$out/hosts"
fi
python3 "$here/server.py" "$here/data" "$out/cert.pem" "$out/key.pem" 443 "$ip" &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 50); do
	(exec 3<>/dev/tcp/$ip/443) 2>/dev/null && break
	sleep 0.1
done
"$@"
