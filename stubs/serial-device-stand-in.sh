#!/bin/bash
# Stand-in for the serial device and its USB port (the device is not here): starts a socat
# pseudo-terminal pair with DeviceStandIn.SerialDeviceStandIn on one end, and runs a command in a
# private mount namespace where the other end is /dev/ttyACM0 described "STM32 Virtual ComPort"
# (the text ComPortDevice.checkSerialPortDevice() looks for). Needs root, socat and a compiled tree.
#
# Usage (from the project root): stubs/serial-device-stand-in.sh MODEL VERSION -- COMMAND...
#   MODEL: SWEEPER_CT, SWEEPER_CT_2, SWEEPER_CT_3 or PARTNER_CT; VERSION e.g. 1.4.0
#   e.g.   stubs/serial-device-stand-in.sh SWEEPER_CT_3 1.4.0 -- xvfb-run -a mvn -B -q javafx:run
# BUILD_DIR (default target) is the Maven build directory the stand-in is compiled into.
set -e
MODEL=${1:?model}; VERSION=${2:?version}; shift 2
[ "$1" = "--" ] && shift
ROOT=$(cd "$(dirname "$0")/.." && pwd)
BUILD_DIR=${BUILD_DIR:-$ROOT/target}
WORK=$(mktemp -d /tmp/serial-stand-in.XXXXXX)

cd "$ROOT"
mvn -q -B -DbuildDir="$BUILD_DIR" compile dependency:build-classpath -Dmdep.outputFile="$WORK/classpath" >&2

socat pty,raw,echo=0,link="$WORK/host" pty,raw,echo=0,link="$WORK/device" &
SOCAT_PID=$!
for i in $(seq 50); do [ -e "$WORK/host" ] && [ -e "$WORK/device" ] && break; sleep 0.1; done
java -cp "$BUILD_DIR/classes:$(cat "$WORK/classpath")" DeviceStandIn.SerialDeviceStandIn "$WORK/device" "$MODEL" "$VERSION" &
STAND_IN_PID=$!

CREATED_NODE=
if [ ! -e /dev/ttyACM0 ]; then touch /dev/ttyACM0; CREATED_NODE=1; fi
cleanup() {
    kill "$STAND_IN_PID" "$SOCAT_PID" 2>/dev/null || true
    [ -n "$CREATED_NODE" ] && rm -f /dev/ttyACM0
    rm -rf "$WORK"
}
trap cleanup EXIT

# The fake /sys/class/tty: the real entries linked in, plus ttyACM0 with what jSerialComm reads.
TTY="$WORK/tty"
mkdir -p "$TTY/ttyACM0/device/driver"
for entry in /sys/class/tty/*; do ln -s "$(readlink -f "$entry")" "$TTY/$(basename "$entry")"; done
PTY_NODE=$(readlink -f "$WORK/host")
echo "$(( $(stat -c 0x%t "$PTY_NODE") )):$(( $(stat -c 0x%T "$PTY_NODE") ))" > "$TTY/ttyACM0/dev"
printf 'DEVNAME=ttyACM0\n' > "$TTY/ttyACM0/uevent"
echo "STM32 Virtual ComPort" > "$TTY/ttyACM0/device/interface"
echo "Device stand-in $MODEL" > "$TTY/ttyACM0/product"

sleep 2
unshare -m --propagation private /bin/bash -c '
    mount --bind "$1" /sys/class/tty && mount --bind "$2" /dev/ttyACM0 && shift 2 && exec "$@"
' namespace "$TTY" "$PTY_NODE" "$@"
