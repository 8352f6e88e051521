#!/bin/bash
# Backend stand-in: stops the server that start.sh started (by the pid it wrote in stubs/backend/target/pid).
T="$(cd "$(dirname "$0")" && pwd)/target"
if [ -f "$T/pid" ] && kill -0 "$(cat "$T/pid")" 2>/dev/null; then
  P=$(cat "$T/pid"); kill "$P" && while kill -0 "$P" 2>/dev/null; do sleep 0.1; done && echo "backend stand-in stopped (pid $P)"
else
  echo "backend stand-in not running"
fi
rm -f "$T/pid"
