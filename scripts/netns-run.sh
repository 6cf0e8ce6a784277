#!/usr/bin/env bash
# Runs a command inside a private network namespace (needs root): lo, and a veth pair whose end hmip0 has a private
# address and carries the default route. Broadcasts and multicasts of device searches stay inside it.
# Usage: bash scripts/netns-run.sh COMMAND [ARGS...]
set -euo pipefail
if [ "${HMIP_PRIVATE_NETNS:-}" != 1 ]; then
	exec unshare -n env HMIP_PRIVATE_NETNS=1 bash "$0" "$@"
fi
ip link set lo up
ip link add hmip0 type veth peer name hmip1
ip addr add 10.213.0.1/24 brd + dev hmip0
ip link set hmip0 up
ip link set hmip1 up
ip route add default dev hmip0
exec "$@"
