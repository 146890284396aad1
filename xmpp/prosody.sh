#!/usr/bin/env bash
# Starts Debian's prosody on 127.0.0.1:5222 with the config beside this script (installing it
# when missing), then registers the accounts given: prosody.sh [USER PASSWORD]...
set -euo pipefail
config=/etc/prosody/gaiaxmpp.cfg.lua
if ! command -v prosody >/dev/null; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq prosody >/dev/null
fi
install -m 644 "$(dirname "$0")/prosody.cfg.lua" "$config"
if ! (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
  install -d -o prosody -g prosody /var/lib/prosody /var/log/prosody
  nohup runuser -u prosody -- prosody --config "$config" >>/var/log/prosody/gaiaxmpp.log 2>&1 &
  for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && break; sleep 0.2; done
fi
while [ $# -ge 2 ]; do
  prosodyctl --config "$config" register "$1" localhost "$2"
  shift 2
done
