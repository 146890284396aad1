-- Prosody configuration for gaiaxmpp's local XMPP server (started by xmpp/prosody.sh).
-- The group listener connects with security disabled and PLAIN authentication. Without offline
-- storage, a message to an account that is not logged in comes back as service-unavailable.
data_path = "/var/lib/prosody"
log = { info = "*console" }
c2s_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster"; "saslauth"; "disco"; "ping"; "posix" }
modules_disabled = { "s2s"; "offline" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
VirtualHost "localhost"
