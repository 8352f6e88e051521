#!/bin/bash
# Backend stand-in: builds and starts the local HTTPS stand-in of the app's server (Backend.java) on 127.0.0.1:443 (BACKEND_ADDR and BACKEND_PORT change that).
# Idempotent: does nothing when the port already answers. Generated files live in stubs/backend/target/ (git-ignored):
# classes/, lib/gson jar, server.p12 (server key), cert.pem, truststore.p12 (password "changeit", for the app's JVM),
# files/ (placeholders and uploads), outbox.txt (password-reset mails; -Dbackend.outbox=<file> overrides), backend.log, pid.
# Stop with stubs/backend/stop.sh.
set -e
D=$(cd "$(dirname "$0")" && pwd)
T="$D/target"
PORT=${BACKEND_PORT:-443}
ADDR=${BACKEND_ADDR:-127.0.0.1}
up() { (exec 3<>"/dev/tcp/$ADDR/$PORT") 2>/dev/null; }
if up; then echo "backend stand-in already running on $ADDR:$PORT"; exit 0; fi
mkdir -p "$T/classes" "$T/lib"
GSON="$T/lib/gson-2.8.9.jar"
if [ ! -f "$GSON" ]; then
  M2="$HOME/.m2/repository/com/google/code/gson/gson/2.8.9/gson-2.8.9.jar"
  if [ -f "$M2" ]; then cp "$M2" "$GSON"
  else (cd "$T" && mvn -q dependency:copy -Dartifact=com.google.code.gson:gson:2.8.9 -DoutputDirectory="$T/lib"); fi
fi
if [ ! -f "$T/classes/Backend.class" ] || [ "$D/Backend.java" -nt "$T/classes/Backend.class" ]; then
  javac -nowarn -d "$T/classes" -cp "$GSON" "$D/Backend.java"
fi
if [ ! -f "$T/server.p12" ] || [ ! -f "$T/truststore.p12" ]; then
  rm -f "$T/server.p12" "$T/truststore.p12" "$T/cert.pem"
  SAN=$(grep '^127\.' "$D/../hosts" | tr -s ' \t' '\n' | tail -n +2 | sed 's/^/dns:/' | paste -sd, -)
  keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=api.backend.example" \
    -ext "SAN=$SAN" -keystore "$T/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -rfc -alias backend -keystore "$T/server.p12" -storepass changeit -file "$T/cert.pem" >/dev/null 2>&1
  keytool -importcert -noprompt -alias backend -file "$T/cert.pem" -keystore "$T/truststore.p12" -storetype PKCS12 \
    -storepass changeit >/dev/null 2>&1
fi
cd "$T"
setsid nohup java -Djava.awt.headless=true -Dbackend.port="$PORT" -Dbackend.addr="$ADDR" -cp "$T/classes:$GSON" Backend "$D/seed.json" "$T" \
  >"$T/backend.log" 2>&1 </dev/null &
echo $! >"$T/pid"
for _ in $(seq 1 100); do
  if up; then echo "backend stand-in started (pid $(cat "$T/pid")) on $ADDR:$PORT, log $T/backend.log"; exit 0; fi
  if ! kill -0 "$(cat "$T/pid")" 2>/dev/null; then cat "$T/backend.log"; echo "backend stand-in failed to start" >&2; exit 1; fi
  sleep 0.2
done
echo "backend stand-in did not answer on port $PORT" >&2
exit 1
