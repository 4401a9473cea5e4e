/*
 * Keeps the app's one VPN tunnel. connect parses the config and brings the named tunnel up in place
 * of any other, and disconnect brings it down; both run on one background thread and report the
 * resulting status, or the failure, through their callback on that thread. status answers at once
 * from the tunnel backend, with the time the tunnel came up on the elapsedRealtime clock.
 */
package com.elremex.tv

import android.content.Context
import android.os.SystemClock
import com.elremex.stubs.tunnel.AwgBackend
import com.elremex.stubs.tunnel.TunnelConfig
import com.elremex.tv.model.VpnStatus
import java.util.concurrent.Executors

object VpnManager {
    private val executor = Executors.newSingleThreadExecutor()
    @Volatile
    private var backend: AwgBackend? = null
    @Volatile
    private var connectedAtElapsedMillis: Long? = null

    fun initialize(context: Context) {
        synchronized(this) {
            if (backend == null) backend = AwgBackend(context.applicationContext)
        }
    }

    fun status(): VpnStatus {
        val tunnels = backend ?: return VpnStatus()
        val name = tunnels.runningTunnel() ?: return VpnStatus()
        return VpnStatus(
            active = true,
            connected = true,
            tunnelName = name,
            connectedAtElapsedMillis = connectedAtElapsedMillis,
            rxBytes = tunnels.receivedBytes(name),
            txBytes = tunnels.sentBytes(name)
        )
    }

    fun connect(tunnelName: String, config: String, callback: (Result<VpnStatus>) -> Unit) {
        executor.execute {
            callback(runCatching {
                val tunnels = checkNotNull(backend) { "VpnManager is not initialised" }
                tunnels.up(tunnelName, TunnelConfig.parse(config))
                connectedAtElapsedMillis = SystemClock.elapsedRealtime()
                status()
            })
        }
    }

    fun disconnect(callback: (Result<VpnStatus>) -> Unit) {
        executor.execute {
            callback(runCatching {
                val tunnels = checkNotNull(backend) { "VpnManager is not initialised" }
                tunnels.runningTunnel()?.let(tunnels::down)
                connectedAtElapsedMillis = null
                status()
            })
        }
    }
}
