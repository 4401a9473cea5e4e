/*
 * The launcher activity: creates the app state, shows ElreMexApp, starts the state's polling and
 * sync while the activity is started and stops them when it stops. The power button disconnects an
 * active tunnel, and otherwise connects the selected location once the system's VPN consent is given.
 */
package com.elremex.tv

import android.app.Activity
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import com.elremex.tv.ui.ElreMexApp

class MainActivity : ComponentActivity() {
    private lateinit var state: TunoTvState

    private val vpnConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) state.connectSelected()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        state = TunoTvState(this)
        setContent { ElreMexApp(state, ::toggleConnection) }
    }

    override fun onStart() {
        super.onStart()
        state.start()
    }

    override fun onStop() {
        state.stop()
        super.onStop()
    }

    private fun toggleConnection() {
        if (state.status.active) return state.disconnect()
        val consent = VpnService.prepare(this)
        if (consent == null) state.connectSelected() else vpnConsent.launch(consent)
    }
}
