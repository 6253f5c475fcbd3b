#!/bin/bash
# Starts the chat tests' XMPP server (Debian's prosody, stubs/xmpp/prosody.cfg.lua) on loopback
# port 5222 (and 5280 for file upload) with the accounts alice and bob; does nothing when it runs.
set -eu
CFG=$(cd "$(dirname "$0")" && pwd)/prosody.cfg.lua
if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then exit 0; fi
mkdir -p /tmp/prosody-chat && chown prosody /tmp/prosody-chat
prosodyctl --config "$CFG" register alice im.pbx.example alice-im-token
prosodyctl --config "$CFG" register bob im.pbx.example bob-im-token
setsid runuser -u prosody -- prosody -F --config "$CFG" > /tmp/prosody-chat/stdout 2>&1 < /dev/null &
for i in $(seq 1 50); do
    if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then exit 0; fi
    sleep 0.2
done
echo "prosody did not start; see /tmp/prosody-chat/prosody.log" >&2
exit 1
