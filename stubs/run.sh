#!/bin/bash
# Runs a command with the stand-in for the maker's servers (stubs/StandIn.java) up on 127.0.0.1:443; usage from the project root: bash stubs/run.sh <command...>
set -u
dir=target/stand-in
mkdir -p "$dir"
if [ ! -f "$dir/standin.p12" ] || [ ! -f "$dir/trust.p12" ]; then
  rm -f "$dir/standin.p12" "$dir/trust.p12" "$dir/standin.crt"
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=vendor.example -ext SAN=dns:vendor.example,dns:calendar-app.example,dns:apps.example \
    -keystore "$dir/standin.p12" -storetype PKCS12 -storepass standin -keypass standin || exit 1
  keytool -exportcert -alias standin -keystore "$dir/standin.p12" -storetype PKCS12 -storepass standin -rfc \
    -file "$dir/standin.crt" || exit 1
  keytool -importcert -noprompt -alias standin -file "$dir/standin.crt" \
    -keystore "$dir/trust.p12" -storetype PKCS12 -storepass standin || exit 1
fi
java stubs/StandIn.java "$dir" > "$dir/server.log" 2>&1 &
pid=$!
trap 'kill $pid 2>/dev/null; wait $pid 2>/dev/null' EXIT
# Up when our own process says so and the port accepts (another program on 443 does not count).
for i in $(seq 60); do
  kill -0 $pid 2>/dev/null || break
  if grep -q 'stand-in listening' "$dir/server.log" && (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then up=1; break; fi
  sleep 0.5
done
if [ -z "${up:-}" ]; then
  echo "stand-in did not start on 127.0.0.1:443; its log:" >&2
  cat "$dir/server.log" >&2
  exit 1
fi
"$@"
exit $?
