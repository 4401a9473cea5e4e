/*
 * Stand-in for the device's VPN interface and the AmneziaWG tunnel library, which no registry here
 * serves. TunnelConfig.parse reads a wg-quick style config with the AmneziaWG fields and refuses one
 * it cannot use; AwgBackend brings one named tunnel up or down and reports which is up and its byte
 * counters, which stay 0 here, since no packet flows.
 */
package com.elremex.stubs.tunnel

import android.content.Context
import java.util.Base64

class TunnelConfig private constructor(
    private val interfaceValues: Map<String, String>,
    private val peers: List<Map<String, String>>
) {
    companion object {
        private val INTERFACE_KEYS = setOf(
            "PrivateKey", "Address", "DNS", "ListenPort", "MTU",
            "Jc", "Jmin", "Jmax", "S1", "S2", "H1", "H2", "H3", "H4"
        )
        private val PEER_KEYS = setOf("PublicKey", "PresharedKey", "Endpoint", "AllowedIPs", "PersistentKeepalive")
        private val NUMBER_KEYS = setOf("ListenPort", "MTU", "Jc", "Jmin", "Jmax", "S1", "S2", "H1", "H2", "H3", "H4", "PersistentKeepalive")

        fun parse(text: String): TunnelConfig {
            var section: MutableMap<String, String>? = null
            var keys = emptySet<String>()
            var interfaceValues: MutableMap<String, String>? = null
            val peers = mutableListOf<MutableMap<String, String>>()
            text.lines().map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }.forEach { line ->
                when (line) {
                    "[Interface]" -> {
                        require(interfaceValues == null) { "Invalid config: more than one [Interface]" }
                        section = mutableMapOf<String, String>().also { interfaceValues = it }
                        keys = INTERFACE_KEYS
                    }
                    "[Peer]" -> {
                        section = mutableMapOf<String, String>().also { peers += it }
                        keys = PEER_KEYS
                    }
                    else -> {
                        val values = requireNotNull(section) { "Invalid config: '$line' is outside a section" }
                        val key = line.substringBefore('=', "").trim()
                        require(key in keys) { "Invalid config: unknown key '${line.substringBefore('=')}'" }
                        val value = line.substringAfter('=').trim()
                        require(key !in NUMBER_KEYS || value.toLongOrNull()?.takeIf { it >= 0 } != null) {
                            "Invalid config: $key must be a number"
                        }
                        values[key] = value
                    }
                }
            }
            val iface = requireNotNull(interfaceValues) { "Invalid config: no [Interface] section" }
            require(peers.isNotEmpty()) { "Invalid config: no [Peer] section" }
            requireKey(iface["PrivateKey"], "PrivateKey")
            requireNotNull(iface["Address"]?.takeIf { it.split(',').all { address -> isCidr(address.trim()) } }) {
                "Invalid config: Address is missing or not an address/prefix list"
            }
            peers.forEach { peer ->
                requireKey(peer["PublicKey"], "PublicKey")
                peer["PresharedKey"]?.let { requireKey(it, "PresharedKey") }
                requireNotNull(peer["AllowedIPs"]?.takeIf { it.split(',').all { address -> isCidr(address.trim()) } }) {
                    "Invalid config: AllowedIPs is missing or not an address/prefix list"
                }
                peer["Endpoint"]?.let {
                    require(it.substringAfterLast(':').toIntOrNull() in 1..65_535 && it.contains(':')) {
                        "Invalid config: Endpoint must be host:port"
                    }
                }
            }
            return TunnelConfig(iface, peers)
        }

        // A key is the base64 of 32 bytes.
        private fun requireKey(value: String?, name: String) {
            val bytes = value?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
            require(bytes?.size == 32) { "Invalid config: $name must be a base64 key of 32 bytes" }
        }

        private fun isCidr(value: String): Boolean {
            val address = value.substringBefore('/')
            val prefix = value.substringAfter('/', "").toIntOrNull() ?: return false
            return if (':' in address) prefix in 0..128 && address.all { it.isLetterOrDigit() || it == ':' }
            else prefix in 0..32 && address.split('.').let { parts -> parts.size == 4 && parts.all { it.toIntOrNull() in 0..255 } }
        }
    }
}

/** The device's VPN interface: at most one tunnel is up at a time. */
class AwgBackend(@Suppress("UNUSED_PARAMETER") context: Context) {
    private var upTunnel: String? = null

    /** Brings the named tunnel up with its config, replacing any other tunnel. */
    @Synchronized
    fun up(name: String, config: TunnelConfig) {
        // Only the name is recorded and the config is ignored. A real VPN backend would set up an
        // interface from the keys and addresses it carries.
        upTunnel = name
    }

    @Synchronized
    fun down(name: String) {
        if (upTunnel == name) upTunnel = null
    }

    @Synchronized
    fun runningTunnel(): String? = upTunnel

    fun receivedBytes(name: String): Long = 0L

    fun sentBytes(name: String): Long = 0L
}
