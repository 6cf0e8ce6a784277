#!/usr/bin/env bash
# Runs a command inside a private network namespace (needs root): lo, and a veth pair whose end eth0 (the interface name of a CCU) has a private
# address and carries the default route. Broadcasts and multicasts of device searches stay inside it.
# Usage: bash scripts/netns-run.sh COMMAND [ARGS...]
set -euo pipefail
if [ "${HMIP_PRIVATE_NETNS:-}" != 1 ]; then
	exec unshare -n env HMIP_PRIVATE_NETNS=1 bash "$0" "$@"
fi
ip link set lo up
ip link add eth0 type veth peer name eth0p
ip addr add 10.213.0.1/24 brd + dev eth0
ip link set eth0 up
ip link set eth0p up
ip route add default dev eth0
exec "$@"
