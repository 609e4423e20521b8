/*
 * Holds whether the current default network offers internet, as a StateFlow. The value is seeded
 * from the active network's capabilities when the object is built. After that, a default-network
 * callback replaces it on every capability change and sets it to false when the network is lost.
 */
package com.ixsarix.sonoteca

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Si el equipo tiene internet ahora, al día con los cambios de red. */
class Connectivity(context: Context) {
    private val manager = context.getSystemService(ConnectivityManager::class.java)
    /**
     * With no active network, getNetworkCapabilities gets null, so online starts false.
     */
    private val _online = MutableStateFlow(hasInternet(manager.getNetworkCapabilities(manager.activeNetwork)))
    val online: StateFlow<Boolean> = _online

    init {
        manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                _online.value = hasInternet(capabilities)
            }

            // A lost default network reads as offline until a new one reports its capabilities
            // through onCapabilitiesChanged.
            override fun onLost(network: Network) {
                _online.value = false
            }
        })
    }

    /**
     * Null capabilities, or capabilities without NET_CAPABILITY_INTERNET, give false.
     */
    private fun hasInternet(c: NetworkCapabilities?) = c?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
}
