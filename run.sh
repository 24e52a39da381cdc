#!/usr/bin/env bash
# Starts the app the way a user runs it: compiles what changed, starts the server stand-in and the
# Bluetooth GPS receiver stand-in, then the MIDlet under MicroEmulator in its window, or with
# --headless on a machine without a display. Ctrl-C ends all three.
#   ./run.sh [--headless]        settings: PORT (8642), GPS_LAT and GPS_LON (the receiver's position)
set -e
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
PORT=${PORT:-8642}
RUN=target/run
mkdir -p "$RUN/home"
trap 'kill $(jobs -p) 2>/dev/null' EXIT
java -cp "$CP" server.LocatorServer "$PORT" stubs/server/world.txt > "$RUN/server.log" 2>&1 &
java -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistry=true -Dbluecove.emulator.properties=stubs/gps/bluecove.emulator.properties \
    -cp "$CP" gps.GpsReceiver "${GPS_LAT:-48.137154}" "${GPS_LON:-11.576124}" > "$RUN/gps.log" 2>&1 &
for i in $(seq 100); do grep -q "GPS receiver stand-in" "$RUN/gps.log" && grep -q "port $PORT" "$RUN/server.log" && break; sleep 0.2; done
cat "$RUN/server.log" "$RUN/gps.log"
echo "Logs: $RUN/server.log (server stand-in), $RUN/gps.log (GPS stand-in)"
MAIN=org.microemu.app.Main
OPTS=
if [ "$1" = "--headless" ]; then MAIN=org.microemu.app.Headless; OPTS=-Djava.awt.headless=true; fi
java $OPTS -Dbluecove.stack=emulator -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -Duser.home="$RUN/home" -cp "$CP" \
    $MAIN --rms file --appclassloader system --logCallLocation false --propertiesjad src/main/resources/Navimote.jad com.talrino.navimote.Navimote
