-- The XMPP server the chat tests talk to (Debian's prosody), on loopback only, no TLS.
-- Started by stubs/xmpp/start.sh (README "Chat server", .ci/run). Accounts alice and bob (their tokens in stubs/pbx/pbx-data.json
-- and ChatTest); rooms at conference.im.pbx.example, file upload (XEP-0363) at upload.im.pbx.example.
pidfile = "/tmp/prosody-chat/prosody.pid"
data_path = "/tmp/prosody-chat"
log = { info = "/tmp/prosody-chat/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
http_ports = { 5280 }
http_interfaces = { "127.0.0.1" }
https_ports = { }
http_external_url = "http://localhost:5280/"
modules_enabled = { "roster", "saslauth", "disco", "ping", "presence" }
modules_disabled = { "s2s", "tls" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"
certificates = "/etc/prosody/certs"

VirtualHost "im.pbx.example"

Component "conference.im.pbx.example" "muc"
    restrict_room_creation = false

Component "upload.im.pbx.example" "http_file_share"
    http_file_share_size_limit = 10485760
    http_host = "localhost"
