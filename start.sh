#!/usr/bin/env bash
# Starts the game on one emulated phone in a window: ./start.sh [phone-id]
# Each id keeps its own saved soldier: MicroEmulator keeps its settings and record stores under
# the user's home, so each phone gets a home of its own. Starts BlueCove's emulated Bluetooth air
# if none is running.
set -e
cd "$(dirname "$0")"
ID="${1:-phone1}"
[ -f target/mobilepet-1.0.0.jar ] || mvn -B -q package -DskipTests
[ -f target/classpath.txt ] || mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
CP="$(cat target/classpath.txt)"
if ! (exec 3<>/dev/tcp/localhost/8090) 2>/dev/null; then
  (cd stubs && exec java -cp "$CP" com.intel.bluetooth.emu.EmuServer) > target/emuserver.log 2>&1 &
  for _ in $(seq 50); do (exec 3<>/dev/tcp/localhost/8090) 2>/dev/null && break; sleep 0.2; done
fi
exec java -Duser.home="$HOME/.mobilepet/$ID" -Dbluecove.stack=emulator -cp "$CP" org.microemu.app.Main \
  --device org/microemu/device/large/device.xml --rms file --id "$ID" --appclasspath target/mobilepet-1.0.0.jar MobilePet
